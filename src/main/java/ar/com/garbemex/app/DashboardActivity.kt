/*
 * Home screen shown after login: it fills in the user name, builds the tool list filtered by the
 * session's role and allowed tools, and sends a tap either to a native list activity or, for web
 * tools, to a WebView after a connectivity check and a cookie sync. A badge shows how many records
 * the repository holds as pending. The badge is refreshed on each resume and after a manual sync,
 * which pushes pending records and then pulls all data off the main thread.
 */
package ar.com.garbemex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.databinding.ActivityDashboardBinding
import ar.com.garbemex.app.ui.DirectorioListActivity
import ar.com.garbemex.app.ui.NormativaListActivity
import ar.com.garbemex.app.ui.NotasListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardActivity : AppCompatActivity() {

    private lateinit var b: ActivityDashboardBinding
    private lateinit var session: SessionManager
    lateinit var repo: DCRepository

    /**
     * Native entries are opened by id in the click handler below, while entries with isNative =
     * false carry the URL that ToolWebViewActivity loads; the id strings must match the cases in
     * the filter and the handler.
     */
    private val tools = listOf(
        // Herramientas nativas
        Tool("directorio", "Directorio",              "Directorio de organismos de Defensa Civil del pais", R.drawable.ic_directorio),
        Tool("historia",   "Historia / Normativa",    "Legislacion, decretos y normativas de proteccion civil", R.drawable.ic_historia),
        Tool("notas",      "Notas",                   "Notas y noticias de Defensa Civil",                 R.drawable.ic_notas),
        // Administracion (WebView con sesion)
        Tool("colaboradores", "Colaboradores",         "Administrar colaboradores del sitio",               R.drawable.ic_colaboradores, isNative = false, "https://portal.example/admin/colaboradores.php"),
        Tool("password",      "Cambiar Clave",         "Cambiar tu contrasena de acceso",                   R.drawable.ic_password,      isNative = false, "https://portal.example/admin/password.php")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b       = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(b.root)
        session = SessionManager(this)
        repo    = DCRepository(this)

        b.userEmail.text   = session.getUsername()
        b.versionText.text = "v1.0.0"

        b.logoutButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.logout))
                .setMessage("Cerrar sesion?")
                .setPositiveButton("Si") { _, _ ->
                    session.logout()
                    // The session is cleared before the login screen opens, and finish removes
                    // this dashboard so it is not left beneath the login screen.
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                .setNegativeButton("No", null)
                .show()
        }

        val allowed   = session.getAllowedTools()
        val isAdmin   = session.getRol() == "admin"
        // Rules in order: colaboradores shows only for rol "admin", password always shows, and any
        // other tool shows when the allowed list is empty or contains its id; e.g. allowed
        // ["notas"] with rol "user" yields Notas and Cambiar Clave.
        val visibleTools = tools.filter {
            when {
                it.id == "colaboradores" -> isAdmin
                it.id == "password"      -> true
                allowed.isEmpty()        -> true
                else                     -> it.id in allowed
            }
        }

        b.toolsRecycler.layoutManager = LinearLayoutManager(this)
        b.toolsRecycler.adapter = ToolAdapter(visibleTools) { tool ->
            if (tool.isNative) {
                // Abrir Activity nativa
                when (tool.id) {
                    "directorio" -> startActivity(Intent(this, DirectorioListActivity::class.java))
                    "historia"   -> startActivity(Intent(this, NormativaListActivity::class.java))
                    "notas"      -> startActivity(Intent(this, NotasListActivity::class.java))
                }
            } else {
                // Herramienta de admin: verificar conexion antes de abrir WebView
                if (!repo.hayConexion()) {
                    Toast.makeText(this, "Necesitas conexion para esta herramienta", Toast.LENGTH_SHORT).show()
                    // Leaves only this click lambda, so no activity is started and the dashboard
                    // stays as it is.
                    return@ToolAdapter
                }
                // Runs before the WebView activity is started, so the cookie sync has already
                // happened by the time that screen loads its URL.
                session.syncCookiesToWebView()
                startActivity(Intent(this, ToolWebViewActivity::class.java).apply {
                    putExtra("url",   tool.url)
                    putExtra("title", tool.name)
                })
            }
        }

        // Boton de sync manual
        b.syncFab.setOnClickListener { doManualSync() }

        UpdateManager.checkForUpdate(this)
    }

    override fun onResume() {
        super.onResume()
        updateSyncBadge()
    }

    fun updateSyncBadge() {
        // The count is read on the IO dispatcher and the badge is set back on Main; a count of 1
        // shows "1 pendiente", 3 shows "3 pendientes", and 0 hides the badge.
        CoroutineScope(Dispatchers.Main).launch {
            val pending = withContext(Dispatchers.IO) { repo.countPending() }
            if (pending > 0) {
                b.syncBadge.visibility = View.VISIBLE
                b.syncBadge.text       = "$pending pendiente${if (pending > 1) "s" else ""}"
            } else {
                b.syncBadge.visibility = View.GONE
            }
        }
    }

    private fun doManualSync() {
        if (!repo.hayConexion()) {
            Toast.makeText(this, "Sin conexion", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button blocks a second overlapping sync until the Main block below enables
        // it again.
        b.syncFab.isEnabled = false
        Toast.makeText(this, "Sincronizando...", Toast.LENGTH_SHORT).show()

        CoroutineScope(Dispatchers.IO).launch {
            // Pending local records are pushed first, then all data is pulled, one after the other
            // on the IO thread.
            val pushResult = repo.pushPending()
            val pullOk     = repo.pullAll()

            withContext(Dispatchers.Main) {
                b.syncFab.isEnabled = true
                // Success needs both a true pull result and zero failed pushes; with 4 sent and 1
                // failed the message reads "Sync parcial: 4 enviados, 1 fallidos".
                val msg = if (pullOk && pushResult.failed == 0)
                    "Sincronizado correctamente"
                else
                    "Sync parcial: ${pushResult.sent} enviados, ${pushResult.failed} fallidos"
                Toast.makeText(this@DashboardActivity, msg, Toast.LENGTH_SHORT).show()
                // Recounts after the sync so the badge shows whatever is still pending.
                updateSyncBadge()
            }
        }
    }
}
