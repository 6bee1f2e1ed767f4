package b

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import java.util.concurrent.CountDownLatch

/**
 * Loads the configuration and loads it again whenever [action] is broadcast.
 */
class ConfigurationLoader(private val context: Context, private val action: String) {
    /**
     * What message 0 carries: the handler to listen on and the latch to release once loaded.
     */
    class LoadRequest(val handler: Handler, val latch: CountDownLatch)

    /**
     * The configuration last loaded.
     */
    @Volatile
    lateinit var configuration: Configuration

    /**
     * Handles message 0: loads, registers the reload receiver on [request]'s handler, then
     * releases its latch.
     */
    fun load(request: LoadRequest) {
        configuration = Configuration(context)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                configuration = Configuration(context)
            }
        }
        context.registerReceiver(receiver, IntentFilter(action), null, request.handler)
        request.latch.countDown()
    }
}
