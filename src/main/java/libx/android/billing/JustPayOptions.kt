/*
 * Holds the settings passed to IJustPay.setup and fills them through a fluent builder. Builder
 * creates one JustPayOptions up front, each setter writes a field into it and returns the same
 * builder, and build hands back that very instance rather than a copy. Fields not set keep their
 * defaults: empty strings, zero coordinates, a ConsoleLogger and five-minute purchase-check
 * timings.
 */
package libx.android.billing

import android.content.Context

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import libx.android.billing.base.log.ConsoleLogger
import libx.android.billing.base.log.Logger
import libx.android.billing.web.JustWebDelegate

class JustPayOptions {

    companion object {

        /**
         * Each call makes a fresh Builder, and so a fresh options object.
         */
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    class Builder {

        /**
         * Shared by every setter and returned by build, so setters called after build still change
         * the object already returned, and a second build returns the same object.
         */
        private var options = JustPayOptions()

        fun appContext(appContext: Context): Builder {
            options.appContext = appContext
            return this
        }

        fun apiHost(apiHost: String): Builder {
            options.apiHost = apiHost
            return this
        }

        fun servicePath(servicePath: String): Builder {
            options.servicePath = servicePath
            return this
        }

        fun uid(uid: String): Builder {
            options.uid = uid
            return this
        }

        fun deviceID(deviceID: String): Builder {
            options.deviceID = deviceID
            return this
        }

        fun pdid(pdid: String): Builder {
            options.pdid = pdid
            return this
        }

        fun appID(appID: String): Builder {
            options.appID = appID
            return this
        }

        fun pcred(pcred: String): Builder {
            options.pcred = pcred
            return this
        }

        fun lang(lang: String): Builder {
            options.lang = lang
            return this
        }

        fun region(region: String): Builder {
            options.region = region
            return this
        }

        fun longitude(longitude: Double): Builder {
            options.longitude = longitude
            return this
        }

        fun latitude(latitude: Double): Builder {
            options.latitude = latitude
            return this
        }

        fun logger(logger: Logger): Builder {
            options.logger = logger
            return this
        }

        /**
         * Stores the given list reference as is; passing null clears it.
         */
        fun extraUserAgents(userAgents: ArrayList<String>?): Builder {
            options.extraUserAgents = userAgents
            return this
        }

        fun webDelegate(delegate: JustWebDelegate?): Builder {
            options.webDelegate = delegate
            return this
        }

        fun checkPurchasePeriodMillis(checkPurchasePeriodMillis: Long): Builder {
            options.checkPurchasePeriodMillis = checkPurchasePeriodMillis
            return this
        }

        fun checkPurchaseDelayMillis(checkPurchaseDelayMillis: Long): Builder {
            options.checkPurchaseDelayMillis = checkPurchaseDelayMillis
            return this
        }

        /**
         * Performs no validation: appContext may still be uninitialized and the strings may be
         * empty.
         */
        fun build(): JustPayOptions {
            return options
        }
    }

    /**
     * Because it is lateinit, reading it before appContext is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context

    var extraUserAgents: ArrayList<String>? = null
    var webDelegate: JustWebDelegate? = null

    var apiHost: String = ""
    var servicePath: String = ""

    var uid: String = ""
    var deviceID: String = ""
    var pdid: String = ""
    var appID: String = ""

    var pcred: String = ""

    var lang: String = ""

    var region: String = ""

    /**
     * 0.0 is also a real coordinate, so zero cannot be told apart from unset here.
     */
    var longitude: Double = 0.0
    var latitude: Double = 0.0

    var logger: Logger = ConsoleLogger()

    /**
     * TimeUnit.MINUTES.toMillis(5) is 300000 ms; the delay default below uses the same value.
     */
    var checkPurchasePeriodMillis: Long = TimeUnit.MINUTES.toMillis(5)
    var checkPurchaseDelayMillis: Long = TimeUnit.MINUTES.toMillis(5)
}
