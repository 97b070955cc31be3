/*
 * Keeps three local tables (directorio, normativa, notas) in step with a remote backend. A pull
 * downloads a JSON file per table and replaces that table's rows. A local save or delete writes
 * the database first, then tries to post the change to the admin API, and queues a pending
 * operation if that does not succeed. pushPending later replays the queue, marking each row sent
 * or bumping its retry count. Every post first fetches a CSRF token using the stored session
 * cookie and sends both as headers.
 */
package ar.com.garbemex.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import ar.com.garbemex.app.SessionManager
import ar.com.garbemex.app.data.dao.DirectorioDao
import ar.com.garbemex.app.data.dao.NormativaDao
import ar.com.garbemex.app.data.dao.NotasDao
import ar.com.garbemex.app.data.dao.PendingOperationDao
import ar.com.garbemex.app.data.entities.DirectorioEntry
import ar.com.garbemex.app.data.entities.NormativaItem
import ar.com.garbemex.app.data.entities.NotaItem
import ar.com.garbemex.app.data.entities.PendingOperation
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Builds its database, session and HTTP helpers from the given Context, so every instance shares
 * the same DCDatabase instance obtained through getInstance.
 */
class DCRepository(private val context: Context) {

    companion object {
        private const val TAG = "DCRepository"
        private const val BASE_URL = "https://app-backend.example"
    }

    private val db = DCDatabase.getInstance(context)
    private val dirDao = db.directorioDao()
    private val normDao = db.normativaDao()
    private val notasDao = db.notasDao()
    private val pendingDao = db.pendingOperationDao()
    private val session = SessionManager(context)
    /**
     * Serializes entities into the payload JSON that is both posted and stored in queued
     * operations, so its keys follow the entity field names.
     */
    private val gson = Gson()
    /**
     * Redirects are not followed, so a 3xx response comes back as is: fetchUrl refuses it like any
     * status outside 2xx, the other calls parse its body like any other.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .build()

    // ── Conectividad ──

    fun hayConexion(): Boolean {
        // Returns false when there is no active network or it reports no capabilities. True only
        // means the network declares internet capability, so a later request can still throw, and
        // the callers then queue the change.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ── PULL: Descargar datos del servidor ──

    suspend fun pullAll(): Boolean = withContext(Dispatchers.IO) {
        // Each table is pulled in its own try, so one failure does not stop the others. If
        // directorio fails but the other two succeed, the result is false, yet normativa and notas
        // are still replaced.
        var ok = true
        try {
            pullDirectorio()
        } catch (e: Exception) {
            Log.e(TAG, "Pull directorio failed", e)
            ok = false
        }
        try {
            pullNormativa()
        } catch (e: Exception) {
            Log.e(TAG, "Pull normativa failed", e)
            ok = false
        }
        try {
            pullNotas()
        } catch (e: Exception) {
            Log.e(TAG, "Pull notas failed", e)
            ok = false
        }
        ok
    }

    private suspend fun pullDirectorio() {
        val body = fetchUrl("$BASE_URL/data/directorio.json")
        // asJsonObject throws if the body is not a JSON object; pullAll catches that and the table
        // keeps its old rows.
        val json = JsonParser.parseString(body).asJsonObject
        // Elements without an id are dropped, and a missing "entries" array gives an empty list.
        // That empty list then still wipes the table below.
        val entries = json.getAsJsonArray("entries")?.mapNotNull { el ->
            val o = el.asJsonObject
            val id = o.get("id")?.asString ?: return@mapNotNull null
            DirectorioEntry(
                id = id,
                provincia = o.get("provincia")?.asString ?: "",
                municipio = o.get("municipio")?.asString ?: "",
                localidad = o.get("localidad")?.asString ?: "",
                denominacion = o.get("denominacion")?.asString ?: "Defensa Civil",
                domicilio = o.get("domicilio")?.asString ?: "",
                telefono = o.get("telefono")?.asString ?: "",
                email = o.get("email")?.asString ?: "",
                website = o.get("website")?.asString ?: "",
                instagram = o.get("instagram")?.asString ?: "",
                facebook = o.get("facebook")?.asString ?: "",
                comentario = o.get("comentario")?.asString ?: ""
            )
        } ?: emptyList()

        // Parsing finishes before this delete, so a malformed element aborts the pull with the
        // existing rows intact.
        dirDao.deleteAll()
        dirDao.insertAll(entries)
        Log.d(TAG, "Pulled ${entries.size} directorio entries")
    }

    private suspend fun pullNormativa() {
        val body = fetchUrl("$BASE_URL/normativa/normativa.json")
        val json = JsonParser.parseString(body).asJsonObject
        // tags and links are stored as their raw JSON text, with "[]" when absent, and provincia
        // defaults to "NACIONAL".
        val items = json.getAsJsonArray("items")?.mapNotNull { el ->
            val o = el.asJsonObject
            val id = o.get("id")?.asString ?: return@mapNotNull null
            NormativaItem(
                id = id,
                fecha = o.get("fecha")?.asString ?: "",
                fecha_label = o.get("fecha_label")?.asString ?: "",
                provincia = o.get("provincia")?.asString ?: "NACIONAL",
                tipo = o.get("tipo")?.asString ?: "",
                origen = o.get("origen")?.asString ?: "",
                titulo = o.get("titulo")?.asString ?: "",
                descripcion = o.get("descripcion")?.asString ?: "",
                tags = o.get("tags")?.toString() ?: "[]",
                links = o.get("links")?.toString() ?: "[]"
            )
        } ?: emptyList()

        normDao.deleteAll()
        normDao.insertAll(items)
        Log.d(TAG, "Pulled ${items.size} normativa items")
    }

    private suspend fun pullNotas() {
        val body = fetchUrl("$BASE_URL/data/notas.json")
        val json = JsonParser.parseString(body).asJsonObject
        // The server array is named "notes", not "notas".
        val items = json.getAsJsonArray("notes")?.mapNotNull { el ->
            val o = el.asJsonObject
            val id = o.get("id")?.asString ?: return@mapNotNull null
            NotaItem(
                id = id,
                fecha = o.get("fecha")?.asString ?: "",
                provincia = o.get("provincia")?.asString ?: "",
                categoria = o.get("categoria")?.asString ?: "",
                titulo = o.get("titulo")?.asString ?: "",
                texto = o.get("texto")?.asString ?: "",
                imagen = o.get("imagen")?.asString ?: "",
                links = o.get("links")?.toString() ?: "[]"
            )
        } ?: emptyList()

        notasDao.deleteAll()
        notasDao.insertAll(items)
        Log.d(TAG, "Pulled ${items.size} notas items")
    }

    // ── PUSH: Subir datos pendientes al servidor ──

    data class SyncResult(val sent: Int, val failed: Int)

    suspend fun pushPending(): SyncResult = withContext(Dispatchers.IO) {
        /**
         * An empty queue returns (0, 0) at once, without fetching a token.
         */
        val rows = pendingDao.getPending()
        if (rows.isEmpty()) return@withContext SyncResult(0, 0)

        var sent = 0
        var failed = 0

        for (op in rows) {
            try {
                // An unknown tableName is treated like a rejected push: its retry count goes up
                // and it counts as failed. For three rows where one succeeds, one returns false
                // and one throws, the result is SyncResult(1, 2).
                val ok = when (op.tableName) {
                    "directorio" -> pushDirectorioOp(op)
                    "normativa" -> pushNormativaOp(op)
                    "notas" -> pushNotasOp(op)
                    else -> false
                }
                if (ok) {
                    pendingDao.markSent(op.id)
                    sent++
                } else {
                    pendingDao.incrementRetry(op.id)
                    failed++
                }
            } catch (e: Exception) {
                Log.e(TAG, "Push op ${op.id} failed", e)
                pendingDao.incrementRetry(op.id)
                failed++
            }
        }

        /**
         * Runs once after the loop, so rows marked sent during this pass are handed to the DAO
         * cleanup together.
         */
        pendingDao.cleanupSent()
        SyncResult(sent, failed)
    }

    private suspend fun pushDirectorioOp(op: PendingOperation): Boolean {
        // Without a token no request is made and the op counts as a failure for this pass.
        val csrf = fetchCsrf() ?: return false
        val cookie = session.getSessionCookie()

        // Any action other than "delete" is sent as a save; queued saves store "save".
        val action = if (op.action == "delete") "delete_entry" else "save_entry"
        val body = if (op.action == "delete") {
            JSONObject().put("action", action).put("id", op.entryId).toString()
        } else {
            // The stored payload is the Gson JSON of the entity; the action key is added to it
            // before posting. Delete ops store an empty payload, which is never parsed because
            // deletes only need entryId.
            val payload = JSONObject(op.payload)
            payload.put("action", action)
            payload.toString()
        }

        return postApi("$BASE_URL/admin/directorio_api.php", body, cookie, csrf)
    }

    private suspend fun pushNormativaOp(op: PendingOperation): Boolean {
        val csrf = fetchCsrf() ?: return false
        val cookie = session.getSessionCookie()

        // Same flow as directorio, with this API's "_item" action names.
        val action = if (op.action == "delete") "delete_item" else "save_item"
        val body = if (op.action == "delete") {
            JSONObject().put("action", action).put("id", op.entryId).toString()
        } else {
            val payload = JSONObject(op.payload)
            payload.put("action", action)
            payload.toString()
        }

        return postApi("$BASE_URL/admin/normativa_api.php", body, cookie, csrf)
    }

    private suspend fun pushNotasOp(op: PendingOperation): Boolean {
        val csrf = fetchCsrf() ?: return false
        val cookie = session.getSessionCookie()

        // The notas API takes plain "delete" and "save", unlike the suffixed names used for the
        // other two tables.
        val action = if (op.action == "delete") "delete" else "save"
        val body = if (op.action == "delete") {
            JSONObject().put("action", action).put("id", op.entryId).toString()
        } else {
            val payload = JSONObject(op.payload)
            payload.put("action", action)
            payload.toString()
        }

        return postApi("$BASE_URL/admin/api/notas_api.php", body, cookie, csrf)
    }

    // ── CRUD local + encolar operación ──

    // ── DIRECTORIO ──

    suspend fun saveDirectorioEntry(entry: DirectorioEntry): Boolean {
        // The local row is written first, so it stays in place whatever the server outcome.
        dirDao.insert(entry)
        val payload = gson.toJson(entry)

        // Returns true only when the server answers with ok. Offline, no token, a rejected post or
        // an exception all fall through to the queue and return false.
        if (hayConexion()) {
            try {
                val csrf = fetchCsrf()
                if (csrf != null) {
                    // Re-parses the Gson output so the action key can be added to the same object.
                    val body = JSONObject(payload).put("action", "save_entry").toString()
                    val ok = postApi("$BASE_URL/admin/directorio_api.php", body, session.getSessionCookie(), csrf)
                    if (ok) return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Online save failed, queueing", e)
            }
        }

        pendingDao.insert(PendingOperation(tableName = "directorio", action = "save", entryId = entry.id, payload = payload))
        return false
    }

    suspend fun deleteDirectorioEntry(id: String): Boolean {
        // The row is removed locally even if the server delete later has to be queued.
        dirDao.deleteById(id)

        if (hayConexion()) {
            try {
                val csrf = fetchCsrf()
                if (csrf != null) {
                    val body = JSONObject().put("action", "delete_entry").put("id", id).toString()
                    val ok = postApi("$BASE_URL/admin/directorio_api.php", body, session.getSessionCookie(), csrf)
                    if (ok) return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Online delete failed, queueing", e)
            }
        }

        // The payload is empty because the delete body is rebuilt from entryId when the queue is
        // replayed.
        pendingDao.insert(PendingOperation(tableName = "directorio", action = "delete", entryId = id, payload = ""))
        return false
    }

    // ── NORMATIVA ──

    suspend fun saveNormativaItem(item: NormativaItem): Boolean {
        // Same save-then-post-or-queue flow as saveDirectorioEntry, against the normativa
        // endpoint.
        normDao.insert(item)
        val payload = gson.toJson(item)

        if (hayConexion()) {
            try {
                val csrf = fetchCsrf()
                if (csrf != null) {
                    val body = JSONObject(payload).put("action", "save_item").toString()
                    val ok = postApi("$BASE_URL/admin/normativa_api.php", body, session.getSessionCookie(), csrf)
                    if (ok) return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Online save failed, queueing", e)
            }
        }

        pendingDao.insert(PendingOperation(tableName = "normativa", action = "save", entryId = item.id, payload = payload))
        return false
    }

    suspend fun deleteNormativaItem(id: String): Boolean {
        // Same delete flow as deleteDirectorioEntry, using the "delete_item" action.
        normDao.deleteById(id)

        if (hayConexion()) {
            try {
                val csrf = fetchCsrf()
                if (csrf != null) {
                    val body = JSONObject().put("action", "delete_item").put("id", id).toString()
                    val ok = postApi("$BASE_URL/admin/normativa_api.php", body, session.getSessionCookie(), csrf)
                    if (ok) return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Online delete failed, queueing", e)
            }
        }

        pendingDao.insert(PendingOperation(tableName = "normativa", action = "delete", entryId = id, payload = ""))
        return false
    }

    // ── NOTAS ──

    suspend fun saveNotaItem(item: NotaItem): Boolean {
        // Same save flow, with the notas endpoint and its plain "save" action.
        notasDao.insert(item)
        val payload = gson.toJson(item)

        if (hayConexion()) {
            try {
                val csrf = fetchCsrf()
                if (csrf != null) {
                    val body = JSONObject(payload).put("action", "save").toString()
                    val ok = postApi("$BASE_URL/admin/api/notas_api.php", body, session.getSessionCookie(), csrf)
                    if (ok) return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Online save failed, queueing", e)
            }
        }

        pendingDao.insert(PendingOperation(tableName = "notas", action = "save", entryId = item.id, payload = payload))
        return false
    }

    suspend fun deleteNotaItem(id: String): Boolean {
        // Same delete flow, with the notas endpoint and its plain "delete" action.
        notasDao.deleteById(id)

        if (hayConexion()) {
            try {
                val csrf = fetchCsrf()
                if (csrf != null) {
                    val body = JSONObject().put("action", "delete").put("id", id).toString()
                    val ok = postApi("$BASE_URL/admin/api/notas_api.php", body, session.getSessionCookie(), csrf)
                    if (ok) return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Online delete failed, queueing", e)
            }
        }

        pendingDao.insert(PendingOperation(tableName = "notas", action = "delete", entryId = id, payload = ""))
        return false
    }

    /**
     * Delegates to the DAO; it is not wrapped in a dispatcher switch here.
     */
    suspend fun countPending(): Int = pendingDao.countPending()

    // ── Helpers ──

    fun generateId(prefix: String): String {
        // Locale.US keeps the digits ASCII. With prefix "dir" the result has the form
        // dir_yyyyMMddHHmmss_xxxxxxxx, 27 characters. The last eight are the first hex group of a
        // random UUID, so two ids made in the same second still differ.
        val ts = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val hex = UUID.randomUUID().toString().take(8)
        return "${prefix}_${ts}_${hex}"
    }

    private fun fetchUrl(url: String): String {
        // Sends no cookie, unlike the admin calls, because the data files are fetched without a
        // session.
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        // An error status throws, so a pull leaves the local rows as they were.
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
        // A success status with no body also throws, so that pull is reported as failed.
        return response.body?.string() ?: throw IOException("Empty body from $url")
    }

    private fun fetchCsrf(): String? {
        return try {
            // Any exception, including an unreadable or non-JSON body, is logged and turned into
            // null, which callers treat as no token.
            val cookie = session.getSessionCookie()
            val request = Request.Builder()
                .url("$BASE_URL/admin/api/csrf.php")
                .header("Cookie", cookie)
                .build()
            // The status code is not checked here; only the body decides whether a token is found.
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return null
            // With the fallback set to null, a missing "csrf" key yields null rather than an empty
            // string.
            JSONObject(body).optString("csrf", null)
        } catch (e: Exception) {
            Log.e(TAG, "fetchCsrf failed", e)
            null
        }
    }

    private fun postApi(url: String, jsonBody: String, cookie: String, csrf: String): Boolean {
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .header("Cookie", cookie)
            .header("X-CSRF-Token", csrf)
            .post(requestBody)
            .build()

        // Exceptions from execute are not caught here; the push and save callers catch them and
        // count or queue the operation.
        val response = client.newCall(request).execute()
        // The HTTP status is ignored, and success is decided only by the body. A 3xx or error page
        // that is not JSON makes the parse below fail, and the result is false.
        val respBody = response.body?.string() ?: ""
        val json = try {
            JSONObject(respBody)
        } catch (e: Exception) {
            return false
        }
        // A missing or false "ok" key means the change was not accepted, and callers then queue it
        // or bump its retry count.
        return json.optBoolean("ok", false)
    }
}
