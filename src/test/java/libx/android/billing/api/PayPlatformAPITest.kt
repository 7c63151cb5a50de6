/*
 * Checks PayPlatformAPI against a MockWebServer: how the request URL is built from host and
 * service path, which headers each request carries, and how bodies, error statuses and dropped
 * connections become a JustResult. Each test queues its responses first, then calls the API inside
 * runBlocking, then reads back the recorded request with takeRequest.
 */
package libx.android.billing.api

import kotlinx.coroutines.runBlocking
import libx.android.billing.base.model.sdk.JustSDKError
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayPlatformAPITest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own started server and
     * port, which the After method shuts down.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    /**
     * The interceptor copies the lang header into Accept-Language, so the tests read the language
     * through that header.
     */
    private fun api(host: String = server.url("/").toString(), servicePath: String = "") = PayPlatformAPI.newBuilder()
        .host(host)
        .servicePath(servicePath)
        .headerUid("u1")
        .headerDid("d1")
        .headerPDid("1003")
        .headerAppID("app")
        .headerPCred("cred")
        .headerLang("en")
        .headerInterceptor(object : PayPlatformAPI.HeaderInterceptor {
            override fun onRequestHeaderBuilt(headers: MutableMap<String, String>) {
                headers["Accept-Language"] = headers.getValue("Grpc-Metadata-lang")
            }
        })
        .build()

    @Test
    fun joinsHostAndServicePathWithOneSlashAndSendsTheHeaders() {
        server.enqueue(MockResponse().setBody("""{"channels":[{"channelId":2,"methodId":"gp","name":"Play"}]}"""))
        // The host gets two extra trailing slashes and the service path two leading ones, yet the
        // expected path has one slash between them: "/pplat.PPlatService/ListChannels".
        val api = api(server.url("/").toString() + "//", "//pplat.PPlatService")
        val result = runBlocking { api.channels() }
        assertEquals(2L, result.data!!.channels.single().channelId)
        val request = server.takeRequest()
        assertEquals("/pplat.PPlatService/ListChannels", request.path)
        assertEquals("POST", request.method)
        assertEquals("u1", request.getHeader("Grpc-Metadata-uid"))
        assertEquals("cred", request.getHeader("Grpc-Metadata-pcred"))
        assertEquals("1003", request.getHeader("Grpc-Metadata-pdid"))
        assertEquals("en", request.getHeader("Accept-Language"))
    }

    @Test
    fun headerChangesReachTheNextRequest() {
        server.enqueue(MockResponse().setBody("""{"goods":[]}"""))
        val api = api()
        // Values changed after build must show up in the next request's headers, not only the ones
        // given to the builder.
        api.lang = "fr"
        api.pcred = "cred-2"
        assertTrue(runBlocking { api.goods("7", "card") }.success)
        val request = server.takeRequest()
        assertEquals("fr", request.getHeader("Accept-Language"))
        assertEquals("cred-2", request.getHeader("Grpc-Metadata-pcred"))
        // goods("7", "card") must send channelId as the JSON string "7", not as a number.
        assertTrue(request.body.readUtf8().contains("\"channelId\":\"7\""))
    }

    @Test
    fun anErrorStatusBecomesTheApiErrorFromItsBodyOrItsStatus() {
        // Two responses are queued and channels() is called twice to take them in order: a 404
        // with a JSON error body, then a 503 with plain text.
        server.enqueue(MockResponse().setResponseCode(404)
            .setBody("""{"code":5,"message":"goods 9 not found","details":[{"message":"Goods gone"}]}"""))
        server.enqueue(MockResponse().setResponseCode(503).setBody("upstream down"))
        val api = api()
        val missing = runBlocking { api.channels() }
        assertFalse(missing.success)
        assertEquals("pplat", missing.errorModule)
        assertEquals(5, missing.errorCode)
        // The code comes from the body (5, not the 404) and the message from the first detail,
        // "Goods gone", over the top-level "goods 9 not found".
        assertEquals("Goods gone", missing.errorMsg)

        val down = runBlocking { api.channels() }
        // With no JSON error body to read, the HTTP status 503 becomes the error code.
        assertEquals(503, down.errorCode)
    }

    @Test
    fun aFailedConnectionBecomesTheSdkError() {
        // The server drops the socket before answering, so there is no status at all and the
        // result must carry connectionFailure under the "sdk" module.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val result = runBlocking { api().updateOrderState("PO1", "3", "billing unavailable") }
        assertEquals(JustSDKError.connectionFailure, result.sdkError)
        assertEquals("sdk", result.errorModule)
    }
}
