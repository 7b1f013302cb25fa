/*
 * Re-reads the item's installed version and recomputes whether it needs an update. It reloads and
 * uploads the icon only when the installed code changed, then redraws the row on the main thread.
 */
package com.calneno

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.recheckInstalled(item: AppItem, pos: Int) {
            val prevCode = item.installedVersionCode
            item.installedVersionCode = getInstalledVersionCode(item.packageName)
            item.installedVersionName = getInstalledVersionName(item.packageName)
            // Latest 12 against installed 10 sets needUpdate; equal codes clear it.
            item.needUpdate = item.latestVersionCode > item.installedVersionCode
            item.errorMsg = ""
            item.isLoading = false
            if (prevCode != item.installedVersionCode) {
                // A positive code means an install is present, so its icon is loaded; otherwise
                // the stale icon is dropped.
                if (item.installedVersionCode > 0) {
                    val bmp = loadInstalledIcon(item.packageName)
                    item.iconBitmap = bmp
                    bmp?.let { uploadIconToServer(item.packageName, it) }
                } else {
                    item.iconBitmap = null
                }
            }
            withContext(Dispatchers.Main) {
                // Skips the redraw when the list has shrunk and pos no longer exists.
                if (pos < appList.size) {
                    adapter.notifyItemChanged(pos)
                }
            }
        }
