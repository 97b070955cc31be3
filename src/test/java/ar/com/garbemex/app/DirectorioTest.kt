/*
 * Exercises the Directorio list and editor against the StubBackend through AppTest's helpers. It
 * covers the list's search, provincia filter and refresh, and an online add, edit and delete. It
 * also covers an offline add that waits in the queue until pushPending, and the required
 * denominacion.
 */
package ar.com.garbemex.app

import android.view.View
import android.widget.EditText
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.ui.DirectorioListActivity
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectorioTest : AppTest() {

    /**
     * Maps denominacion to id; the backend assigns ids, so tests find new entries by name, and a
     * duplicated name keeps the last entry.
     */
    private fun entries() = backend.directorio.rows.values.associate { it.get("denominacion").asString to it.get("id").asString }

    @Test fun listSearchesFiltersAndRefreshes() {
        // The list reads the local database, which this pull fills with the backend's 3 entries:
        // one matches godoy and 2 are in CORDOBA.
        runBlocking { DCRepository(app).pullAll() }
        checkList(start<DirectorioListActivity>(), 3, "godoy", "CORDOBA", 2,
            JsonParser.parseString("""{"id": "dir_9", "provincia": "SALTA", "denominacion": "Defensa Civil Salta"}""").asJsonObject,
            backend.directorio)
    }

    @Test fun addEditAndDeleteOnline() {
        signIn()
        val list = start<DirectorioListActivity>()
        val add = editor(list)
        assertEquals("Nueva Entrada", text(add.findViewById(R.id.titleText)))
        fill(add, "provincia" to "SALTA", "denominacion" to "Bomberos Salta", "telefono" to "100")
        assertEquals("Guardado en servidor", save(add))
        val id = entries().getValue("Bomberos Salta")
        assertEquals("SALTA", backend.directorio.rows.getValue(id).get("provincia").asString)
        // After a successful save the same screen becomes an edit of the saved entry.
        assertEquals("Editar Entrada", text(add.findViewById(R.id.titleText)))

        val edit = editor(start<DirectorioListActivity>(), "Bomberos Salta")
        // The editor loads the entry after it opens, so the field is awaited before editing.
        waitFor("the entry") { (field(edit, "telefono") as EditText).text.toString() == "100" }
        fill(edit, "denominacion" to "Bomberos de Salta")
        assertEquals("Guardado en servidor", save(edit))
        // Renaming keeps the id, so the save updated the entry instead of adding one.
        assertEquals(id, entries()["Bomberos de Salta"])

        val again = editor(start<DirectorioListActivity>(), "Bomberos de Salta")
        delete(again)
        assertFalse(id in backend.directorio.rows)
    }

    @Test fun offlineSaveIsQueuedAndSyncSendsIt() {
        signIn()
        disconnect()
        val add = editor(start<DirectorioListActivity>())
        fill(add, "denominacion" to "Refugio Norte")
        assertEquals("Guardado local - pendiente de sync", save(add))
        // Only queued: the backend lacks the entry until pushPending sends it as SyncResult(1, 0).
        assertFalse("Refugio Norte" in entries())
        connect()
        val result = runBlocking { DCRepository(app).pushPending() }
        assertEquals(DCRepository.SyncResult(1, 0), result)
        assertTrue("Refugio Norte" in entries())
    }

    @Test fun emptyDenominacionIsRefused() {
        // No signIn is needed: the required field is checked before anything is sent or queued,
        // and the status text stays hidden.
        val add = editor(start<DirectorioListActivity>())
        click(add.findViewById(R.id.saveButton))
        assertEquals("La denominacion es obligatoria", toast())
        assertEquals(View.GONE, add.findViewById<View>(R.id.statusText)!!.visibility)
    }
}
