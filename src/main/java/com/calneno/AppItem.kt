/*
 * Holds one app's installed and latest version details, download and icon links, release note, and
 * flags for update, loading, errors, download progress and password need.
 */
package com.calneno

import android.graphics.Bitmap

/**
 * Only packageName is required; all other properties are mutable with defaults, and iconBitmap is
 * transient so serializers honoring that flag skip it.
 */
data class AppItem(
    val packageName: String,
    var appLabel: String = "",
    var installedVersionName: String = "未安裝",
    var installedVersionCode: Long = 0L,
    var latestVersionName: String = "—",
    var latestVersionCode: Long = 0L,
    var downloadUrl: String = "",
    var iconUrl: String = "",
    @Transient var iconBitmap: Bitmap? = null,
    var releaseNote: String = "",
    var needUpdate: Boolean = false,
    var isLoading: Boolean = false,
    var errorMsg: String = "",
    var isDownloading: Boolean = false,
    var downloadProgress: Int = 0,
    var downloadStatus: String = "",
    var requiresPassword: Boolean = false
)
