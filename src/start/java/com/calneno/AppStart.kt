package com.calneno

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/**
 * The start: MainActivity as a device runs it, under Robolectric, against the server
 * replacement (stubs/StubServer.kt). This only does the host's part: the server on the given
 * catalogue and files folder, the apps that the device holds, the setting that points the app
 * at the server. Then it prints the rows as the screen shows them and saves target/screen.png.
 *
 *   mvn -B test -Dtest=AppStart [-Dcatalogue=FILE] [-Dfiles=DIR] [-Dinstalled=pkg:name:code,...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // When -Dfiles is absent, files are served from the folder that holds the catalogue.
        val catalogue = File(System.getProperty("catalogue") ?: "stubs/sample/catalogue.txt")
        val server = StubServer(catalogue, File(System.getProperty("files") ?: catalogue.parent)).start()
        // Blank items are dropped, so an absent or empty property installs nothing. Each item
        // needs at least three ':'-separated parts and a numeric code, or the run throws.
        System.getProperty("installed").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
            val (pkg, name, code) = it.split(':')
            installPackage(pkg, name, code.toLong())
        }
        // This is stored before the activity is built and set up.
        pointAppAt(server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        // The subtitle is set once the first load ends, whether it succeeded or failed. idleUntil
        // throws after 10 s.
        idleUntil { toolbar.subtitle != null }

        println("${toolbar.title} — ${toolbar.subtitle}")
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Every row is built and bound by hand, so all items print, not only the ones the visible
        // window has laid out.
        for (pos in 0 until activity.adapter.itemCount) {
            val row = activity.adapter.createViewHolder(rv, 0).also { activity.adapter.bindViewHolder(it, pos) }.itemView
            // Hidden views count as empty, and the filter below leaves them out of the line.
            fun text(id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text else "" }
            println("${pos + 1}. " + listOf(R.id.tvAppLabel, R.id.tvPackage, R.id.tvInstalled, R.id.tvLatest, R.id.tvNote,
                R.id.btnCheck, R.id.btnUpdate, R.id.btnForceReinstall).map { text(it) }.filter { it.isNotEmpty() }.joinToString(" | "))
        }
        if (activity.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE)
            println(activity.findViewById<TextView>(R.id.tvEmpty).text)

        val screen = activity.window.decorView
        val png = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(png))
        File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        server.stop()
    }
}

/** The device holds this app, as the system's package manager reports it (its icon a plain colour). */
fun installPackage(pkg: String, versionName: String, versionCode: Long) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        this.versionName = versionName
        longVersionCode = versionCode
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })
    // The hue is (hashCode and 0xff) × 1.4, which falls in 0..357, inside HSV's 0..360. For
    // example, 100 gives a hue of 140.
    pm.setApplicationIcon(pkg, ColorDrawable(Color.HSVToColor(floatArrayOf((pkg.hashCode() and 0xff) * 1.4f, 0.7f, 0.8f))))
}

/** The app's server setting (MainActivity.SERVER_URL). */
fun pointAppAt(url: String) {
    // commit() stores the value before it returns, so the app can read it as soon as it starts.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("server_url", url).commit()
}

/** Runs the main thread while the app's IO threads work, until the condition holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // The condition is checked first, so the call returns at once if it already holds.
    while (!condition()) {
        // The limit is measured in wall-clock time, because the looper's idle time below is
        // virtual.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The real sleep gives the app's IO threads wall time to finish between idles.
        Thread.sleep(10)
    }
}
