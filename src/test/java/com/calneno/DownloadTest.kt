/*
 * Tests the plain .apk path. The update button downloads the file from StubServer and opens the
 * system installer on it, a file the server lacks ends in an error dialog, and force reinstall
 * opens the uninstaller first, then the installer on the same file. assertInstallerOn checks the
 * intent's action, type and read grant, then reads the bytes back through the content URI.
 */
package com.calneno

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DownloadTest : AppTest() {
    /**
     * 100,000 bytes cycling through every byte value, so a truncated or reordered download fails
     * the comparison.
     */
    private val apk = ByteArray(100_000) { it.toByte() }

    private fun assertInstallerOn(intent: Intent, bytes: ByteArray) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Masked, because the intent may carry other flags; only the read grant is required.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(bytes, activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun updateDownloadsAndInstallsThenRefreshesRow() {
        File(tmp.root, "a.apk").writeBytes(apk)
        serve("a.app|Alpha|2.0|2|a.apk|")
        launch()
        view(0, R.id.btnUpdate).performClick()
        val installer = nextScreen()
        assertInstallerOn(installer, apk)
        // The row's buttons are expected back while the installer screen is still open.
        assertEquals(View.VISIBLE, view(0, R.id.layoutButtons).visibility)

        // The package is installed before the result comes back, so the refresh reads 2.0 (2).
        installPackage("a.app", "2.0", 2)
        shadowOf(activity).receiveResult(installer, Activity.RESULT_OK, null)
        idleUntil { text(0, R.id.tvInstalled) == "2.0 (2)" }
    }

    @Test
    fun failedDownloadShowsError() {
        serve("a.app|Alpha|2.0|2|missing.apk|")
        launch()
        view(0, R.id.btnUpdate).performClick()
        idleUntil { dialog()?.isShowing == true }
        assertEquals("下載失敗", shadowOf(dialog()).title)
        assertEquals("HTTP 404", shadowOf(dialog()).message)
        assertEquals(View.VISIBLE, view(0, R.id.layoutButtons).visibility)
        assertEquals(View.GONE, view(0, R.id.layoutProgress).visibility)
    }

    @Test
    fun forceReinstallRemovesOldVersionThenInstallsSameFile() {
        installPackage("a.app", "2.0", 2)
        File(tmp.root, "a.apk").writeBytes(apk)
        serve("a.app|Alpha|2.0|2|a.apk|")
        launch()
        view(0, R.id.btnForceReinstall).performClick()
        idleUntil { dialog()?.isShowing == true }
        // Confirms the force-reinstall dialog; only then does the uninstall screen open.
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val uninstall = nextScreen()
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:a.app", uninstall.dataString)

        // The package is removed before the uninstall result comes in, so the row then reads as
        // not installed.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).deletePackage("a.app")
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null)
        assertInstallerOn(nextScreen(), apk)
        assertEquals("未安裝", text(0, R.id.tvInstalled))
    }
}
