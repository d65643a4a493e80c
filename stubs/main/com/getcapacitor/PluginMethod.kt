// Stand-in for Capacitor's @PluginMethod: marks the methods the bridge may call by name.
package com.getcapacitor

/**
 * Lacks Capacitor's returnType parameter.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
