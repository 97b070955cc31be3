/*
 * Drives DashboardActivity after a real sign-in through LoginActivity. Its tool cards follow the
 * signed-in user's rol and permisos, and data cards open the list screens. Portal tools open
 * ToolWebViewActivity with the session cookie handed to the web view. The sync button pushes the
 * queue, a badge counts pending operations, and logout asks for confirmation first.
 */
package ar.com.garbemex.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.data.entities.NotaItem
import ar.com.garbemex.app.ui.DirectorioListActivity
import ar.com.garbemex.app.ui.NormativaListActivity
import ar.com.garbemex.app.ui.NotasListActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DashboardActivityTest : AppTest() {

    private fun dashboard(user: String = "admin", pass: String = "admin123"): DashboardActivity {
        // The dashboard is started directly rather than from the intent signIn returns; it shows
        // the session that the sign-in stored.
        signIn(user, pass)
        return start()
    }

    private fun cards(d: DashboardActivity) =
        rows(d.findViewById(R.id.toolsRecycler)).associateBy { text(it.findViewById<TextView>(R.id.toolName)) }

    private fun open(d: DashboardActivity, card: String): Intent? {
        click(cards(d).getValue(card))
        // Null when the click started nothing, as happens with a portal tool while offline.
        return shadowOf(d).nextStartedActivity
    }

    @Test fun showsUserVersionAndOpensDataScreens() {
        val d = dashboard()
        assertEquals("admin", text(d.findViewById<View>(R.id.userEmail)))
        assertEquals("v1.0.0", text(d.findViewById<View>(R.id.versionText)))
        assertEquals(DirectorioListActivity::class.java.name, open(d, "Directorio")?.component?.className)
        assertEquals(NormativaListActivity::class.java.name, open(d, "Historia / Normativa")?.component?.className)
        assertEquals(NotasListActivity::class.java.name, open(d, "Notas")?.component?.className)
    }

    @Test fun cardsFollowRolAndPermisos() {
        assertEquals(listOf("Directorio", "Historia / Normativa", "Notas", "Colaboradores", "Cambiar Clave"), cards(dashboard()).keys.toList())
        SessionManager(app).logout()
        // Logging out first makes signIn show the form again; operador, whose permisos are
        // directorio and historia, gets only those data cards plus Cambiar Clave.
        assertEquals(listOf("Directorio", "Historia / Normativa", "Cambiar Clave"), cards(dashboard("operador", "operador123")).keys.toList())
    }

    @Test fun adminToolsOpenInWebViewWithSession() {
        val d = dashboard()
        val intent = open(d, "Colaboradores")!!
        assertEquals("https://portal.example/admin/colaboradores.php", intent.getStringExtra("url"))
        assertEquals("Colaboradores", intent.getStringExtra("title"))
        // Opening the tool has already put the session cookie into the WebView CookieManager for
        // the portal host, before the web view is created.
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://portal.example").contains("DCADMINSESS="))
        val web = start<ToolWebViewActivity>(intent)
        assertEquals("Colaboradores", text(web.findViewById<View>(R.id.titleText)))
        assertEquals("https://portal.example/admin/colaboradores.php", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        click(web.findViewById<View>(R.id.backButton))
        assertTrue(web.isFinishing)

        // Cambiar Clave is also a portal page: offline it opens nothing and a toast explains why.
        assertEquals("https://portal.example/admin/password.php", open(d, "Cambiar Clave")?.getStringExtra("url"))
        disconnect()
        assertNull(open(d, "Cambiar Clave"))
        assertEquals("Necesitas conexion para esta herramienta", toast())
    }

    @Test fun manualSyncSendsQueueAndUpdatesBadge() {
        val d = dashboard()
        val badge = d.findViewById<TextView>(R.id.syncBadge)!!
        val repo = DCRepository(app)
        disconnect()
        runBlocking { repo.saveNotaItem(NotaItem("nota_a", titulo = "A")) }
        d.updateSyncBadge()
        // Checked with waitFor because the badge may update after updateSyncBadge returns; one
        // pending operation uses the singular.
        waitFor { text(badge) == "1 pendiente" && badge.visibility == View.VISIBLE }
        runBlocking { repo.saveNotaItem(NotaItem("nota_b", titulo = "B")); repo.deleteNotaItem("nota_1") }
        d.updateSyncBadge()
        // A second save and a delete make 3 pending, shown in the plural.
        waitFor { text(badge) == "3 pendientes" }
        click(d.findViewById<View>(R.id.syncFab))
        // Read without waiting, so the offline check happens on the click itself.
        assertEquals("Sin conexion", toast())

        connect()
        click(d.findViewById<View>(R.id.syncFab))
        waitFor("the sync") { toast() == "Sincronizado correctamente" }
        waitFor { badge.visibility == View.GONE }
        // The backend held nota_1 and nota_2: nota_1 was deleted, and nota_a and nota_b were
        // added.
        assertEquals(setOf("nota_2", "nota_a", "nota_b"), backend.notas.rows.keys)
    }

    @Test fun logoutAfterConfirmation() {
        val d = dashboard()
        click(d.findViewById<View>(R.id.logoutButton))
        confirm()
        // Confirming opens LoginActivity, clears the session and finishes the dashboard.
        assertEquals(LoginActivity::class.java.name, nextStarted(d).component?.className)
        assertFalse(SessionManager(app).isLoggedIn())
        assertTrue(d.isFinishing)
    }
}
