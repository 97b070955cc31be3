/*
 * Tests the Notas list and editor against the StubBackend: search, provincia filter and refresh;
 * an online add, edit and delete; and an offline add that is queued and sent later, with an empty
 * titulo refused.
 */
package ar.com.garbemex.app

import android.widget.EditText
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.ui.NotasListActivity
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NotasTest : AppTest() {

    private fun titulos() = backend.notas.rows.values.associate { it.get("titulo").asString to it }

    @Test fun listSearchesFiltersAndRefreshes() {
        runBlocking { DCRepository(app).pullAll() }
        // 2 notas are pulled: incendios matches one and MENDOZA holds one.
        checkList(start<NotasListActivity>(), 2, "incendios", "MENDOZA", 1,
            JsonParser.parseString("""{"id": "nota_9", "provincia": "SALTA", "titulo": "Simulacro"}""").asJsonObject,
            backend.notas)
    }

    @Test fun addEditAndDeleteOnline() {
        signIn()
        val add = editor(start<NotasListActivity>())
        fill(add, "titulo" to "Simulacro de evacuacion", "provincia" to "JUJUY", "categoria" to "EMERGENCIA")
        assertEquals("Guardado en servidor", save(add))
        val saved = titulos().getValue("Simulacro de evacuacion")
        assertEquals("JUJUY", saved.get("provincia").asString)
        // fecha was not filled, yet the saved nota carries a yyyy-MM-dd date.
        assertTrue(saved.get("fecha").asString.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))

        val edit = editor(start<NotasListActivity>(), "Simulacro de evacuacion")
        // A non-empty fecha shows that the editor has loaded the nota.
        waitFor("the note") { (field(edit, "fecha") as EditText).text.isNotEmpty() }
        fill(edit, "texto" to "Sabado 10 hs")
        assertEquals("Guardado en servidor", save(edit))
        assertEquals("Sabado 10 hs", titulos().getValue("Simulacro de evacuacion").get("texto").asString)

        // The same edit screen deletes the nota after saving it.
        delete(edit)
        assertFalse("Simulacro de evacuacion" in titulos())
    }

    @Test fun offlineSaveIsQueuedAndEmptyTituloRefused() {
        signIn()
        disconnect()
        val add = editor(start<NotasListActivity>())
        click(add.findViewById(R.id.saveButton))
        // Offline, the empty titulo is refused first, so only the filled save is queued and
        // pushPending sends exactly 1.
        assertEquals("El titulo es obligatorio", toast())
        fill(add, "titulo" to "Corte de ruta")
        assertEquals("Guardado local - pendiente de sync", save(add))
        connect()
        assertEquals(DCRepository.SyncResult(1, 0), runBlocking { DCRepository(app).pushPending() })
        assertTrue("Corte de ruta" in titulos())
    }
}
