package libx.android.billing.base.log

interface Logger {
    fun log(level: Int, tag: String, msg: String)
}

/**
 * Starts as ConsoleLogger, so logging works before setGlobalLogger is called.
 */
private var globalLogger: Logger = ConsoleLogger()

fun setGlobalLogger(l: Logger) {
    globalLogger = l
}

/**
 * Reads the current global on each access. A cached reference won't see later replacements.
 */
val logger: Logger get() = globalLogger
