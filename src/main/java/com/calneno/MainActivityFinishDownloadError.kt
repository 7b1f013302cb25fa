/*
 * Clears the item's downloading flag, redraws its row and reports the exception message.
 */
package com.calneno

internal suspend fun MainActivity.finishDownloadError(item: AppItem, pos: Int, e: Exception) {
            item.isDownloading = false
            adapter.notifyItemChanged(pos)
            showError("下載失敗", e.message)
        }
