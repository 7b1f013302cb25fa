/*
 * Stores the download progress and status on the item, then redraws only its list row.
 */
package com.calneno

internal suspend fun MainActivity.updateDownloadProgress(item: AppItem, progress: Int, status: String, pos: Int) {
            item.downloadProgress = progress
            item.downloadStatus = status
            adapter.notifyItemChanged(pos)
        }
