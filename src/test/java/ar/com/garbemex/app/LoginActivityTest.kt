/*
 * Checks LoginActivity's paths. An online sign-in stores the username, rol and permisos and pulls
 * data, while blank or wrong credentials show errors. Offline, only the credentials saved by an
 * earlier online sign-in work, and only while local data exists; the fingerprint prompt reuses
 * those credentials. With a live session the screen skips the form and opens the dashboard, or
 * ToolWebViewActivity for an https portal link.
 */
package ar.com.garbemex.app

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.view.View
import ar.com.garbemex.app.data.DCDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class LoginActivityTest : AppTest() {

    private fun biometricsAvailable() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test fun onlineSignInOpensDashboardWithPermisosAndData() {
        val next = signIn("operador", "operador123")
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        val session = SessionManager(app)
        assertEquals("operador", session.getUsername())
        assertEquals(setOf("directorio", "historia"), session.getAllowedTools())
        assertEquals("operador", session.getRol())
        // The sign-in also pulled data, leaving 3 directorio rows locally.
        assertEquals(3, runBlocking { DCDatabase.getInstance(app).directorioDao().count() })
    }

    @Test fun blankFieldAndWrongPasswordShowErrors() {
        val login = start<LoginActivity>()
        login.binding.usernameInput.setText("admin")
        click(login.binding.loginButton)
        // Checked without waiting: the blank password is caught before any request, while the
        // wrong password below is only known after the backend answers.
        assertEquals("Completa usuario y contrasena", text(login.binding.errorText))
        login.binding.passwordInput.setText("mala")
        click(login.binding.loginButton)
        waitFor { text(login.binding.errorText) == "Usuario o contrasena incorrectos" }
        assertEquals(View.VISIBLE, login.binding.errorText.visibility)
        assertFalse(SessionManager(app).isLoggedIn())
    }

    @Test fun offlineSignInNeedsStoredCredentialsAndLocalData() {
        biometricsAvailable()
        signIn()
        // Logging out and then tearing down the backend rule makes each later sign-in here run
        // offline.
        SessionManager(app).logout()
        backend.after()

        val wrong = start<LoginActivity>()
        wrong.binding.usernameInput.setText("admin"); wrong.binding.passwordInput.setText("otra")
        click(wrong.binding.loginButton)
        // Offline, a password other than the stored one gets the message for a first sign-in.
        waitFor { text(wrong.binding.errorText) == "Sin conexion. Necesitas conexion para el primer ingreso." }

        // The stored password signs in offline.
        assertEquals(DashboardActivity::class.java.name, signIn().component?.className)

        // With no local directorio rows, even the stored credentials are refused offline.
        runBlocking { DCDatabase.getInstance(app).directorioDao().deleteAll() }
        val empty = start<LoginActivity>()
        empty.binding.usernameInput.setText("admin"); empty.binding.passwordInput.setText("admin123")
        click(empty.binding.loginButton)
        waitFor { text(empty.binding.errorText) == "Sin conexion y sin datos locales" }
    }

    @Test fun fingerprintSignsInWithStoredCredentials() {
        biometricsAvailable()
        signIn()
        SessionManager(app).logout()

        val login = start<LoginActivity>()
        // After an earlier sign-in and with biometrics available, the button shows and the prompt
        // opens by itself.
        assertEquals(View.VISIBLE, login.binding.biometricButton.visibility)
        waitFor("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertEquals(DashboardActivity::class.java.name, nextStarted(login).component?.className)
        assertEquals("admin", SessionManager(app).getUsername())
    }

    @Test fun liveSessionAndPortalLinks() {
        // A portal link passed in the login intent opens in the web view after signing in,
        // subdomains included, and the session cookie is set for the portal.
        val web = signIn(intent = link("https://sub.portal.example/admin/colaboradores.php"))
        assertEquals(ToolWebViewActivity::class.java.name, web.component?.className)
        assertEquals("https://sub.portal.example/admin/colaboradores.php", web.getStringExtra("url"))
        assertNotNull(android.webkit.CookieManager.getInstance().getCookie("https://portal.example"))

        // A live session skips the form; only portal https links open in the web view.
        val cases = mapOf(null to DashboardActivity::class.java, "https://portal.example/admin/password.php" to ToolWebViewActivity::class.java,
            "http://portal.example/admin/password.php" to DashboardActivity::class.java,
            "https://otro.example/portal.example" to DashboardActivity::class.java)
        for ((url, screen) in cases) {
            // The session from the first sign-in is still live, so each start goes straight to the
            // next screen; the url serves as the assertion message.
            val login = start<LoginActivity>(url?.let(::link))
            assertEquals(url, screen.name, nextStarted(login).component?.className)
        }
    }
}
