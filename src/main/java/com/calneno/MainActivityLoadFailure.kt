/*
 * Handles a failed server load: clears the loading flag, puts a retry hint in the toolbar subtitle
 * and shows the exception message in a long toast.
 */
package com.calneno

import android.widget.Toast
import com.google.android.material.appbar.MaterialToolbar

internal suspend fun MainActivity.showLoadFailure(toolbar: MaterialToolbar, e: Exception) {
                isLoadingFromServer = false
                toolbar.subtitle = "❌ 連線失敗，點 🔄 重試"
                Toast.makeText(this, "無法連線：${e.message}", Toast.LENGTH_LONG).show()
            }
