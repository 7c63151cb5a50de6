/*
 * Starts the game activity through Game.start and checks that the static context is that activity
 * and the engine view is shown, then sends game messages through Game.send and checks what they
 * do: a copy lands on the clipboard, and SysInfo yields a reply.
 */
package com.unity3d.player

import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsTheEngineAndCarriesGameMessages() {
        val activity = Game.start()
        assertSame(activity, UnityPlayerActivity.context)
        assertTrue(UnityPlayerActivity.mmUnityPlayer.isShown)

        Game.send("copy", "invite code 42")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("invite code 42", clipboard.primaryClip!!.getItemAt(0).text)

        Game.send("SysInfo", "")
        // single() fails the test if no sysInfo message arrived or several did, so one request
        // must yield exactly one reply, carrying a local field and a non-empty time zone.
        val info = Game.messages("sysInfo", "sysInfo").single()
        assertTrue(info.has("local"))
        assertTrue(info.getString("timeZone").isNotEmpty())
    }
}
