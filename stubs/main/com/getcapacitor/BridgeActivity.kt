// Stand-in for Capacitor's BridgeActivity and Bridge: the host that creates the registered plugins,
// loads them, forwards the activity's lifecycle to them and calls their @PluginMethods by name.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException

open class BridgeActivity : Activity() {
    lateinit var bridge: Bridge
    private val initialPlugins = ArrayList<Class<out Plugin>>()

    fun registerPlugin(plugin: Class<out Plugin>) { initialPlugins += plugin }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, initialPlugins)
    }

    override fun onResume() { super.onResume(); bridge.plugins.values.forEach { it.handleOnResume() } }
    override fun onPause() { super.onPause(); bridge.plugins.values.forEach { it.handleOnPause() } }
    override fun onDestroy() { super.onDestroy(); bridge.plugins.values.forEach { it.handleOnDestroy() } }
}

class Bridge(val activity: BridgeActivity, classes: List<Class<out Plugin>>) {
    companion object {
        /** The app's Capacitor config, as capacitor.config.json gives it. */
        @JvmStatic var config = JSONObject()
    }

    /** Plugins by their @CapacitorPlugin name. */
    val plugins = LinkedHashMap<String, Plugin>()

    init {
        for (c in classes) {
            val p = c.getDeclaredConstructor().newInstance()
            p.bridge = this
            plugins[c.getAnnotation(CapacitorPlugin::class.java).name] = p
            p.load()
        }
    }

    fun pluginConfig(plugin: Plugin): JSONObject =
        config.optJSONObject("plugins")?.optJSONObject(plugin.javaClass.getAnnotation(CapacitorPlugin::class.java).name) ?: JSONObject()

    /** A call from JS: plugin [pluginName], method [call].methodName. */
    fun callPluginMethod(pluginName: String, call: PluginCall) {
        val p = plugins[pluginName] ?: return call.reject("\"$pluginName\" plugin is not implemented")
        val m = p.javaClass.methods.firstOrNull { it.name == call.methodName && it.isAnnotationPresent(PluginMethod::class.java) }
            ?: return call.reject("\"$pluginName.${call.methodName}()\" is not implemented")
        // The method runs at once on the caller's thread; Capacitor posts plugin calls to its own
        // background thread.
        try { m.invoke(p, call) } catch (e: InvocationTargetException) { call.reject(e.cause?.message ?: e.toString()) }
    }
}
