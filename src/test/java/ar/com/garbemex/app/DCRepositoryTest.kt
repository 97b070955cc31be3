/*
 * Checks DCRepository's offline queue and pull against the StubBackend: writes made while
 * disconnected are stored as pending operations, pushPending sends them and removes the rows it
 * sent, and sends that fail stay queued with a higher retryCount.
 */
package ar.com.garbemex.app

import ar.com.garbemex.app.data.DCDatabase
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.data.entities.DirectorioEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DCRepositoryTest : AppTest() {

    @Test fun offlineSaveIsQueuedAndRetriedUntilSent() = runBlocking {
        signIn()
        val repo = DCRepository(app)
        val pending = DCDatabase.getInstance(app).pendingOperationDao()
        disconnect()
        // Offline, both the save and the delete return false and are queued, giving 2 pending.
        assertFalse(repo.saveDirectorioEntry(DirectorioEntry("dir_q", denominacion = "En cola")))
        assertFalse(repo.deleteDirectorioEntry("dir_1"))
        assertEquals(2, repo.countPending())

        connect()
        val session = SessionManager(app)
        val cookie = session.getSessionCookie()
        // A different session cookie makes both queued sends fail, as SyncResult(0, 2) shows, and
        // each row's retryCount goes from 0 to 1.
        session.setSessionCookie("DCADMINSESS=vencida")
        assertEquals(DCRepository.SyncResult(0, 2), repo.pushPending())
        assertEquals(listOf(1, 1), pending.getPending().map { it.retryCount })

        session.setSessionCookie(cookie)
        // With the cookie restored but the backend rule torn down early, the sends fail again:
        // retryCount becomes 2 and both rows are still pending.
        backend.after()
        assertEquals(DCRepository.SyncResult(0, 2), repo.pushPending())
        assertEquals(listOf(2, 2), pending.getPending().map { it.retryCount })
        assertEquals(2, repo.countPending())
    }

    @Test fun successfulPushRemovesTheRow() = runBlocking {
        signIn()
        val repo = DCRepository(app)
        disconnect()
        repo.saveDirectorioEntry(DirectorioEntry("dir_q", denominacion = "En cola"))
        repo.deleteDirectorioEntry("dir_1")
        connect()
        // Both sends succeed as SyncResult(2, 0), the queue empties, and the backend holds the new
        // entry and lacks the deleted one.
        assertEquals(DCRepository.SyncResult(2, 0), repo.pushPending())
        assertEquals(0, repo.countPending())
        assertTrue("dir_q" in backend.directorio.rows)
        assertFalse("dir_1" in backend.directorio.rows)
    }

    /**
     * Runs without signIn; tags arrive as a JSON array stored as text, and fecha_label is stored
     * as given.
     */
    @Test fun pullReadsEveryField() = runBlocking {
        DCRepository(app).pullAll()
        val item = DCDatabase.getInstance(app).normativaDao().getById("norm_1")!!
        assertEquals("18 de mayo de 2016", item.fecha_label)
        assertEquals("""["riesgo","sinagir"]""", item.tags)
    }
}
