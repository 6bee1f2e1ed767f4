package a

import android.os.Bundle

/**
 * Makes Bundles sent by other apps safe to read.
 */
object BundleScrubber {
    /**
     * Unparcels [bundle] now; when it holds a class this app can't load, empties it so that the
     * reads that follow get their defaults instead of throwing.
     */
    fun scrub(bundle: Bundle) {
        try {
            bundle.containsKey(null)
        } catch (exception: RuntimeException) {
            bundle.clear()
        }
    }
}
