package com.calneno

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    // ── 安裝 XAPK ─────────────────────────────────────
    private suspend fun installXapk(xapkFile: File) {
        try {
            java.util.zip.ZipFile(xapkFile).use { zip ->
                val entries = zip.entries().toList()
                // Only APKs at the archive root count; nested entries are skipped, while OBBs are
                // taken from any folder.
                val apkEntries = entries.filter { it.name.endsWith(".apk") && !it.name.contains("/") }
                val obbEntries = entries.filter { it.name.endsWith(".obb") }

                if (apkEntries.isEmpty()) throw Exception("XAPK 內找不到 APK 檔")

                // 多個 APK → 視為 Split APK
                if (apkEntries.size > 1) {
                    withContext(Dispatchers.Main) {
                        showApkChooser(apkEntries)
                    }
                    // Split APK 需要 PackageInstaller Session
                    val sessionId = commitSplitApks(zip, apkEntries)
                    copyObbs(zip, obbEntries)
                    launchInstallSession(sessionId)
                } else {
                    // 單一 APK
                    val apkEntry = apkEntries.first()
                    // The single APK is written under its entry name into apkDir, and installApk
                    // then looks it up by that same name.
                    val outFile  = File(apkDir, apkEntry.name)
                    zip.getInputStream(apkEntry).use { input ->
                        outFile.outputStream().use { output -> input.copyTo(output) }
                    }
                    copyObbs(zip, obbEntries)
                    // The toast and installApk run on the main thread, and only after the OBB copy
                    // has finished.
                    withContext(Dispatchers.Main) {
                        if (obbEntries.isNotEmpty())
                            Toast.makeText(this@MainActivity,
                                "OBB 複製完成，開始安裝...", Toast.LENGTH_SHORT).show()
                        installApk(apkEntry.name)
                    }
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { showError("XAPK 安裝失敗", e.message) }
        }
    }

    // ── 套用伺服器清單 ────────────────────────────────
    private suspend fun applyServerList(newList: List<AppItem>, toolbar: MaterialToolbar) {
        // The diff is computed before appList is replaced, because AppDiffCallback reads appList
        // as the old list; clearing first would make the old size zero.
        val diffResult = androidx.recyclerview.widget.DiffUtil.calculateDiff(
            AppDiffCallback(newList)
        )
        appList.clear()
        appList.addAll(newList)
        // Dispatch only after appList holds the new items, so the adapter sees the new data when
        // it is told which rows changed.
        diffResult.dispatchUpdatesTo(adapter)

        val upd = appList.count { it.needUpdate }
        // A versionCode of 0 is counted as not installed.
        val ni  = appList.count { it.installedVersionCode == 0L }
        toolbar.subtitle = buildString {
            append("共 ${appList.size} 個")
            if (upd > 0) append("・$upd 個有更新")
            if (ni  > 0) append("・$ni 個未安裝")
        }

        if (upd > 0) Toast.makeText(this@MainActivity,
            "🔔 有 $upd 個 APP 可以更新", Toast.LENGTH_LONG).show()

        // 顯示空狀態
        findViewById<View>(R.id.tvEmpty).visibility =
            if (appList.isEmpty()) View.VISIBLE else View.GONE

        // This flag is cleared only on the path through this method.
        isLoadingFromServer = false
    }

    // ── DiffUtil Callback（局部更新）────────────────────
    inner class AppDiffCallback(private val newList: List<AppItem>) :
        androidx.recyclerview.widget.DiffUtil.Callback() {
        override fun getOldListSize() = appList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(o: Int, n: Int) =
            appList[o].packageName == newList[n].packageName
        /**
         * The rows are treated as unchanged only if all four shown fields are equal; any other
         * field is ignored when comparing.
         */
        override fun areContentsTheSame(o: Int, n: Int): Boolean {
            val old = appList[o]; val new = newList[n]
            return old.installedVersionCode == new.installedVersionCode &&
                   old.latestVersionCode    == new.latestVersionCode    &&
                   old.needUpdate           == new.needUpdate           &&
                   old.appLabel             == new.appLabel
        }
    }
}
