package b

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch

/**
 * Holds the configuration, loaded on a thread of its own; reloaded when [action] is broadcast.
 */
class ConfigurationHolder(context: Context, action: String) {
    companion object {
        /**
         * Lock for creating [instance].
         */
        val lock = Any()

        /**
         * The holder shared by every call.
         */
        @Volatile
        var instance: ConfigurationHolder? = null
    }

    private val thread = HandlerThread("configuration").apply { start() }

    /**
     * The loader; its `configuration` is the current configuration.
     */
    val loader = ConfigurationLoader(context, action)

    /**
     * Released once the configuration has first loaded.
     */
    val loaded = CountDownLatch(1)

    /**
     * Runs work on the holder's thread; message 0 carries a [ConfigurationLoader.LoadRequest].
     */
    val handler = Handler(thread.looper) { message ->
        if (message.what == 0) loader.load(message.obj as ConfigurationLoader.LoadRequest)
        message.what == 0
    }
}
