/*
 * Holds an error returned by the payment platform, with a code, a developer message and an
 * end-user message. It picks which message to show and compares all three fields.
 */
package libx.android.billing.base.model.sdk

/**
 *  支付平台返回的错误, 包含2个信息:
 *  1. 开发者可读取的 DevMsg
 *  2. 终端用户可读取的Localized Message
 */
data class PlatformError(val code: Int, val devMsg: String, val localizedMsg: String) {
  /**
   * Code 0 means success whatever either message says.
   */
  val success: Boolean get() = 0 == code

  /**
   * Uses the localized message unless it is empty or whitespace only, in which case devMsg is
   * returned.
   */
  val desc: String get() = when {
    localizedMsg.isNotBlank() -> localizedMsg
    else                      -> devMsg
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PlatformError) return false

    if (code != other.code) return false
    if (devMsg != other.devMsg) return false
    if (localizedMsg != other.localizedMsg) return false

    return true
  }

  override fun hashCode(): Int {
    var result = code
    result = 31 * result + devMsg.hashCode()
    result = 31 * result + localizedMsg.hashCode()
    return result
  }
}
