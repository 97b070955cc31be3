/*
 * Signs a user in to the portal with a typed username and password, or with credentials the
 * session stores that are released by a biometric check, then routes to the dashboard or to a
 * deep-linked portal page. onCreate routes straight away when the session already reports a login.
 * A login first GETs the login page to scrape a csrf field and the DCADMINSESS cookie, then POSTs
 * the form. On success it stores the session, fetches permissions and runs a full data pull before
 * finishLogin. If either request fails on the network, tryOfflineLogin decides whether the user
 * can continue without a connection.
 */
package ar.com.garbemex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import ar.com.garbemex.app.data.DCDatabase
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.databinding.ActivityLoginBinding
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    lateinit var binding: ActivityLoginBinding
    lateinit var session: SessionManager
    /**
     * The launching intent's data URI as a string, captured in onCreate; goToDashboard opens it
     * only if isPortalUrl accepts it, otherwise it is ignored.
     */
    private var deepLinkUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionManager(this)

        // Deep link
        deepLinkUrl = intent?.data?.toString()

        // The deep link is read before this check, so a user who is already signed in still lands
        // on the linked page; return skips wiring listeners because goToDashboard finishes this
        // activity.
        if (session.isLoggedIn()) { goToDashboard(); return }

        // The prompt opens on launch only when biometrics are usable and an earlier successful
        // online login saved credentials.
        if (canUseBiometric() && session.hasBiometricCredentials()) {
            binding.biometricButton.visibility = View.VISIBLE
            showBiometricPrompt()
        }

        binding.loginButton.setOnClickListener { doLogin() }
        binding.biometricButton.setOnClickListener { showBiometricPrompt() }
        // Returning true consumes the keyboard's Done action so it submits like the button; other
        // actions keep their default handling.
        binding.passwordInput.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
        }
    }

    fun canUseBiometric(): Boolean {
        val mgr = BiometricManager.from(this)
        // Either strong or weak biometrics is accepted; any other status, such as no hardware or
        // nothing enrolled, yields false.
        return mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun showBiometricPrompt() {
        val exec = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(this, exec, object : BiometricPrompt.AuthenticationCallback() {
            // The biometric match only unlocks the stored pair; sign-in still runs the same
            // network flow as a typed login, and nothing happens if no pair is stored.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val creds = session.getBiometricCredentials()
                if (creds != null) {
                    binding.usernameInput.setText(creds.first)
                    doLoginWithCredentials(creds.first, creds.second)
                }
            }
            // Errors, including the negative "use password" button, and failed matches are
            // ignored, leaving the form for manual entry.
            override fun onAuthenticationError(code: Int, err: CharSequence) {}
            override fun onAuthenticationFailed() {}
        })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Acceso Defensa Civil")
            .setSubtitle("Usa tu huella para ingresar")
            .setNegativeButtonText("Usar contrasena")
            .build())
    }

    private fun doLogin() {
        val u = binding.usernameInput.text.toString().trim()
        val p = binding.passwordInput.text.toString()
        // The username is trimmed but the password is sent as typed; if either is blank, the
        // method stops before locking the UI or sending any request.
        if (u.isBlank() || p.isBlank()) { showError("Completa usuario y contrasena"); return }
        hideKeyboard()
        doLoginWithCredentials(u, p)
    }

    private fun doLoginWithCredentials(username: String, password: String) {
        // Controls stay disabled across both requests; every exit path (network failure, rejected
        // credentials, finishLogin) re-enables them.
        binding.progressBar.visibility = View.VISIBLE
        binding.loginButton.isEnabled = false
        binding.biometricButton.isEnabled = false
        binding.errorText.visibility = View.GONE

        // Paso 1: obtener CSRF token desde la pagina de login
        val clientWithCookies = OkHttpClient.Builder()
            .followRedirects(false)
            .cookieJar(SimpleCookieJar())
            .build()

        // The client above has redirects turned off, so a 302 reply to the POST is seen directly
        // and can serve as the success signal.
        val getLogin = Request.Builder()
            .url("https://portal.example/admin/login.php")
            .get().build()

        clientWithCookies.newCall(getLogin).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp callbacks run off the main thread, so UI changes and the offline fallback
                // are posted back to it.
                runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    binding.loginButton.isEnabled = true
                    binding.biometricButton.isEnabled = true
                    tryOfflineLogin(username, password)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes empty HTML, which matches no csrf field.
                val html = response.body?.string() ?: ""

                // Extraer CSRF token
                val csrfMatch = Regex("""name="csrf"\s+value="([^"]+)"""").find(html)
                // If no csrf field is found, an empty token is still posted.
                val csrf = csrfMatch?.groupValues?.get(1) ?: ""

                // Extraer cookies de sesion inicial
                val cookies = response.headers("Set-Cookie")
                    .firstOrNull { it.contains("DCADMINSESS") } ?: ""
                // Keeps only the name=value part of the first DCADMINSESS Set-Cookie header, e.g.
                // "DCADMINSESS=abc; path=/" becomes "DCADMINSESS=abc"; empty when absent.
                val cookieValue = cookies.substringBefore(";")

                // Paso 2: POST login con credenciales + CSRF
                val formBody = FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .add("csrf", csrf)
                    .build()

                val postLogin = Request.Builder()
                    .url("https://portal.example/admin/login.php")
                    .header("Cookie", cookieValue)
                    .post(formBody)
                    .build()

                clientWithCookies.newCall(postLogin).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            binding.progressBar.visibility = View.GONE
                            binding.loginButton.isEnabled = true
                            binding.biometricButton.isEnabled = true
                            tryOfflineLogin(username, password)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val body = response.body?.string() ?: ""
                        // Success is a 302, or a body mentioning "dashboard" without "login"; a
                        // 200 page containing both words counts as failure.
                        val success = response.code == 302 || (body.contains("dashboard") && !body.contains("login"))
                        // A new DCADMINSESS cookie from the POST takes precedence; otherwise the
                        // value from the GET is kept.
                        val sessionCookie = response.headers("Set-Cookie")
                            .firstOrNull { it.contains("DCADMINSESS") }
                            ?.substringBefore(";") ?: cookieValue

                        if (success) {
                            session.setUsername(username)
                            session.setSessionCookie(sessionCookie)
                            session.syncCookiesToWebView()
                            // The credentials are kept for biometric reuse only when the device
                            // can authenticate biometrically; fetchUserToolsAndPull then resets
                            // the UI through finishLogin.
                            if (canUseBiometric()) session.saveBiometricCredentials(username, password)
                            fetchUserToolsAndPull(sessionCookie)
                        } else {
                            runOnUiThread {
                                binding.progressBar.visibility = View.GONE
                                binding.loginButton.isEnabled = true
                                binding.biometricButton.isEnabled = true
                                showError("Usuario o contrasena incorrectos")
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Offline access requires the typed pair to equal the stored pair exactly and at least one row
     * in the local directory table; the count runs on IO and the result is handled on Main.
     */
    fun tryOfflineLogin(username: String, password: String) {
        val creds = session.getBiometricCredentials()
        if (creds != null && creds.first == username && creds.second == password) {
            // Verificar que hay datos locales
            CoroutineScope(Dispatchers.Main).launch {
                val hasData = withContext(Dispatchers.IO) {
                    DCDatabase.getInstance(this@LoginActivity)
                        .directorioDao().count() > 0
                }
                if (hasData) {
                    goToDashboard()
                } else {
                    showError("Sin conexion y sin datos locales")
                }
            }
        } else {
            showError("Sin conexion. Necesitas conexion para el primer ingreso.")
        }
    }

    fun showError(msg: String) {
        binding.errorText.text = msg
        binding.errorText.visibility = View.VISIBLE
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    /**
     * A network failure on me.php goes straight to finishLogin; otherwise role and permissions are
     * stored when "logged" is true, then the repository pull runs on IO and finishLogin follows on
     * Main even if the pull threw.
     */
    fun fetchUserToolsAndPull(cookie: String) {
        val client = OkHttpClient()
        val req = Request.Builder()
            .url("https://portal.example/admin/api/me.php")
            .header("Cookie", cookie)
            .build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { finishLogin() }
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A body that is not JSON throws and is caught below, which skips the role and
                    // permissions but still continues to the data pull.
                    val json = JSONObject(response.body?.string() ?: "")
                    if (json.optBoolean("logged", false)) {
                        val permisos = json.optJSONObject("permisos")
                        if (permisos != null) {
                            val tools = mutableSetOf<String>()
                            // Only keys whose value reads as true become tools, e.g.
                            // {"mapa":true,"stock":false} stores {"mapa"}.
                            for (key in permisos.keys()) {
                                if (permisos.optBoolean(key, false)) tools.add(key)
                            }
                            session.setAllowedTools(tools)
                        }
                        // A missing "rol" is stored as an empty string.
                        session.setRol(json.optString("rol", ""))
                    }
                } catch (e: Exception) {}

                CoroutineScope(Dispatchers.IO).launch {
                    try { DCRepository(this@LoginActivity).pullAll() } catch (e: Exception) {}
                    withContext(Dispatchers.Main) { finishLogin() }
                }
            }
        })
    }

    /**
     * Both callers post this to the main thread, as the UI changes here need.
     */
    fun finishLogin() {
        binding.progressBar.visibility = View.GONE
        binding.loginButton.isEnabled = true
        binding.biometricButton.isEnabled = true
        goToDashboard()
    }

    /**
     * Both branches finish this activity, so back does not return to the login screen; cookies are
     * synced before the web view opens the deep link.
     */
    private fun goToDashboard() {
        val deep = deepLinkUrl
        if (deep != null && isPortalUrl(deep)) {
            session.syncCookiesToWebView()
            startActivity(Intent(this, ToolWebViewActivity::class.java).apply {
                putExtra("url", deep)
                putExtra("title", "Defensa Civil")
            })
            finish()
        } else {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        }
    }

    private fun isPortalUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        return host == "portal.example" || host.endsWith(".portal.example")
    }

    // Simple CookieJar para mantener la sesion durante el flujo login
    class SimpleCookieJar : CookieJar {
        /**
         * Cookies build up for the life of the jar, and all of them are returned for any URL; each
         * login attempt creates a new jar.
         */
        private val store = mutableListOf<Cookie>()
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { store.addAll(cookies) }
        override fun loadForRequest(url: HttpUrl): List<Cookie> = store
    }
}
