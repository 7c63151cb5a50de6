/*
 * Turns strings into lowercase hex MD5 digests.
 */
package libx.android.billing.base.utils

import java.io.IOException
import java.security.MessageDigest

object BillingUtils {
  @Throws(IOException::class)
  fun toHexString(value: ByteArray): String =
    value.joinToString("") { "%02x".format(it) }

  fun toMD5String(value: String): String {
    val digest = MessageDigest.getInstance("MD5")
    // Kotlin's toByteArray encodes as UTF-8 by default.
    val bytes = digest.digest(value.toByteArray())
    return toHexString(bytes)
  }
}
