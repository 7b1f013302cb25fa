/*
 * Tests password-protected entries. The update button asks for a password in a dialog, and
 * StubServer's verify.php compares it with the catalogue's seventh field. A wrong password, or a
 * server that can't be reached, leaves the item not downloading and opens no installer.
 */
package com.calneno

import android.content.DialogInterface
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PasswordTest : AppTest() {
    private fun updateWithPassword(password: String) {
        view(0, R.id.btnUpdate).performClick()
        // The dialog must already be showing when the click returns, since there is no wait here.
        val ask = dialog()!!
        (shadowOf(ask).view as EditText).setText(password)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun onlyTheRightPasswordDownloads() {
        File(tmp.root, "p.apk").writeBytes(ByteArray(1000))
        serve("p.app|Private|1.0|1|p.apk||secret")
        launch()
        updateWithPassword("wrong")
        idleUntil { ShadowToast.getTextOfLatestToast() == "❌ 密碼錯誤" }
        assertFalse(activity.appList[0].isDownloading)
        // No installer screen was opened after the wrong password.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())

        updateWithPassword("secret")
        assertEquals("application/vnd.android.package-archive", nextScreen().type)
    }

    @Test
    fun unreachableServerFailsVerification() {
        serve("p.app|Private|1.0|1|p.apk||secret")
        launch()
        // Repointed after the list has loaded, so the rows exist but the verify request cannot
        // connect.
        pointAppAt("http://127.0.0.1:1")
        updateWithPassword("secret")
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("驗證失敗：") == true }
        assertFalse(activity.appList[0].isDownloading)
    }
}
