/*
 * Runs DCSyncWorker through WorkManager against the StubBackend and checks the state it ends in. A
 * periodic sync is already scheduled when the app starts, a run pushes the pending queue and then
 * pulls, and any failure leaves the work ENQUEUED for a retry rather than failed.
 */
package ar.com.garbemex.app

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ar.com.garbemex.app.data.DCDatabase
import ar.com.garbemex.app.data.DCRepository
import ar.com.garbemex.app.data.entities.NotaItem
import ar.com.garbemex.app.sync.DCSyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DCSyncWorkerTest : AppTest() {

    /** Runs DCSyncWorker once through WorkManager; its state after the first attempt. */
    private fun runWorker(): WorkInfo {
        val wm = WorkManager.getInstance(app)
        val request = OneTimeWorkRequestBuilder<DCSyncWorker>().build()
        // result.get() blocks until the enqueue is recorded, so the id lookup below finds the
        // request.
        wm.enqueue(request).result.get()
        var info = wm.getWorkInfoById(request.id).get()
        waitFor("the worker") {
            info = wm.getWorkInfoById(request.id).get()
            // A finished state ends the wait, and so does ENQUEUED after at least one attempt,
            // which is where a worker that asked for a retry lands.
            info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED
        }
        return info
    }

    @Test fun appSchedulesPeriodicSync() {
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DCSyncWorker.WORK_NAME).get()
        // No test code schedules this work: starting the application did, and it is the only work
        // under WORK_NAME.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), infos.map { it.state })
    }

    @Test fun workerPushesQueueAndPulls() {
        signIn()
        val repo = DCRepository(app)
        disconnect()
        runBlocking { repo.saveNotaItem(NotaItem("nota_w", titulo = "Desde el worker")) }
        assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
        connect()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertTrue("nota_w" in backend.notas.rows)
        assertEquals(0, runBlocking { repo.countPending() })
        // 3 local notas: the backend's 2 pulled, plus nota_w, which was pushed first and then
        // pulled back.
        assertEquals(3, runBlocking { DCDatabase.getInstance(app).notasDao().count() })
    }

    @Test fun workerRetriesWhenSomethingFails() {
        // Without signIn and with the backend rule torn down, the run fails and is put back for a
        // retry.
        backend.after()
        assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
    }
}
