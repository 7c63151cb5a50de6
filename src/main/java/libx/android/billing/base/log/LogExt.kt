/*
 * Sends billing log lines to a Logger: every tag gets the "Billing.v2." prefix, and plain messages
 * are prefixed with a file name and line number taken from the current thread's stack trace. The
 * overloads that take a Throwable skip that prefix and use the throwable's stack-trace string
 * instead.
 */
package libx.android.billing.base.log

import android.util.Log

private fun Logger.fullTag(tag: String) = "Billing.v2.$tag"

/**
 * Uses the frame at index 4, so the reported location depends on how many frames the stack-trace
 * call and these helpers add; with fewer than five frames the message stays unchanged.
 */
private fun Logger.wrapMessage(msg: String) =
    Thread.currentThread().stackTrace.takeIf { it.size >= 5 }?.let {
        val t = it[4]
        return@let "${t.fileName}:${t.lineNumber}" + "    " + msg
    } ?: msg

fun Logger.v(tag: String, msg: String) = log(Log.VERBOSE, fullTag(tag), wrapMessage(msg))
fun Logger.d(tag: String, msg: String) = log(Log.DEBUG, fullTag(tag), wrapMessage(msg))
fun Logger.i(tag: String, msg: String) = log(Log.INFO, fullTag(tag), wrapMessage(msg))
fun Logger.w(tag: String, msg: String) = log(Log.WARN, fullTag(tag), wrapMessage(msg))
fun Logger.w(tag: String, msg: String, tr: Throwable) =
    log(Log.WARN, fullTag(tag), msg + '\n' + Log.getStackTraceString(tr))

fun Logger.w(tag: String, tr: Throwable) = log(Log.WARN, fullTag(tag), Log.getStackTraceString(tr))
fun Logger.e(tag: String, msg: String) = log(Log.ERROR, fullTag(tag), wrapMessage(msg))
fun Logger.e(tag: String, msg: String, tr: Throwable) =
    log(Log.ERROR, fullTag(tag), msg + '\n' + Log.getStackTraceString(tr))

fun Logger.e(tag: String, tr: Throwable) = log(Log.ERROR, fullTag(tag), Log.getStackTraceString(tr))
