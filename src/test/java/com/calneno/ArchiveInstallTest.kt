/*
 * Tests the update button on archive downloads, zips that zip() builds in tmp.root and StubServer
 * serves under /files/. They check where each part ends up: a lone APK reaches the installer
 * screen through a content URI, the OBB entry is copied to external storage at its archive path,
 * and split APKs go through one PackageInstaller session. That session's result comes back as a
 * started activity carrying MainActivity.ACTION_INSTALL_STATUS, and the test replays it with
 * controller.newIntent. An archive with no APK ends in a failure dialog.
 */
package com.calneno

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ArchiveInstallTest : AppTest() {
    /**
     * Fixed contents, so the bytes read back through the installer's URI can be compared one for
     * one.
     */
    private val apk = ByteArray(5_000) { 1 }
    /**
     * A varying byte pattern (it * 7, truncated to a byte), so a copy that drops or shifts bytes
     * fails assertArrayEquals.
     */
    private val obb = ByteArray(70_000) { (it * 7).toByte() }
    private val obbPath = "Android/obb/g.app/main.1.g.app.obb"

    /** The status that the system hands back to MainActivity for a committed session. */
    private fun sessionStatus(): Intent {
        // The status arrives through a plain startActivity, not one for a result, so the test
        // peeks that queue instead of using nextScreen().
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.also { assertEquals(MainActivity.ACTION_INSTALL_STATUS, it.action) }
    }

    @Test
    fun xapkWithOneApkCopiesObbThenInstalls() {
        // The only .apk entry is g.app.apk, so this takes the single-APK path; manifest.json is
        // not an APK.
        zip("g.xapk", "g.app.apk" to apk, obbPath to obb, "manifest.json" to "{}".toByteArray())
        // No seventh field means no password, so the click downloads without asking.
        serve("g.app|Game|1.0|1|g.xapk|")
        launch()
        view(0, R.id.btnUpdate).performClick()
        val installer = nextScreen()
        assertArrayEquals(apk, activity.contentResolver.openInputStream(installer.data!!)!!.readBytes())
        assertArrayEquals(obb, File(Environment.getExternalStorageDirectory(), obbPath).readBytes())
        assertEquals("OBB 複製完成，開始安裝...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun xapkWithSplitApksInstallsThroughOneSession() {
        zip("g.xapk", "base.apk" to apk, "config.en.apk" to apk, obbPath to obb)
        serve("g.app|Game|1.0|1|g.xapk|")
        launch()
        view(0, R.id.btnUpdate).performClick()
        val status = sessionStatus()
        assertEquals("安裝 Split XAPK（2 個分包）...", ShadowToast.getTextOfLatestToast())
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
        assertArrayEquals(obb, File(Environment.getExternalStorageDirectory(), obbPath).readBytes())

        val confirm = Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
        controller.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        // The package is installed before SUCCESS is sent, so the refreshed row can read 1.0 (1).
        installPackage("g.app", "1.0", 1)
        controller.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idleUntil { text(0, R.id.tvInstalled) == "1.0 (1)" }
    }

    @Test
    fun apksInstallsAllApksThroughOneSession() {
        zip("t.apks", "splits/base-master.apk" to apk, "splits/base-arm64.apk" to apk, "toc.pb" to apk)
        serve("t.app|Tools|1.0|1|t.apks|")
        launch()
        view(0, R.id.btnUpdate).performClick()
        sessionStatus()
        assertEquals("寫入 2 個分包中...", ShadowToast.getTextOfLatestToast())
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun archivesWithoutApkShowFailure() {
        // Neither archive holds an .apk entry; the rows follow catalogue order, so row 0 is t.app
        // and row 1 is g.app.
        zip("t.apks", "toc.pb" to apk)
        zip("g.xapk", "manifest.json" to apk)
        serve("t.app|Tools|1.0|1|t.apks|", "g.app|Game|1.0|1|g.xapk|")
        launch()
        view(0, R.id.btnUpdate).performClick()
        idleUntil { dialog()?.isShowing == true }
        assertEquals("APKS 安裝失敗", shadowOf(dialog()).title)
        assertEquals(0, activity.packageManager.packageInstaller.allSessions.size)
        dialog()!!.dismiss()
        view(1, R.id.btnUpdate).performClick()
        idleUntil { dialog()?.isShowing == true }
        assertEquals("XAPK 安裝失敗", shadowOf(dialog()).title)
    }
}
