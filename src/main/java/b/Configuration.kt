package b

import android.content.Context

/**
 * The configuration: the string values of the app's "configuration" SharedPreferences, as they
 * were when it was read.
 */
class Configuration(context: Context) {
    private val values: Map<String, *> =
        context.getSharedPreferences("configuration", Context.MODE_PRIVATE).all

    /**
     * The value stored under [key], empty when unset.
     */
    fun getString(key: String): String = values[key] as? String ?: ""
}
