// Stand-in for Capacitor's @CapacitorPlugin (the Capacitor Android library can't be had here).
package com.getcapacitor.annotation

/**
 * Only a name here; Capacitor's also lists permissions.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
