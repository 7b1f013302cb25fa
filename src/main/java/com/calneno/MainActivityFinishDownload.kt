/*
 * Ends a finished download by clearing the item's downloading flag, showing full progress and
 * installing the file. When a reinstall is forced, the user first picks between removing the old
 * version or installing over it; removing saves a pending install before uninstalling.
 */
package com.calneno

import android.app.AlertDialog
import java.io.File

internal suspend fun MainActivity.finishDownload(item: AppItem, pos: Int, forceReinstall: Boolean, destFile: File, filename: String) {
            item.isDownloading = false
            item.downloadProgress = 100
            adapter.notifyItemChanged(pos)

            if (forceReinstall) {
                // Bytes divided by 1024 with integer division, so a 2,560,000-byte file shows as
                // 2500KB.
                val sizekb = destFile.length() / 1024
                AlertDialog.Builder(this)
                    .setTitle("✅ 下載完成（${sizekb}KB）")
                    .setMessage("選擇安裝方式：\n\n▸ 移除舊版 → 乾淨安裝（需重新登入）\n▸ 直接安裝 → 覆蓋安裝（保留資料）")
                    .setPositiveButton("移除舊版") { _, _ ->
                        // Remember the file so it can be installed once the old version is removed
                        setPendingInstall(item.packageName, filename)
                        uninstallApp(item.packageName)
                    }
                    .setNeutralButton("直接安裝（覆蓋）") { _, _ ->
                        installByType(filename)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            } else {
                installByType(filename)
            }
        }
