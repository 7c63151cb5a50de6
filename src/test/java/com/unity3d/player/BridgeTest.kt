/*
 * Robolectric tests that drive the game-to-native bridge through Game.send and check the Android
 * side effects. They cover the restart alarm, log output, permission answers, the soft input
 * dialog's talk, search and hide modes, URL and WhatsApp intents, and the silence of unknown keys
 * and methods. Each test starts a fresh activity with Game.start, so UnityPlayerActivity's static
 * context and player point at that instance. Dialog checks find the edit text, button and
 * background by fixed numeric ids.
 */
package com.unity3d.player

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    @Test
    fun restartSetsTheLaunchIntentOnTheAlarmAndFinishes() {
        val activity = Game.start()
        Game.send("restart", "")
        // The !! fails the test right here if restart scheduled no alarm.
        val alarm = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // The alarm's PendingIntent must wrap an intent that relaunches UnityPlayerActivity.
        val launch = shadowOf(alarm.operation).savedIntent
        assertEquals(UnityPlayerActivity::class.java.name, launch.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logWritesUnderUnityLogOnly() {
        Game.start()
        Game.send("log", "boss defeated")
        // The text is logged only under UnityLog; the SendToJava tag stays empty for this key.
        assertEquals(listOf("boss defeated"), Game.logs("UnityLog"))
        assertTrue(Game.logs("SendToJava").isEmpty())
    }

    @Test
    fun permissionAnswersAtOnceWhenGrantedAndAfterTheUserOtherwise() {
        val activity = Game.start()
        Game.send("getpermission", "", "permission" to Manifest.permission.RECORD_AUDIO, "code" to "7")
        // The permission is not granted yet, so nothing reaches the game until the result arrives.
        // The request carries the code the game sent, 7 here.
        assertTrue(Game.messages("permission", "").isEmpty())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)

        // Simulates the user denying. onRequestPermissionsResult turns that into result 0 in the
        // message.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val denied = Game.messages("permission", "").single()
        assertEquals(Manifest.permission.RECORD_AUDIO, denied.getJSONArray("permission").getString(0))
        assertEquals(0, denied.getJSONArray("result").getInt(0))

        // Once the permission is granted, a second request answers at once with result 1, with no
        // result callback needed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Game.send("getpermission", "", "permission" to Manifest.permission.RECORD_AUDIO, "code" to "7")
        assertEquals(1, Game.messages("permission", "").last().getJSONArray("result").getInt(0))
    }

    /**
     * Shows the dialog through the player and runs the posted work so the dialog exists. The !!
     * fails the test if none was made.
     */
    private fun showDialog(text: String): g {
        UnityPlayerActivity.mmUnityPlayer.showSoftInput(text)
        Game.idle()
        return UnityPlayerActivity.GetSoftInputDialog()!!
    }

    @Test
    fun activityHideSoftInputClosesTheDialog() {
        Game.start()
        val dialog = showDialog("abc")
        // A method other than hidesoftinput leaves the dialog showing.
        Game.send("activity", "whatever")
        assertTrue(dialog.isShowing)
        Game.send("activity", "hidesoftinput")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun showInputShowsTheSearchFieldWithTheKeyboard() {
        val activity = Game.start()
        Game.send("inputmanager", "showinput")
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard must be up as well as the field.
        assertTrue(shadowOf(imm).isSoftInputVisible)
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        // The field is taken to be the last child added to the content view.
        val field = content.getChildAt(content.childCount - 1) as EditText
        assertTrue(field.isShown && field.isFocused)
    }

    @Test
    fun talkModeHidesTheFieldSendsOnEnterAndPassesBackgroundTapsToThePlayer() {
        Game.start()
        var playerClicks = 0
        UnityPlayerActivity.mmUnityPlayer.setOnClickListener { playerClicks++ }
        val dialog = showDialog("")
        Game.send("inputmanager", "setinputtalk")
        val editText = dialog.findViewById<EditText>(1057292289)!!
        val button = dialog.findViewById<Button>(1057292290)!!
        val back = dialog.findViewById<View>(1057292291)!!
        // Talk mode shifts the field far off-screen, makes the button invisible and the background
        // transparent, and keeps the dialog up.
        assertEquals(-10000f, editText.translationX)
        assertEquals(0f, button.alpha)
        assertEquals(Color.TRANSPARENT, (back.background as ColorDrawable).color)

        // A background tap reaches the player's own click listener and does not close the dialog.
        back.performClick()
        assertEquals(1, playerClicks)
        assertTrue(dialog.isShowing)

        editText.setText("hello all")
        // Enter sends the typed text, which shows as a "softInput: " line under the Unity tag, and
        // closes the dialog.
        pressEnter(editText)
        assertEquals(listOf("softInput: hello all"), Game.logs("Unity").filter { it.startsWith("softInput") })
        assertFalse(dialog.isShowing)
    }

    @Test
    fun searchModeMovesTheButtonAwayAndABackgroundTapCloses() {
        Game.start()
        val dialog = showDialog("")
        Game.send("inputmanager", "setinputsearch")
        // Search mode shifts the button off-screen. A background tap then closes the dialog once
        // the posted work runs.
        assertEquals(-10000f, dialog.findViewById<Button>(1057292290)!!.translationX)
        dialog.findViewById<View>(1057292291)!!.performClick()
        Game.idle()
        assertFalse(dialog.isShowing)

        // A new dialog is needed because the first one was dismissed. Enter sends its text the
        // same way as in talk mode.
        val again = showDialog("red gems")
        Game.send("inputmanager", "setinputsearch")
        pressEnter(again.findViewById<EditText>(1057292289)!!)
        assertEquals(listOf("softInput: red gems"), Game.logs("Unity").filter { it.startsWith("softInput") })
    }

    private fun pressEnter(editText: EditText) {
        // A key press is sent as both its down and up events.
        editText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        editText.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun hideInputMakesABackgroundTapGoBack() {
        Game.start()
        val dialog = showDialog("")
        Game.send("inputmanager", "hideinput")
        // hideinput makes the button invisible and turns a background tap into closing the dialog.
        assertEquals(0f, dialog.findViewById<Button>(1057292290)!!.alpha)
        dialog.findViewById<View>(1057292291)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun inputModesDoNothingWithoutAShowingDialog() {
        Game.start()
        // Before any dialog exists, the three mode calls must neither fail nor change anything.
        for (method in listOf("setinputtalk", "setinputsearch", "hideinput")) Game.send("inputmanager", method)
        val dialog = showDialog("")
        dialog.dismiss()
        for (method in listOf("setinputtalk", "setinputsearch", "hideinput")) Game.send("inputmanager", method)
        // Translation still at 0 shows that talk mode left the dismissed dialog untouched.
        assertEquals(0f, dialog.findViewById<EditText>(1057292289)!!.translationX)
    }

    @Test
    fun openUrlViewsTheUrl() {
        val activity = Game.start()
        Game.send("openurl", "https://example.com/event")
        // LoadUrl starts a view intent carrying the URL unchanged.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/event", intent.dataString)
    }

    @Test
    fun whatsAppShareSendsTheTextOnlyWhenWhatsAppIsThere() {
        val activity = Game.start()
        Game.send("whatsapp", "share", "text" to "join my team")
        // Robolectric's package manager has no WhatsApp by default, so Share logs one line and
        // starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(1, Game.logs("WhatsApp").size)

        val component = android.content.ComponentName("com.whatsapp", "com.whatsapp.ContactPicker")
        // Registers an activity in com.whatsapp that accepts ACTION_SEND of text/plain, with the
        // default category that implicit resolution requires, so resolveActivity now succeeds.
        shadowOf(activity.packageManager).addActivityIfNotPresent(component)
        shadowOf(activity.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain"); addCategory(Intent.CATEGORY_DEFAULT) })
        Game.send("whatsapp", "share", "text" to "join my team")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("join my team", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun unknownKeysAndMethodsDoNothing() {
        val activity = Game.start()
        val logs = ShadowLog.getLogs().size
        // Ten keys, each sent with a method it does not know.
        for (key in listOf("nosuchkey", "firebase", "facebook", "google", "justpay", "appsflyer", "applovin", "whatsapp", "zego", "inputmanager"))
            Game.send(key, "nosuchmethod")
        assertTrue(Game.messages().isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
        // Each of the ten calls adds exactly one log line, and none sends a message to the game or
        // starts an activity.
        assertEquals(10, ShadowLog.getLogs().size - logs)
    }
}
