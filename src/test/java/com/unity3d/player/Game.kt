package com.unity3d.player

import android.os.Looper
import java.util.HashMap
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays the game's part against the app under Robolectric: starts it, sends its messages and reads
 * what reaches it.
 */
object Game {

    private const val TO_GAME = "Native.SendToGame: "

    fun start(): UnityPlayerActivity =
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

    /** Hands a message to the app as the game does, and runs the main-thread work it posts. */
    fun send(key: String, method: String, vararg data: Pair<String, String>) {
        UnityToNative.SendToJava(key, method, HashMap(mapOf(*data)))
        idle()
    }

    /** Every message that has reached the game. */
    fun messages(): List<JSONObject> = logs("Unity").filter { it.startsWith(TO_GAME) }
        .map { JSONObject(it.removePrefix(TO_GAME)) }

    fun messages(key: String, method: String) =
        messages().filter { it.optString("key") == key && it.optString("method") == method }

    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds, for work that other threads hand back to it. */
    fun settle(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
