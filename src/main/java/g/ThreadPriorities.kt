package g

import android.os.Process

/**
 * Work for the configuration holder's thread.
 */
object ThreadPriorities {
    /**
     * Lowers the thread it runs on to background priority.
     */
    class LowerToBackground : Runnable {
        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        }
    }
}
