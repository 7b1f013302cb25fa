/*
 * Fetches a JSON list of apps from a configurable server, compares each entry with the version
 * installed on this device, and shows the rows in a RecyclerView whose callbacks start re-checks
 * and downloads. A plain APK is installed through the system install screen by a FileProvider URI.
 * An XAPK with several top-level APKs is written into a PackageInstaller session and committed
 * after its OBB files are copied; one with a single APK is extracted and installed like a plain
 * APK. Results come back through onActivityResult for the install and uninstall screens, or
 * through onNewIntent for session status, and both lead to recheckTouched. recheckTouched
 * refreshes the row named by touchedPackage and installs pendingInstall's file once that package
 * reads as not installed. appList is the list the adapter and the diff callback read, so it is
 * replaced only in applyServerList.
 */
package com.calneno

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.calneno.databinding.ActivityMainBinding
import com.google.android.material.appbar.MaterialToolbar
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    val appList = mutableListOf<AppItem>()
    lateinit var adapter: AppAdapter
    /**
     * Set when a load starts and cleared at the end of applyServerList; while it is true, further
     * refresh taps are ignored.
     */
    var isLoadingFromServer = false
    /**
     * Created on first use inside the app's private files directory; installApk hands out files
     * from here through the "$packageName.fileprovider" authority, which must cover this path or
     * getUriForFile throws.
     */
    val apkDir: File by lazy { File(filesDir, "apk").apply { mkdirs() } }
    val httpClient = OkHttpClient()
    /**
     * Sent on the list request and on the icon upload.
     */
    val USER_AGENT = "APKManager/1.0 (Android)"
    // The server's address is a setting; unset, it is this device's port 8080
    val SERVER_URL: String
        get() = getSharedPreferences("settings", MODE_PRIVATE)
            .getString("server_url", "http://127.0.0.1:8080")!!

    private lateinit var binding: ActivityMainBinding
    // The package whose install or uninstall screen was opened last, and a file that waits for
    // its old version to be removed
    private var touchedPackage: String? = null
    private var pendingInstall: Pair<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The refresh item stays in the toolbar and reloads the list; the listener returns true to
        // mark the click handled.
        binding.toolbar.menu.add("🔄").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener { loadFromServer(); true }
        }
        // The third and fourth callbacks differ only in forceReinstall, false and true, passed on
        // to requestDownload.
        adapter = AppAdapter(appList, ::onCheck,
            { requestDownload(it, false) }, { requestDownload(it, true) })
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        loadFromServer()
    }

    // ── 從伺服器載入清單 ──────────────────────────────
    private fun loadFromServer() {
        // Loads do not overlap: a second call returns while one is running.
        if (isLoadingFromServer) return
        isLoadingFromServer = true
        lifecycleScope.launch {
            try {
                // The network call and JSON parsing run on the IO dispatcher; lifecycleScope
                // resumes on the main thread, so applyServerList can touch views, and any
                // exception from the fetch lands in the catch.
                val list = withContext(Dispatchers.IO) { fetchServerList() }
                applyServerList(list, binding.toolbar)
            } catch (e: Exception) {
                showLoadFailure(binding.toolbar, e)
            }
        }
    }

    private fun fetchServerList(): List<AppItem> {
        val json = httpClient.newCall(
            Request.Builder().url("$SERVER_URL/api/list.php").header("User-Agent", USER_AGENT).build()
        ).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
            response.body!!.string()
        }
        // A top-level JSON array is expected; any other shape throws JSONException out of this
        // method.
        val arr = JSONArray(json)
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            // packageName uses getString, so an entry without it fails the whole load; the other
            // fields use opt*, which give "" , 0 or false when missing, except latestVersionName,
            // which defaults to "—".
            AppItem(
                packageName       = o.getString("packageName"),
                appLabel          = o.optString("appLabel"),
                latestVersionName = o.optString("latestVersionName", "—"),
                latestVersionCode = o.optLong("latestVersionCode"),
                downloadUrl       = o.optString("downloadUrl"),
                iconUrl           = o.optString("iconUrl"),
                releaseNote       = o.optString("releaseNote"),
                requiresPassword  = o.optBoolean("requiresPassword")
            ).apply {
                // These lookups run on the IO thread for each entry; an app that is not installed
                // reads as version code 0.
                installedVersionCode = getInstalledVersionCode(packageName)
                installedVersionName = getInstalledVersionName(packageName)
                // Only installed packages have an icon to read from PackageManager.
                if (installedVersionCode > 0) iconBitmap = loadInstalledIcon(packageName)
                // For example, latest 12 against installed 10 is true, and any positive latest
                // code against a missing app (0) is also true.
                needUpdate = latestVersionCode > installedVersionCode
            }
        }
    }

    // ── 已安裝版本與圖示 ──────────────────────────────
    fun getInstalledVersionCode(pkg: String): Long = try {
        // A missing package gives 0L, the value the rest of the activity treats as not installed.
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(pkg, 0))
    } catch (e: PackageManager.NameNotFoundException) { 0L }

    fun getInstalledVersionName(pkg: String): String = try {
        // An installed app with no versionName gives "", while a missing package gives the "未安裝"
        // label.
        packageManager.getPackageInfo(pkg, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) { "未安裝" }

    fun loadInstalledIcon(pkg: String): Bitmap? = try {
        val icon = packageManager.getApplicationIcon(pkg)
        // Drawables without an intrinsic size, such as a plain color, report -1, so 128 px is used
        // on that side.
        val w = icon.intrinsicWidth.takeIf { it > 0 } ?: 128
        val h = icon.intrinsicHeight.takeIf { it > 0 } ?: 128
        // The drawable is scaled into a bitmap of exactly w by h so it can be compressed to PNG
        // for the upload.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            icon.setBounds(0, 0, w, h)
            icon.draw(Canvas(it))
        }
    } catch (e: PackageManager.NameNotFoundException) { null }

    fun uploadIconToServer(pkg: String, bmp: Bitmap) {
        try {
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
            val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Only the call is made; the response is closed at once without reading the body or
            // status.
            httpClient.newCall(
                Request.Builder().url("$SERVER_URL/api/upload_icon.php?package=$pkg")
                    .header("User-Agent", USER_AGENT)
                    .post(png.toByteArray().toRequestBody("image/png".toMediaType()))
                    .build()
            ).execute().close()
        } catch (_: Exception) {
            // A failed upload leaves the re-check as it is
        }
    }

    // ── 重新檢查 ──────────────────────────────────────
    private fun onCheck(item: AppItem, pos: Int) {
        // The row is marked busy and rebound before the background re-check starts.
        item.isLoading = true
        adapter.notifyItemChanged(pos)
        lifecycleScope.launch(Dispatchers.IO) { recheckInstalled(item, pos) }
    }

    // ── 下載（受密碼保護的先驗證）─────────────────────
    private fun requestDownload(item: AppItem, forceReinstall: Boolean) {
        // Unprotected items go straight to the download; protected ones ask for a password first.
        if (!item.requiresPassword) return startDownload(item, forceReinstall)
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Only the positive button continues; cancelling closes the dialog and nothing is
        // downloaded.
        AlertDialog.Builder(this)
            .setTitle("🔐 請輸入密碼")
            .setView(input)
            .setPositiveButton("確定") { _, _ ->
                val password = input.text.toString()
                // Password checking runs on the IO dispatcher, with the activity and
                // forceReinstall passed through.
                lifecycleScope.launch(Dispatchers.IO) {
                    verifyPassword(this@MainActivity, item, password, forceReinstall)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    fun startDownload(item: AppItem, forceReinstall: Boolean) {
        val pos = appList.indexOf(item)
        // Recorded so the later install or uninstall result refreshes this row.
        touchedPackage = item.packageName
        item.isDownloading = true
        item.downloadProgress = 0
        item.downloadStatus = ""
        adapter.notifyItemChanged(pos)
        // The file keeps the download's type, which installByType goes by
        val ext = item.downloadUrl.substringBefore('?').substringAfterLast('.').lowercase()
        val filename = item.packageName + if (ext == "xapk" || ext == "apks") ".$ext" else ".apk"
        lifecycleScope.launch(Dispatchers.IO) { downloadApk(filename, item, pos, forceReinstall) }
    }

    // ── 安裝 / 移除 ───────────────────────────────────
    fun installByType(filename: String) {
        val file = File(apkDir, filename)
        when {
            // XAPK and APKS files are unzipped on the IO dispatcher; a plain APK only starts an
            // intent, so it runs on the calling thread, which recheckTouched makes the main
            // thread.
            filename.endsWith(".xapk") -> lifecycleScope.launch(Dispatchers.IO) { installXapk(file) }
            filename.endsWith(".apks") ->
                lifecycleScope.launch(Dispatchers.IO) { installApks(this@MainActivity, file) }
            else -> installApk(filename)
        }
    }

    fun installApk(filename: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(apkDir, filename))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The same request code serves install and uninstall, so onActivityResult re-checks either
        // way.
        startActivityForResult(intent, REQUEST_INSTALL_SCREEN)
    }

    /**
     * Writes the given APK entries into a new full-install session and returns its id without
     * committing it, so the caller can do more work before launchInstallSession commits.
     */
    fun commitSplitApks(zip: ZipFile, apkEntries: List<ZipEntry>): Int {
        val installer = packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            try {
                apkEntries.forEach { entry ->
                    zip.getInputStream(entry).use { input ->
                        session.openWrite(entry.name.replace('/', '_'), 0, entry.size).use { out ->
                            input.copyTo(out)
                            // fsync makes sure the bytes are on disk before the session is
                            // committed.
                            session.fsync(out)
                        }
                    }
                }
            } catch (e: Exception) {
                // On a failed write the session is abandoned and the error rethrown, so no
                // half-filled session is left.
                session.abandon()
                throw e
            }
        }
        return sessionId
    }

    // The system hands the session's status back to this activity (onNewIntent)
    fun launchInstallSession(sessionId: Int) {
        val status = Intent(this, MainActivity::class.java).setAction(ACTION_INSTALL_STATUS)
        // The session id is the request code, so each session gets its own PendingIntent;
        // FLAG_MUTABLE lets the installer add the status extras read in onNewIntent.
        val pending = PendingIntent.getActivity(this, sessionId, status,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // The session is reopened by id, because commitSplitApks closed its own handle.
        packageManager.packageInstaller.openSession(sessionId).use { it.commit(pending.intentSender) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the status intent built in launchInstallSession is handled here.
        if (intent.action != ACTION_INSTALL_STATUS) return
        // A status intent without EXTRA_STATUS counts as a failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
            PackageInstaller.STATUS_SUCCESS -> recheckTouched()
            else -> showError("安裝失敗", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
        }
    }

    // OBB entries name their place in shared storage (Android/obb/<package>/<file>)
    fun copyObbs(zip: ZipFile, obbEntries: List<ZipEntry>) {
        obbEntries.forEach { entry ->
            val out = File(Environment.getExternalStorageDirectory(), entry.name)
            out.parentFile?.mkdirs()
            zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
        }
    }

    fun setPendingInstall(pkg: String, filename: String) {
        // recheckTouched consumes this once the package reads as uninstalled.
        pendingInstall = pkg to filename
    }

    fun uninstallApp(pkg: String) {
        touchedPackage = pkg
        startActivityForResult(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")), REQUEST_INSTALL_SCREEN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not consulted; the row is re-checked against PackageManager instead.
        if (requestCode == REQUEST_INSTALL_SCREEN) recheckTouched()
    }

    // After an install or uninstall screen: refresh the touched row, then install the file that
    // waited for the old version to be gone
    private fun recheckTouched() {
        // Nothing happens if no row matches the package last sent to an install or uninstall
        // screen.
        val item = appList.firstOrNull { it.packageName == touchedPackage } ?: return
        val pos = appList.indexOf(item)
        // pendingInstall is read before the background work, so the check below uses the value
        // current at this point.
        val pending = pendingInstall
        lifecycleScope.launch(Dispatchers.IO) {
            recheckInstalled(item, pos)
            // The waiting file is installed only when it belongs to this row and, once
            // recheckInstalled has run, the row shows version code 0, meaning the old version is
            // gone; pendingInstall is then cleared so it runs once.
            if (pending != null && pending.first == item.packageName && item.installedVersionCode == 0L) {
                pendingInstall = null
                withContext(Dispatchers.Main) { installByType(pending.second) }
            }
        }
    }

    fun showError(title: String, message: String?) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message ?: "")
            .setPositiveButton("確定", null)
            .show()
    }

    // ── 安裝 XAPK ─────────────────────────────────────
    private suspend fun installXapk(xapkFile: File) {
        try {
            ZipFile(xapkFile).use { zip ->
                val entries = zip.entries().toList()
                // APKs count only at the archive's top level, while OBB files are taken from any
                // depth.
                val apkEntries = entries.filter { it.name.endsWith(".apk") && !it.name.contains("/") }
                val obbEntries = entries.filter { it.name.endsWith(".obb") }

                // Thrown inside the try, so it ends in the error dialog at the bottom of this
                // method.
                if (apkEntries.isEmpty()) throw Exception("XAPK 內找不到 APK 檔")

                // 多個 APK → 視為 Split APK
                if (apkEntries.size > 1) {
                    withContext(Dispatchers.Main) {
                        showXapkInstallStart(this@MainActivity, apkEntries)
                    }
                    // Split APK 需要 PackageInstaller Session
                    val sessionId = commitSplitApks(zip, apkEntries)
                    try {
                        copyObbs(zip, obbEntries)
                        launchInstallSession(sessionId)
                    } catch (e: Exception) {
                        // As in installApks, an abandon error must not hide the original failure
                        try { packageManager.packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
                        throw e
                    }
                } else {
                    // 單一 APK
                    val apkEntry = apkEntries.first()
                    // The single APK is extracted into apkDir under its own entry name, where
                    // installApk looks for it.
                    val outFile  = File(apkDir, apkEntry.name)
                    zip.getInputStream(apkEntry).use { input ->
                        outFile.outputStream().use { output -> input.copyTo(output) }
                    }
                    copyObbs(zip, obbEntries)
                    withContext(Dispatchers.Main) {
                        // The toast appears only when OBB files were copied.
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
        // The diff has to be calculated before appList is replaced, because AppDiffCallback reads
        // appList as the old list.
        val diffResult = DiffUtil.calculateDiff(
            AppDiffCallback(newList)
        )
        appList.clear()
        appList.addAll(newList)
        diffResult.dispatchUpdatesTo(adapter)

        val updates = appList.count { it.needUpdate }
        // Items not installed also count as updates whenever their latest code is above 0.
        val notInstalled = appList.count { it.installedVersionCode == 0L }
        // For example, 5 items with 2 updates and 1 not installed give "共 5 個・2 個有更新・1 個未安裝";
        // parts whose count is 0 are left out.
        toolbar.subtitle = buildString {
            append("共 ${appList.size} 個")
            if (updates > 0) append("・$updates 個有更新")
            if (notInstalled > 0) append("・$notInstalled 個未安裝")
        }

        if (updates > 0) Toast.makeText(this@MainActivity,
            "🔔 有 $updates 個 APP 可以更新", Toast.LENGTH_LONG).show()

        // 顯示空狀態
        findViewById<View>(R.id.tvEmpty).visibility =
            if (appList.isEmpty()) View.VISIBLE else View.GONE

        // Cleared only after the new list and subtitle are shown, which allows the next refresh.
        isLoadingFromServer = false
    }

    // ── DiffUtil Callback（局部更新）────────────────────
    inner class AppDiffCallback(private val newList: List<AppItem>) :
        DiffUtil.Callback() {
        override fun getOldListSize() = appList.size
        override fun getNewListSize() = newList.size
        /**
         * Rows are matched by package name, so a row keeps its place and animation across reloads.
         */
        override fun areItemsTheSame(o: Int, n: Int) =
            appList[o].packageName == newList[n].packageName
        /**
         * A kept row is rebound whenever its item was replaced: it shows every field of the item
         * and its buttons act on the item it was bound to.
         */
        override fun areContentsTheSame(o: Int, n: Int) = appList[o] === newList[n]
    }

    companion object {
        /**
         * Request code for both the install screen and the uninstall screen.
         */
        const val REQUEST_INSTALL_SCREEN = 1
        /**
         * Action that marks the session status intent, so onNewIntent can ignore any other
         * intents.
         */
        const val ACTION_INSTALL_STATUS = "com.calneno.INSTALL_STATUS"
    }
}
