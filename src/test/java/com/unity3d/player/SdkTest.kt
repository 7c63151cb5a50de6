/*
 * Robolectric tests for the SDK bridges: Firebase analytics and links, Facebook login and share,
 * Google One Tap sign-in, AppLovin rewarded ads, AppsFlyer, the advertising id and Zego rooms.
 * Each test drives a bridge through Game.send or a direct call and answers activity results
 * through Robolectric shadows. It then checks the messages the game receives and the lines each
 * SDK logs under its own tag.
 */
package com.unity3d.player

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.facebook.login.LoginManager
import com.unity3d.player.SDK.SDK_FaceBook
import com.unity3d.player.SDK.SDK_Firebase
import com.unity3d.player.SDK.SDK_Google
import com.unity3d.player.SDK.SDK_GoogleAds
import com.unity3d.player.SDK.SDK_zego
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkTest {

    /**
     * Returns the methods of every message the game received for one key, in arrival order.
     */
    private fun methods(key: String) = Game.messages().filter { it.getString("key") == key }.map { it.getString("method") }

    @Test
    fun firebaseLogsTheEventsTheCodeNames() {
        Game.start()
        Game.send("firebase", "signup")
        Game.send("firebase", "login")
        // logevent sends item_name as a select_content event with item_id.
        Game.send("firebase", "logevent", "item_name" to "sword")
        // A direct call turns the space into an underscore, giving level_up.
        SDK_Firebase.logEvent("level up")
        // signup is logged as sign_up, and login carries method=login.
        assertEquals(listOf("sign_up", "login method=login", "select_content item_id=sword", "level_up"),
            Game.logs("FirebaseAnalytics"))
    }

    @Test
    fun firebaseLinksAreCreatedAndReadBack() {
        val activity = Game.start()
        // createlink answers with a long link, whose link parameter is the store URL with the uid
        // appended, and a short link.
        Game.send("firebase", "createlink", "uid" to "7")
        val created = Game.messages("firebase", "oncreatelink").single()
        val longLink = Uri.parse(created.getString("link_long"))
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game&uid=7", longLink.getQueryParameter("link"))
        val shortLink = created.getString("link")
        assertTrue(shortLink.startsWith("https://links.example/"))

        Game.send("firebase", "getlinkinfo", "uid" to "")
        // With no link in the activity's intent, getlinkinfo sends nothing.
        assertTrue(Game.messages("firebase", "onlinkinfo").isEmpty())
        // Launching with the short link lets getlinkinfo read the uid back.
        activity.intent = Intent(Intent.ACTION_VIEW, Uri.parse(shortLink))
        Game.send("firebase", "getlinkinfo", "uid" to "", "missing" to "")
        val info = Game.messages("firebase", "onlinkinfo").single()
        // The answer holds only key, method and uid; the extra "missing" entry the game sent is
        // not echoed.
        assertEquals(setOf("key", "method", "uid"), info.keys().asSequence().toSet())
        assertEquals("7", info.getString("uid"))
    }

    @Test
    fun facebookLoginAnswersFromTheLoginScreensResult() {
        val activity = Game.start()
        // Methods are case-insensitive here: both "Login" and "login" start the login screen.
        Game.send("facebook", "Login")
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.action)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        // A cancelled login sends nothing to the game.
        assertTrue(Game.messages("facebook", "login").isEmpty())

        Game.send("facebook", "login")
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra("user_id", "fb-1")
            .putExtra("access_token", "tok-1").putExtra("name", "Ann Lee").putExtra("picture", "https://example.com/ann.png"))
        val message = Game.messages("facebook", "login").single()
        assertEquals("fb-1", message.getString("userid"))
        assertEquals("tok-1", message.getString("token"))
        // The user id is sent both as userid and as id.
        assertEquals("fb-1", message.getString("id"))
        assertEquals("Ann Lee", message.getString("name"))
        assertEquals("https://example.com/ann.png", message.getString("icon"))

        SDK_FaceBook.LoginOut()
        // Logging out clears the current access token.
        assertNull(LoginManager.getInstance().currentAccessToken)
    }

    @Test
    fun facebookShareLinkShowsTheShareDialog() {
        val activity = Game.start()
        Game.send("facebook", "sharelink", "url" to "https://example.com/game", "quote" to "Beat my score")
        val share = shadowOf(activity).nextStartedActivity
        assertEquals("https://example.com/game", share.dataString)
        // The URL becomes the share intent's data and the quote becomes an extra.
        assertEquals("Beat my score", share.getStringExtra("quote"))
    }

    @Test
    fun googleLoginLaunchesOneTapAndAnswersWithTheCredential() {
        val activity = Game.start()
        Game.send("google", "login")
        // One Tap is started through an intent sender with request code 2, and its results return
        // to onActivityResult with that code.
        assertEquals(2, shadowOf(activity).lastIntentSenderRequest.requestCode)
        assertEquals("com.google.android.gms.auth.api.identity.SIGN_IN", shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_CANCELED, null)
        // A cancelled sign-in sends nothing.
        assertTrue(Game.messages("google", "login").isEmpty())

        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, Intent()
            .putExtra("id", "ann@example.com").putExtra("id_token", "jwt").putExtra("display_name", "Ann Lee")
            .putExtra("given_name", "Ann").putExtra("family_name", "Lee")
            .putExtra("profile_picture_uri", "https://example.com/ann.png"))
        val message = Game.messages("google", "login").single()
        assertEquals("ann@example.com", message.getString("id"))
        assertEquals("jwt", message.getString("token"))
        assertEquals("https://example.com/ann.png", message.getString("icon"))
        // familyname is taken from family_name, and icon from the picture URI.
        assertEquals("Lee", message.getString("familyname"))

        // An account with no picture; then a result that reaches a process which never began a sign-in.
        val noPicture = Intent().putExtra("id", "bo@example.com").putExtra("id_token", "jwt2")
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, noPicture)
        // A missing picture gives an empty icon rather than a missing key.
        assertEquals("", Game.messages("google", "login").last().getString("icon"))
        // Clears the private oneTapClient by reflection, as in a process that never began a
        // sign-in.
        SDK_Google::class.java.getDeclaredField("oneTapClient").apply { isAccessible = true }.set(null, null)
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, noPicture)
        // The result is still answered, giving a third login message.
        assertEquals(3, Game.messages("google", "login").size)
    }

    @Test
    fun appLovinLoadsRetriesAndPlaysTheRewardedAd() {
        val activity = Game.start()
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val online = (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // Saves the live network info, then removes it so the first load fails.
        connectivity.setActiveNetworkInfo(null)
        Game.send("applovin", "init", "uid" to "u1", "unitid" to "unit-1")
        Game.send("applovin", "showad")
        // init starts a load; offline, it fails and the game gets onadloadfailed.
        assertEquals(listOf("onadloadfailed"), methods("applovin"))

        connectivity.setActiveNetworkInfo(online)
        // Back online, no retry has happened by 1900 ms; by 2000 ms it has run and the ad has
        // loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(listOf("onadloadfailed"), methods("applovin"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("onadloadfailed", "onadloaded"), methods("applovin"))

        Game.send("applovin", "init", "uid" to "u2", "unitid" to "unit-1")
        // A second init with a new uid updates the SDK's user identifier.
        assertEquals("u2", AppLovinSdk.getInstance(activity).userIdentifier)
        Game.send("applovin", "showad", "placement" to "shop")
        // Showing runs the whole rewarded flow, then loads the next ad.
        assertEquals(listOf("onadloadfailed", "onadloaded", "onaddisplayed", "onrewardedvideostarted",
            "onrewardedvideocompleted", "onuserrewarded", "onadhidden", "onadloaded"), methods("applovin"))
    }

    @Test
    fun appsFlyerStartsForTheUserAndLogsEvents() {
        Game.start()
        Game.send("appsflyer", "init", "uid" to "u1")
        Game.send("appsflyer", "logevent", "event" to "level_up", "level" to "3")
        // Start logs the user. An event logs its name, the remaining entries as values, and the
        // user.
        assertEquals(listOf("start for u1", "event level_up {level=3} of u1"), Game.logs("AppsFlyer"))
    }

    @Test
    fun advertisingIdIsAskedOffTheMainThread() {
        Game.start()
        SDK_GoogleAds.GetGAID()
        // The id is fetched on another thread, so the test idles the main looper until the GAID
        // line appears.
        assertTrue(Game.settle { Game.logs("GoogleAds").any { it.startsWith("============== GAID:") } })
        assertTrue(Game.logs("GoogleAds").size >= 2)
    }

    @Test
    fun zegoRunsTheRoomAndItsStreams() {
        val activity = Game.start()
        Game.send("zego", "init", "uid" to "u1")
        Game.send("zego", "loginroom", "roomid" to "r1")
        // The game sends the same user id again, in a new string.
        Game.send("zego", "init", "uid" to StringBuilder("u1").toString())
        // Re-init with an equal uid keeps the session, so the push still uses the stream sm_u1.
        Game.send("zego", "startpush")
        // Each pull entry maps a stream id to a room id.
        Game.send("zego", "startpull", "sm_u2" to "r1", "sm_u3" to "r1")
        Game.send("zego", "setvolume", "sm_u2" to "50")
        // Advancing 500 ms lets volume reports for both pulled streams reach the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val levels = Game.messages("zego", "volume")
        assertEquals(setOf("sm_u2", "sm_u3"), levels.map { it.getString("streamid") }.toSet())
        assertEquals(0, levels.first().getInt("volume"))
        // stoppull with uid u2 stops the stream sm_u2.
        Game.send("zego", "stoppull", "uid" to "u2")
        Game.send("zego", "stoppush")
        Game.send("zego", "logoutroom")
        // Drops the calls logged before loginRoom.
        val calls = Game.logs("Zego").dropWhile { !it.startsWith("loginRoom") }
        assertEquals(listOf("loginRoom r1 as u1", "startPublishingStream sm_u1"), calls.take(2))
        // The two pulls may start in either order.
        assertEquals(setOf("startPlayingStream sm_u2", "startPlayingStream sm_u3"), calls.subList(2, 4).toSet())
        // logoutroom stops publishing again, stops the remaining sm_u3 pull and then leaves room
        // r1.
        assertEquals(listOf("setPlayVolume sm_u2 50", "stopPlayingStream sm_u2", "stopPublishingStream",
            "stopPublishingStream", "stopPlayingStream sm_u3", "logoutRoom r1"), calls.drop(4))

        SDK_zego.GetPermission(activity)
        // GetPermission asks for RECORD_AUDIO alone, with request code 101.
        assertEquals(101, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
