package libx.android.billing.base.log

import android.util.Log

/**
 * The default Logger: writes to the system log.
 */
class ConsoleLogger : Logger {
    override fun log(level: Int, tag: String, msg: String) {
        Log.println(level, tag, msg)
    }
}
