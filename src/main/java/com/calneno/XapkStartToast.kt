/*
 * Shows a short toast announcing a split XAPK install with its split APK count.
 */
package com.calneno

import android.widget.Toast
import java.util.zip.ZipEntry

fun showXapkInstallStart(activity: MainActivity, rootApks: List<ZipEntry>) {
    Toast.makeText(activity, "安裝 Split XAPK（${rootApks.size} 個分包）...", Toast.LENGTH_SHORT).show()
}
