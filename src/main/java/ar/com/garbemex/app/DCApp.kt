/*
 * Prepares process-wide state when the application starts: it turns on cookie acceptance for the
 * app's WebViews, then registers one named periodic background job that runs DCSyncWorker only
 * while a network is connected.
 */
package ar.com.garbemex.app

import android.app.Application
import android.webkit.CookieManager
import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import ar.com.garbemex.app.sync.DCSyncWorker
import java.util.concurrent.TimeUnit

class DCApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // Habilitar cookies globalmente (para las WebViews dentro de la app)
        CookieManager.getInstance().setAcceptCookie(true)

        // Programar el sync cada 15 min en segundo plano
        scheduleSyncWorker()
    }

    // WorkManager initialises on first use from this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    private fun scheduleSyncWorker() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the shortest period WorkManager accepts for periodic work; failed
        // runs retry with linear backoff, giving waits of 5, 10, 15 minutes and so on.
        val syncRequest = PeriodicWorkRequestBuilder<DCSyncWorker>(
            15, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
            .build()

        // onCreate runs on every process start, so KEEP leaves an already scheduled job and its
        // timing as they are instead of replacing it each launch.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            DCSyncWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            syncRequest
        )
    }
}
