package com.calneno

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer

/** MainActivity started as the app starts, against the server replacement on a catalogue of the test's. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Each test gets a fresh folder, which is removed after the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val servers = mutableListOf<StubServer>()
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity

    /** Serves these catalogue lines, and the files under tmp.root; the app is pointed at it. */
    fun serve(vararg lines: String) =
        StubServer(tmp.newFile().apply { writeText(lines.joinToString("\n")) }, tmp.root).start()
            .also { servers += it; pointAppAt(it.url) }

    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The same wait as the start: the subtitle is set once the first load ends.
        idleUntil { toolbar().subtitle != null }
    }

    fun toolbar() = activity.findViewById<MaterialToolbar>(R.id.toolbar)

    fun view(pos: Int, id: Int): View {
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so scroll to
        // the row first.
        rv.scrollToPosition(pos)
        // laid out since the last change, so the row shows what the app last notified
        idleUntil { rv.findViewHolderForAdapterPosition(pos) != null && !rv.isLayoutRequested }
        // This is non-null here, because idleUntil returned only once the holder existed.
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById(id)
    }

    fun text(pos: Int, id: Int) = (view(pos, id) as TextView).text.toString()

    /** The next screen that the app opened for a result (installer, uninstaller). */
    fun nextScreen(): Intent {
        // peek waits without taking the intent. The getter below takes it, so the next call sees
        // the next screen.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * This may be a dialog that was already dismissed, so callers check isShowing.
     */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun zip(name: String, vararg entries: Pair<String, ByteArray>) =
        ZipOutputStream(File(tmp.root, name).outputStream()).use { out ->
            entries.forEach { (entry, bytes) -> out.putNextEntry(ZipEntry(entry)); out.write(bytes) }
        }

    // FileProvider keeps each authority's roots in a static map; every test has its own files dir
    @Before
    fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    /**
     * Servers started in the middle of a test are stopped here too.
     */
    @After
    fun stopServers() = servers.forEach { it.stop() }
}
