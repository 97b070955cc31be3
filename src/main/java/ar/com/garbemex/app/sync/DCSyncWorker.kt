/*
 * Runs one background sync pass through DCRepository. After a connectivity check it pushes queued
 * pending operations, then pulls fresh data. Being offline, any failed push or a partial pull
 * returns Result.retry so WorkManager runs it again; otherwise it returns success.
 */
package ar.com.garbemex.app.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ar.com.garbemex.app.data.DCRepository

/**
 * Worker de sincronizacion automatica en background.
 *
 * Sube operaciones pendientes y actualiza cache local.
 */
class DCSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.d(TAG, "Iniciando sync automatico...")

        val repo = DCRepository(applicationContext)

        if (!repo.hayConexion()) {
            Log.d(TAG, "Sin conexion, reintentando luego")
            return Result.retry()
        }

        var hayFallos = false

        // 1. Subir operaciones pendientes
        val pending = repo.countPending()
        // With an empty queue the push is skipped, so it cannot mark a failure.
        if (pending > 0) {
            Log.d(TAG, "Subiendo $pending operaciones pendientes...")
            val pushResult = repo.pushPending()
            Log.d(TAG, "Push: ${pushResult.sent} enviados, ${pushResult.failed} fallidos")
            if (pushResult.failed > 0) hayFallos = true
        }

        // 2. Bajar datos frescos
        Log.d(TAG, "Descargando datos frescos...")
        // The pull runs even when some pushes failed; both outcomes feed the single hayFallos
        // flag.
        val pullOk = repo.pullAll()
        if (!pullOk) {
            Log.e(TAG, "Pull fallo parcialmente")
            hayFallos = true
        }

        Log.d(TAG, "Sync completado. Fallos: $hayFallos")
        // One failed push with a good pull still returns retry.
        return if (hayFallos) Result.retry() else Result.success()
    }

    companion object {
        const val TAG = "DCSyncWorker"
        const val WORK_NAME = "dc_sync_periodico"
    }
}
