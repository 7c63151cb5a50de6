/*
 * Builds OkHttp request bodies from text or from a byte range. The text overload takes its charset
 * from the content type, or appends charset=utf-8 when none is declared. It then encodes the
 * string and passes the bytes to the byte-array overload, which checks the range and returns a
 * body that writes exactly that slice.
 */
package libx.android.billing.api

import java.nio.charset.Charset
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.internal.checkOffsetAndCount
import okio.BufferedSink

class RequestBodyExt {

    companion object {
        @JvmStatic
        fun create(text: String, contentType: MediaType? = null): RequestBody {
            var charset: Charset = Charsets.UTF_8
            var newContentType = contentType
            if (newContentType != null) {
                val resolvedCharset = newContentType.charset()
                // Example: text/plain has no charset, so it becomes text/plain; charset=utf-8 and
                // the text is encoded as UTF-8.
                if (resolvedCharset == null) {
                    charset = Charsets.UTF_8
                    newContentType = "$newContentType; charset=utf-8".toMediaTypeOrNull()
                } else {
                    charset = resolvedCharset
                }
            }
            val bytes = text.toByteArray(charset)
            return create(bytes, newContentType, 0, bytes.size)
        }

        @JvmStatic
        @JvmOverloads
        fun create(
            bs: ByteArray,
            type: MediaType? = null,
            offset: Int = 0,
            byteCount: Int = bs.size,
        ): RequestBody {
            // Throws if offset or byteCount is negative or their sum exceeds the array size, so a
            // bad range fails here and not during writeTo.
            checkOffsetAndCount(bs.size.toLong(), offset.toLong(), byteCount.toLong())
            return object : RequestBody() {
                override fun contentType(): MediaType? {
                    return type
                }

                override fun contentLength(): Long {
                    return byteCount.toLong()
                }

                override fun writeTo(sink: BufferedSink) {
                    sink.write(bs, offset, byteCount)
                }
            }
        }
    }
}
