/*
 * Tests the list that loads at launch: how catalogue lines and installed packages become rows, the
 * toolbar's counts, the update toast and the empty text. The toolbar's 🔄 item retries after a
 * failed connection and refreshes the list. StubServer reads the catalogue on each request, so
 * rewriting it changes the next load.
 */
package com.calneno

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ListTest : AppTest() {
    @Test
    fun listsServerAppsWithInstalledVersions() {
        installPackage("a.app", "1.0", 1)
        // a.app has 1.0 (1) installed against 2.0 (2). b.app has an empty label, and c.app an
        // empty note with password pw. That gives 3 apps, 3 with updates (the two not installed
        // count too) and 2 not installed.
        serve("a.app|Alpha|2.0|2|a.apk|fixes", "b.app||1.0|1|b.apk|", "c.app|Gamma|1.0|1|c.apk||pw")
        launch()
        assertEquals("共 3 個・3 個有更新・2 個未安裝", toolbar().subtitle)
        assertEquals("🔔 有 3 個 APP 可以更新", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Alpha", "a.app", "1.0 (1)", "2.0 (2)", "📝 fixes"),
            listOf(R.id.tvAppLabel, R.id.tvPackage, R.id.tvInstalled, R.id.tvLatest, R.id.tvNote).map { text(0, it) })
        // a.app is installed with an icon from installPackage, so its item is expected to hold a
        // bitmap.
        assertNotNull(activity.appList[0].iconBitmap)
        assertEquals(View.VISIBLE, view(0, R.id.btnForceReinstall).visibility)
        // With an empty label, the row shows the package name instead.
        assertEquals(listOf("b.app", "未安裝"), listOf(text(1, R.id.tvAppLabel), text(1, R.id.tvInstalled)))
        assertEquals(View.GONE, view(1, R.id.tvNote).visibility)
        assertEquals(View.GONE, view(1, R.id.btnForceReinstall).visibility)
        // A password in the catalogue adds the 🔐 mark to the label.
        assertEquals("Gamma  🔐", text(2, R.id.tvAppLabel))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun emptyCatalogueShowsEmptyText() {
        // No lines gives an empty catalogue, so list.php returns [].
        serve()
        launch()
        assertEquals("共 0 個", toolbar().subtitle)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun failedLoadIsRetriedFromToolbar() {
        // Port 1 on loopback is expected to refuse the connection, so the first load fails.
        pointAppAt("http://127.0.0.1:1")
        launch()
        assertEquals("❌ 連線失敗，點 🔄 重試", toolbar().subtitle)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("無法連線："))
        // serve() points the app at the new server, so the retry reaches it.
        serve("a.app|Alpha|2.0|2|a.apk|")
        val reload = toolbar().menu.getItem(0)
        assertEquals("🔄", reload.title)
        toolbar().menu.performIdentifierAction(reload.itemId, 0)
        idleUntil { toolbar().subtitle.startsWith("共 1 個") }
        assertEquals("Alpha", text(0, R.id.tvAppLabel))
    }

    @Test
    fun refreshRebindsRowsToTheNewList() {
        val server = serve("a.app||1.0|1|a.apk|old", "b.app||1.0|1|b.apk|")
        launch()
        // Rewritten in place; the next list.php request reads the new note.
        server.catalogue.writeText("a.app||1.0|1|a.apk|new\nb.app||1.0|1|b.apk|")
        toolbar().menu.performIdentifierAction(toolbar().menu.getItem(0).itemId, 0)
        idleUntil { activity.appList[0].releaseNote == "new" }
        assertEquals("📝 new", text(0, R.id.tvNote))
        // the unchanged row re-checks the list's new item, which it shows
        installPackage("b.app", "1.0", 1)
        view(1, R.id.btnCheck).performClick()
        idleUntil { text(1, R.id.tvInstalled) == "1.0 (1)" }
    }
}
