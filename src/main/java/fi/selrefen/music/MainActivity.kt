/*
 * Starts the Capacitor bridge with NativeAudioPlugin registered before super.onCreate, so the
 * bridge can load the plugin.
 */
package fi.selrefen.music

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(NativeAudioPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
