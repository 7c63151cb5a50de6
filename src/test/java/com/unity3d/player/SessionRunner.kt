package com.unity3d.player

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.io.File
import java.util.HashMap
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pplat.PayPlatformServer

/**
 * The README's start command: plays the session file named by -Dsession against the app, a line
 * at a time, and prints what reaches the game and every screen the app starts. Not part of the
 * test run. Lines:
 *   game KEY METHOD {data}    a message from the game (METHOD bare, or a JSON string)
 *   focus TEXT                the game focuses a text field: the engine shows its soft input dialog
 *   type TEXT                 the user types into that dialog and presses Enter
 *   finish CODE {extras}      the user finishes the screen started for a result (CODE: ok, canceled or a number)
 *   permission grant|deny     the user answers the permission request
 *   back                      the user presses back on the last screen the app opened
 *   wait MILLIS               time passes
 * The pay platform stand-in listens on http://127.0.0.1:<-Dpplat.port, 18473>.
 */
@RunWith(RobolectricTestRunner::class)
class SessionRunner {

    private val printedTags = setOf(
        "Unity", "UnityLog", "FirebaseAnalytics", "AppsFlyer", "AppLovin", "Zego", "WhatsApp", "GoogleAds", "JustPay"
    )
    private lateinit var activity: UnityPlayerActivity
    private var logsSeen = 0
    private var clip: CharSequence? = null
    private var requestCode = -1
    private var lastSenderRequest: Any? = null
    private var opened: Activity? = null
    /** The permission screen the last request started: its result answers the request. */
    private var permissionScreen: Intent? = null
    private var screen = ""

    @Test
    fun play() {
        val server = PayPlatformServer(File("stubs/pplat/pplat-data.json"), Integer.getInteger("pplat.port", 18473))
        println("pay platform stand-in at ${server.start()}")
        try {
            activity = Game.start()
            File(System.getProperty("session") ?: error("name the session file with -Dsession=FILE")).forEachLine { line ->
                if (line.isBlank() || line.startsWith("#")) return@forEachLine
                println("> $line")
                play(line.trim())
                settle()
            }
        } finally {
            server.stop()
        }
    }

    private fun play(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word) {
            "game" -> {
                val key = rest.substringBefore(' ')
                val tokens = JSONTokener(rest.substringAfter(' ', ""))
                val method = if (rest.substringAfter(' ', "").startsWith("\"")) tokens.nextValue() as String
                else tokens.nextTo(' ').trim()
                val data = HashMap<String, String>()
                if (tokens.more()) (tokens.nextValue() as JSONObject).let { json ->
                    json.keys().forEach { data[it] = json.getString(it) }
                }
                UnityToNative.SendToJava(key, method, data)
            }
            "focus" -> UnityPlayerActivity.mmUnityPlayer.showSoftInput(rest)
            "type" -> {
                val editText = UnityPlayerActivity.GetSoftInputDialog()!!.findViewById<EditText>(1057292289)!!
                editText.setText(rest)
                editText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                editText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }
            "finish" -> {
                val code = rest.substringBefore(' ')
                val resultCode = when (code) {
                    "ok" -> Activity.RESULT_OK
                    "canceled" -> Activity.RESULT_CANCELED
                    else -> code.toInt()
                }
                val data = Intent()
                rest.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { JSONObject(it) }?.let { json ->
                    json.keys().forEach { data.putExtra(it, json.getString(it)) }
                }
                activity.onActivityResult(requestCode, resultCode, data)
            }
            "permission" -> {
                val request = shadowOf(activity).lastRequestedPermission ?: error("no permission was requested")
                val granted = rest == "grant"
                if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                shadowOf(activity).receiveResult(permissionScreen, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) {
                        if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    }))
            }
            "back" -> opened?.let {
                it.onBackPressed()
                println("  ${it.javaClass.simpleName} finished: ${it.isFinishing}, result ${shadowOf(it).resultCode}")
            }
            "wait" -> shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(rest.toLong()))
            else -> error("unknown session line: $line")
        }
    }

    /** Runs the work the line started until nothing new has shown for a while. */
    private fun settle() {
        var quietSince = System.currentTimeMillis()
        val end = quietSince + 15_000
        while (System.currentTimeMillis() - quietSince < 800 && System.currentTimeMillis() < end) {
            Game.idle()
            if (report()) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
    }

    private fun report(): Boolean {
        var news = false
        val logs = ShadowLog.getLogs()
        for (item in logs.drop(logsSeen)) {
            if (item.tag in printedTags) {
                println("  ${if (item.tag == "Unity") "game <-" else "[${item.tag}]"} ${item.msg}")
                news = true
            }
        }
        logsSeen = logs.size
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = clipboard.primaryClip?.getItemAt(0)?.text
        if (text != clip) {
            println("  clipboard: $text")
            clip = text
            news = true
        }
        val dialog = UnityPlayerActivity.GetSoftInputDialog()?.takeIf { it.isShowing }
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible
        val now = "soft input dialog ${if (dialog == null) "closed" else "showing"}, keyboard ${if (keyboard) "shown" else "hidden"}"
        if (now != screen) {
            println("  $now")
            screen = now
            news = true
        }
        val shadow = shadowOf(activity)
        val sender = shadow.lastIntentSenderRequest
        if (sender != null && sender !== lastSenderRequest) {
            lastSenderRequest = sender
            requestCode = sender.requestCode
        }
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            if (started.requestCode >= 0) requestCode = started.requestCode
            if (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionScreen = started.intent
            println("  started${if (started.requestCode >= 0) " for result ${started.requestCode}" else ""}: ${describe(started.intent)}")
            open(started.intent)
            news = true
        }
        return news
    }

    private fun describe(intent: Intent) = buildString {
        append(intent.component?.className ?: intent.action)
        intent.data?.let { append(" $it") }
        intent.`package`?.let { append(" package $it") }
        intent.extras?.let { extras -> extras.keySet().forEach { append(" $it=${extras.get(it).let { v -> if (v is Array<*>) v.toList() else v }}") } }
    }

    /** A screen of the app itself opens, as Android would open it. */
    private fun open(intent: Intent) {
        val name = intent.component?.className ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<out Activity>
        opened = Robolectric.buildActivity(type, intent).setup().get()
    }
}
