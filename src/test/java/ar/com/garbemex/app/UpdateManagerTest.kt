/*
 * Checks the update prompt that DashboardActivity shows on start: a published versionCode of 2
 * brings a dialog whose positive button opens the download, and the default data brings none.
 */
package ar.com.garbemex.app

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.StubBackend

class UpdateManagerTest : AppTest() {

    @Test fun newerPublishedVersionAsksToUpdate() {
        // The default backend is torn down and a second StubBackend serves a copy of stubs/data
        // whose version.json is rewritten; it is stopped in finally, so a failed assertion does
        // not leave it running.
        backend.after()
        val data = Files.createTempDirectory("stub-data").toFile()
        File("stubs/data").copyRecursively(data)
        File(data, "version.json").writeText("""{"versionCode": 2, "url": "https://app-backend.example/app/dc-2.apk"}""")
        val published = StubBackend(data).apply { before() }
        try {
            val d = start<DashboardActivity>()
            waitFor("the dialog") { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Mas tarde", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
            val download = nextStarted(d)
            assertEquals(Intent.ACTION_VIEW, download.action)
            assertEquals("https://app-backend.example/app/dc-2.apk", download.dataString)
        } finally {
            published.after()
        }
    }

    @Test fun sameVersionShowsNothing() {
        start<DashboardActivity>()
        val end = System.currentTimeMillis() + 2_000
        // The absence of a dialog cannot be waited for, so the looper is idled for a fixed 2
        // seconds before checking.
        waitFor { System.currentTimeMillis() > end }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
