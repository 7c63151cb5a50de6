package libx.android.billing.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import libx.android.billing.base.log.logger
import libx.android.billing.base.log.w

object JustUrlSchemeUtils {

    private const val TAG = "JustUrlSchemeUtils"

    /**
     * Opens a non-http link, an intent: one as the intent it describes, with the activity.
     * @return true when an app took it, false when none can.
     */
    fun handle(activity: Activity, uri: Uri): Boolean {
        return try {
            val intent = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            activity.startActivity(intent)
            true
        } catch (t: Throwable) {
            logger.w(TAG, "handle, $uri, ${t.localizedMessage}")
            false
        }
    }
}
