/*
 * Stand-in for the app's two servers, which can't be had here:
 * - https://portal.example: admin/login.php (CSRF token and DCADMINSESS session), admin/api/me.php
 *   and the admin pages colaboradores.php and password.php;
 * - https://app-backend.example: the three data sets, admin/api/csrf.php, the three *_api.php
 *   endpoints that save and delete, and app/version.json for the update check.
 * One HTTPS server on 127.0.0.1:443 (okhttp's MockWebServer, certificate in stubs/backend.p12)
 * answers for both names; users and data come from stubs/data and live in memory while it runs.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * A JUnit rule that, in before(), starts one HTTPS mock server and routes each request by its Host
 * header to either the portal or the backend handlers, and stops the server in after(). On the
 * portal host, a GET of the login page creates a session and sets its cookie, and the page carries
 * that session's CSRF value. A login POST must send the same cookie and CSRF value before the user
 * is attached to the session. On the backend host, the three data sets are held in memory, and
 * save or delete calls need a logged-in session cookie plus an X-CSRF-Token header. Every request
 * is answered under a lock on this object, so the shared session and row maps change one request
 * at a time.
 */
class StubBackend(private val dataDir: File = File("stubs/data")) : ExternalResource() {

    /** One data set: pulled whole from pullPath, changed through apiPath with its two actions. */
    inner class DataSet(file: String, val key: String, val apiPath: String, val save: String, val delete: String) {
        val rows = LinkedHashMap<String, JsonObject>().apply {
            read(file).getAsJsonArray(key).forEach { val o = it.asJsonObject; put(o.get("id").asString, o) }
        }
    }

    private class Session(val id: String, val csrf: String, var user: JsonObject? = null)

    private val users = read("users.json").getAsJsonArray("users").map { it.asJsonObject }
    val directorio = DataSet("directorio.json", "entries", "/admin/directorio_api.php", "save_entry", "delete_entry")
    val normativa = DataSet("normativa.json", "items", "/admin/normativa_api.php", "save_item", "delete_item")
    val notas = DataSet("notas.json", "notes", "/admin/api/notas_api.php", "save", "delete")
    private val pulls = mapOf("/data/directorio.json" to directorio, "/normativa/normativa.json" to normativa,
        "/data/notas.json" to notas)
    private val sessions = HashMap<String, Session>()
    private val server = MockWebServer()

    private fun read(name: String) = JsonParser.parseString(File(dataDir, name).readText()).asJsonObject

    public override fun before() {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/backend.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@StubBackend) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    public override fun after() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val host = (request.getHeader("Host") ?: request.getHeader(":authority"))?.substringBefore(":")
        val path = request.requestUrl?.encodedPath ?: ""
        val session = request.getHeader("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("DCADMINSESS=") }?.let { sessions[it.substringAfter("=")] }
        val user = session?.user
        if (host == "portal.example") return when (path) {
            "/admin/login.php" -> if (request.method == "POST") login(request, session) else loginPage(session, null)
            "/admin/api/me.php" -> json(if (user == null) JsonObject().apply { addProperty("logged", false) } else
                JsonObject().apply {
                    addProperty("logged", true); addProperty("username", user.get("username").asString)
                    addProperty("rol", user.get("rol").asString); add("permisos", user.get("permisos"))
                })
            "/admin/colaboradores.php", "/admin/password.php" -> when {
                user == null -> MockResponse().setResponseCode(302).setHeader("Location", "/admin/login.php")
                path.contains("colaboradores") && user.get("rol").asString != "admin" -> MockResponse().setResponseCode(403)
                else -> MockResponse().setHeader("Content-Type", "text/html")
                    .setBody("<html><body><h1>${path.substringAfterLast("/").substringBefore(".")}</h1></body></html>")
            }
            else -> MockResponse().setResponseCode(404)
        }
        if (host != "app-backend.example") return MockResponse().setResponseCode(404)
        pulls[path]?.let { set -> return json(JsonObject().apply { add(set.key, JsonArray().apply { set.rows.values.forEach(::add) }) }) }
        return when {
            path == "/app/version.json" -> json(read("version.json"))
            path == "/admin/api/csrf.php" -> json(if (user == null) failure("Sin sesion") else
                JsonObject().apply { addProperty("csrf", session.csrf) })
            request.method == "POST" -> listOf(directorio, normativa, notas).firstOrNull { it.apiPath == path }
                ?.let { json(change(it, request, session)) } ?: MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun loginPage(existing: Session?, error: String?): MockResponse {
        val session = existing ?: Session(UUID.randomUUID().toString(), UUID.randomUUID().toString()).also { sessions[it.id] = it }
        return MockResponse().setHeader("Content-Type", "text/html")
            .addHeader("Set-Cookie", "DCADMINSESS=${session.id}; path=/; HttpOnly")
            .setBody("<html><body><form method=\"post\" action=\"login.php\">" + (error?.let { "<p>$it</p>" } ?: "") +
                "<input type=\"hidden\" name=\"csrf\" value=\"${session.csrf}\">" +
                "<input name=\"username\"><input name=\"password\" type=\"password\"></form></body></html>")
    }

    private fun login(request: RecordedRequest, session: Session?): MockResponse {
        val form = request.body.readUtf8().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val user = users.firstOrNull {
            it.get("username").asString == form["username"] && it.get("password").asString == form["password"]
        }
        if (session == null || form["csrf"] != session.csrf || user == null) {
            return loginPage(session, "Usuario o contrasena incorrectos")
        }
        session.user = user
        return MockResponse().setResponseCode(302).setHeader("Location", "/admin/dashboard.php")
    }

    private fun change(set: DataSet, request: RecordedRequest, session: Session?): JsonObject {
        if (session?.user == null) return failure("Sin sesion")
        if (request.getHeader("X-CSRF-Token") != session.csrf) return failure("Token CSRF invalido")
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        val id = body.get("id")?.asString ?: return failure("Falta id")
        when (body.remove("action")?.asString) {
            set.save -> {
                // Text fields that hold a JSON array (tags, links) are stored as arrays.
                for (k in listOf("tags", "links")) {
                    val v = body.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                    runCatching { JsonParser.parseString(v).asJsonArray }.onSuccess { body.add(k, it) }
                }
                set.rows[id] = body
            }
            set.delete -> set.rows.remove(id)
            else -> return failure("Accion desconocida")
        }
        return JsonObject().apply { addProperty("ok", true) }
    }

    private fun failure(error: String) = JsonObject().apply { addProperty("ok", false); addProperty("error", error) }

    private fun json(o: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
}
