package e

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode

/**
 * StrictMode, turned on at start-up in a debuggable build.
 */
object DebugStrictMode {
    /**
     * In a debuggable build, turns StrictMode's thread and VM policies on (detect all, log), so
     * that slow calls get reported; does nothing in a release build.
     */
    fun enable(context: Context) {
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) {
            return
        }
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
    }
}
