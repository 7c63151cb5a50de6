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

/**
 * The same as the Logger extensions, called with the logger first. The extra frame is the one
 * wrapMessage skips, so the caller's file and line are still reported.
 */
fun v(logger: Logger, tag: String, msg: String) = logger.v(tag, msg)
fun d(logger: Logger, tag: String, msg: String) = logger.d(tag, msg)
fun i(logger: Logger, tag: String, msg: String) = logger.i(tag, msg)
fun w(logger: Logger, tag: String, msg: String) = logger.w(tag, msg)
fun e(logger: Logger, tag: String, msg: String) = logger.e(tag, msg)
