/*
 * Declares a public class with no fields or methods of its own.
 */
package libx.android.billing.base.model.api;

public class ExtraDataSupport {
}
