/*
 * Keeps login state in a private preferences file and copies the session cookie into the WebView
 * CookieManager. Getters fall back to empty values, so callers never see null, and setters write
 * with apply(). syncCookiesToWebView has an effect only after setSessionCookie has stored a
 * cookie. logout clears the session keys and every WebView cookie but keeps the biometric pair.
 */
package ar.com.garbemex.app

import android.content.Context
import android.webkit.CookieManager

/**
 * Sesion del usuario en SharedPreferences. La sesion esta activa mientras haya una cookie
 * guardada; las credenciales para huella y modo offline sobreviven al logout.
 */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences("dc_session", Context.MODE_PRIVATE)

    /**
     * Only the cookie decides: a stored username or role with no cookie still counts as logged
     * out.
     */
    fun isLoggedIn(): Boolean = getSessionCookie().isNotEmpty()

    fun getUsername(): String = prefs.getString("username", "") ?: ""
    fun setUsername(username: String) = prefs.edit().putString("username", username).apply()

    fun getSessionCookie(): String = prefs.getString("cookie", "") ?: ""
    fun setSessionCookie(cookie: String) = prefs.edit().putString("cookie", cookie).apply()

    /** Copia la cookie de sesion al CookieManager para que las WebViews del portal la envien. */
    fun syncCookiesToWebView() {
        val cookie = getSessionCookie()
        if (cookie.isEmpty()) return
        CookieManager.getInstance().apply {
            setCookie(PORTAL_URL, cookie)
            // flush() writes the cookie store to disk now instead of waiting for the manager's own
            // schedule.
            flush()
        }
    }

    fun getAllowedTools(): Set<String> = prefs.getStringSet("tools", emptySet()) ?: emptySet()
    fun setAllowedTools(tools: Set<String>) = prefs.edit().putStringSet("tools", tools).apply()

    fun getRol(): String = prefs.getString("rol", "") ?: ""
    fun setRol(rol: String) = prefs.edit().putString("rol", rol).apply()

    fun logout() {
        prefs.edit().remove("cookie").remove("username").remove("tools").remove("rol").apply()
        CookieManager.getInstance().removeAllCookies(null)
    }

    fun saveBiometricCredentials(username: String, password: String) =
        prefs.edit().putString("bio_user", username).putString("bio_pass", password).apply()

    fun getBiometricCredentials(): Pair<String, String>? {
        // If either key is missing the result is null, so hasBiometricCredentials is true only
        // when both are stored.
        val user = prefs.getString("bio_user", null) ?: return null
        val pass = prefs.getString("bio_pass", null) ?: return null
        return Pair(user, pass)
    }

    fun hasBiometricCredentials(): Boolean = getBiometricCredentials() != null

    companion object {
        private const val PORTAL_URL = "https://portal.example"
    }
}
