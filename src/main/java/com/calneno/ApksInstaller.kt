/*
 * Installs an APKS archive: every entry whose name ends in .apk goes to commitSplitApks, which
 * returns an installer session id that is then launched. Any failure abandons that session if one
 * was opened, and shows the error on the main thread.
 */
package com.calneno

import android.widget.Toast
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installApks(activity: MainActivity, apksFile: File) {
    // -1 means no session exists yet, so the catch block only abandons a real one.
    var sessionId = -1
    try {
        ZipFile(apksFile).use { zip ->
            val apkEntries = zip.entries().toList().filter { it.name.endsWith(".apk") }
            if (apkEntries.isEmpty()) throw Exception("APKS 內沒有 APK 檔")

            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "寫入 ${apkEntries.size} 個分包中...", Toast.LENGTH_SHORT).show()
            }

            sessionId = activity.commitSplitApks(zip, apkEntries)
        }
        // Runs after the use block, so the archive is already closed when the session launches.
        activity.launchInstallSession(sessionId)
    } catch (e: Exception) {
        // Drop the partly written install session, if one was created
        if (sessionId >= 0) {
            try { activity.packageManager.packageInstaller.openSession(sessionId).abandon() } catch (_: Exception) {}
        }
        withContext(Dispatchers.Main) { activity.showError("APKS 安裝失敗", e.message) }
    }
}
