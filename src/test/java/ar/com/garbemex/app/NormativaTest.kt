/*
 * Tests the Normativa list and editor against the StubBackend. It covers list search, provincia
 * filter and refresh, and saving a new item with defaults filled in, then deleting it from the
 * same screen. It also edits an existing item without losing fields the form leaves alone, and
 * checks an offline save that refuses an empty titulo and is sent later.
 */
package ar.com.garbemex.app

import android.widget.EditText
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.ui.NormativaListActivity
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NormativaTest : AppTest() {

    private fun titulos() = backend.normativa.rows.values.associate { it.get("titulo").asString to it }

    @Test fun listSearchesFiltersAndRefreshes() {
        runBlocking { DCRepository(app).pullAll() }
        // 2 items are pulled: hidrica matches one and CORDOBA holds one.
        checkList(start<NormativaListActivity>(), 2, "hidrica", "CORDOBA", 1,
            JsonParser.parseString("""{"id": "norm_9", "provincia": "SALTA", "titulo": "Ley provincial"}""").asJsonObject,
            backend.normativa)
    }

    @Test fun newItemSavedThenDeletedFromTheSameScreen() {
        signIn()
        val add = editor(start<NormativaListActivity>())
        fill(add, "titulo" to "Resolucion de alerta", "fecha_label" to "Enero 2026", "tipo" to "RESOLUCION")
        assertEquals("Guardado en servidor", save(add))
        val saved = titulos().getValue("Resolucion de alerta")
        assertEquals("Enero 2026", saved.get("fecha_label").asString)
        // provincia was not filled, and the saved item carries NACIONAL.
        assertEquals("NACIONAL", saved.get("provincia").asString)
        // A blank fecha is saved as today's date.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), saved.get("fecha").asString)
        // The screen now edits the saved item, so it can delete it right away.
        delete(add)
        assertFalse("Resolucion de alerta" in titulos())
        runBlocking { DCRepository(app).pullAll() }
        val list = start<NormativaListActivity>()
        // After pulling again the list is back to the backend's 2 items.
        waitFor { text(list.findViewById(R.id.countText)) == "2 de 2" }
    }

    @Test fun editExistingItem() {
        signIn()
        val edit = editor(start<NormativaListActivity>(), "Decreto de emergencia hidrica")
        // Fields load after the editor opens; the existing fecha_label shows once loading is done.
        waitFor("the item") { (field(edit, "fecha_label") as EditText).text.toString() == "2 de marzo de 2010" }
        fill(edit, "titulo" to "Decreto de emergencia hidrica 2010")
        assertEquals("Guardado en servidor", save(edit))
        assertEquals("norm_2", titulos().getValue("Decreto de emergencia hidrica 2010").get("id").asString)
        // The id stays norm_2, and the tags, which the fill did not touch, still reach the backend
        // as the same JSON array.
        assertEquals(JsonParser.parseString("[\"inundaciones\"]"), backend.normativa.rows.getValue("norm_2").get("tags"))
    }

    @Test fun offlineSaveIsQueuedAndEmptyTituloRefused() {
        signIn()
        disconnect()
        val add = editor(start<NormativaListActivity>())
        click(add.findViewById(R.id.saveButton))
        // The empty titulo is refused before anything is queued, even offline.
        assertEquals("El titulo es obligatorio", toast())
        fill(add, "titulo" to "Ordenanza local")
        assertEquals("Guardado local - pendiente de sync", save(add))
        val repo = DCRepository(app)
        assertEquals(1, runBlocking { repo.countPending() })
        connect()
        assertEquals(DCRepository.SyncResult(1, 0), runBlocking { repo.pushPending() })
        assertTrue("Ordenanza local" in titulos())
    }
}
