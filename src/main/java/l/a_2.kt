package l

import android.content.Context

/**
 * Context and byte helpers.
 */
object a_2 {
    /**
     * The application context of [context].
     */
    fun g(context: Context): Context = context.applicationContext

    /**
     * [bytes] as a lowercase hex string.
     */
    fun h(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
