/*
 * Turns an OkHttp asynchronous call into a suspending function: the call is enqueued, the
 * coroutine resumes with the response or throws the IOException, and cancelling the coroutine
 * cancels the call.
 */
package libx.android.billing.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { continuation ->
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // After cancellation the continuation has already completed, so the failure is
                // dropped.
                if (continuation.isCancelled) return
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // A response the cancelled coroutine cannot take is closed, freeing its connection.
                if (continuation.isActive) {
                    // If cancellation wins the race after the check, the onCancellation lambda
                    // closes the response.
                    continuation.resume(response) { response.close() }
                } else {
                    response.close()
                }
            }
        }

        enqueue(callback)

        continuation.invokeOnCancellation {
            try {
                cancel()
            } catch (ex: Throwable) {
                //Ignore cancel exception
            }
        }
    }
}
