package l

import android.content.Context

/**
 * Context and byte helpers.
 */
object Utils {
    /**
     * The application context of [context].
     */
    fun applicationContextOf(context: Context): Context = context.applicationContext

    /**
     * [bytes] as a lowercase hex string.
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
