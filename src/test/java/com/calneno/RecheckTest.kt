/*
 * Tests the re-check button. It reads the installed version from the package manager and switches
 * the row's buttons. StubServer then lists an iconUrl for the app, which it does only once an icon
 * has been uploaded. After the package is deleted, a second re-check shows it as not installed
 * again.
 */
package com.calneno

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class RecheckTest : AppTest() {
    @Test
    fun recheckReadsInstalledVersionAndSendsIcon() {
        val server = serve("a.app|Alpha|2.0|2|a.apk|")
        launch()
        assertEquals("未安裝", text(0, R.id.tvInstalled))

        installPackage("a.app", "2.0", 2)
        // the row as the click marks it; the re-check may clear the mark at once on its own thread
        val marked = mutableListOf<Boolean>()
        // Records isLoading at each change notice. The first entry is the click's own mark, taken
        // before the re-check's thread can clear it.
        activity.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { marked += activity.appList[0].isLoading }
        })
        view(0, R.id.btnCheck).performClick()
        assertTrue(marked.first())
        idleUntil { text(0, R.id.tvInstalled) == "2.0 (2)" }
        // Installed equals latest, so Update is hidden and Force Reinstall is shown.
        assertEquals(View.GONE, view(0, R.id.btnUpdate).visibility)
        assertEquals(View.VISIBLE, view(0, R.id.btnForceReinstall).visibility)
        assertEquals("🔍 重新檢查", text(0, R.id.btnCheck))
        // list.php gives an iconUrl only once files/icons/a.app.png exists, so this shows that the
        // re-check uploaded the icon.
        assertTrue(URL("${server.url}/api/list.php").readText()
            .contains(""""iconUrl":"${server.url}/files/icons/a.app.png""""))

        // Removing the package and checking again makes the row go back to not installed, with
        // Update visible.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).deletePackage("a.app")
        view(0, R.id.btnCheck).performClick()
        idleUntil { text(0, R.id.tvInstalled) == "未安裝" }
        assertEquals(View.VISIBLE, view(0, R.id.btnUpdate).visibility)
    }
}
