package g

import android.os.Process

/**
 * Work for the configuration holder's thread.
 */
object c_2 {
    /**
     * Lowers the thread it runs on to background priority.
     */
    class a_2 : Runnable {
        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        }
    }
}
