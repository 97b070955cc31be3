package ar.com.garbemex.app

import android.view.View
import ar.com.garbemex.app.data.DCDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginActivityTest : AppTest() {

    @Test fun onlineSignInOpensDashboardWithPermisosAndData() {
        val next = signIn("operador", "operador123")
        assertEquals(DashboardActivity::class.java.name, next.component?.className)
        val session = SessionManager(app)
        assertEquals("operador", session.getUsername())
        assertEquals(setOf("directorio", "historia"), session.getAllowedTools())
        assertEquals("operador", session.getRol())
        assertEquals(3, runBlocking { DCDatabase.getInstance(app).directorioDao().count() })
    }

    @Test fun blankFieldAndWrongPasswordShowErrors() {
        val login = start<LoginActivity>()
        login.binding.usernameInput.setText("admin")
        click(login.binding.loginButton)
        assertEquals("Completa usuario y contrasena", text(login.binding.errorText))
        login.binding.passwordInput.setText("mala")
        click(login.binding.loginButton)
        waitFor { text(login.binding.errorText) == "Usuario o contrasena incorrectos" }
        assertEquals(View.VISIBLE, login.binding.errorText.visibility)
    }
}
