/*
 * Holds the shared settings for building a third-party billing SDK. Each setter stores its value
 * and returns the builder so calls chain, and subclasses read the protected fields in build().
 * Unless set, scope is GlobalScope, logger is a ConsoleLogger and dispatcher is Dispatchers.Main,
 * while context and delegate stay null.
 */
package libx.android.billing.base.abstraction

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import libx.android.billing.base.log.ConsoleLogger
import libx.android.billing.base.log.Logger

abstract class AbstractThirdPartyBillingSdkBuilder {

    protected var context: Context? = null

    protected var delegate: ThirdPartyBillingSdkDelegate? = null

    protected var scope: CoroutineScope = GlobalScope

    protected var logger: Logger = ConsoleLogger()

    protected var dispatcher: CoroutineDispatcher = Dispatchers.Main

    /**
     * The setters return the base type, so a chain that needs subclass-specific setters must call
     * them before these setters, or cast the result.
     */
    abstract fun build(): IAbstractThirdPartyBillingSdk

    fun context(context: Context): AbstractThirdPartyBillingSdkBuilder {
        this.context = context
        return this
    }

    fun scope(scope: CoroutineScope): AbstractThirdPartyBillingSdkBuilder {
        this.scope = scope
        return this
    }

    fun delegate(delegate: ThirdPartyBillingSdkDelegate?): AbstractThirdPartyBillingSdkBuilder {
        this.delegate = delegate
        return this
    }

    fun logger(logger: Logger): AbstractThirdPartyBillingSdkBuilder {
        this.logger = logger
        return this
    }

    fun dispatcher(dispatcher: CoroutineDispatcher): AbstractThirdPartyBillingSdkBuilder {
        this.dispatcher = dispatcher
        return this
    }
}
