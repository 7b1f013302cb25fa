package com.calneno

import java.util.zip.ZipEntry

/**
 * Call this on the main thread, since it shows a toast.
 */
fun showXapkInstallStart(activity: MainActivity, rootApks: List<ZipEntry>) {
    android.widget.Toast.makeText(activity, "安裝 Split XAPK（${rootApks.size} 個分包）...", 0).show()
}
