/*
 * Checks in the background for a newer release. It fetches a JSON document and compares its
 * versionCode with the installed one. If the published code is higher, it shows a dialog on the
 * main thread whose positive button opens the document's url. checkForUpdate returns at once, and
 * any failure ends silently.
 */
package ar.com.garbemex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Compara el versionCode instalado con la ultima version publicada y ofrece descargarla.
 */
object UpdateManager {

    private const val VERSION_URL = "https://app-backend.example/app/version.json"

    fun checkForUpdate(activity: Activity) {
        // Runs on the IO dispatcher because execute() blocks until the response arrives.
        CoroutineScope(Dispatchers.IO).launch {
            // A failed request or an unreadable answer shows nothing.
            val latest = try {
                val request = Request.Builder().url(VERSION_URL).build()
                // use closes the response. A missing body becomes an empty string, which
                // JSONObject rejects, so it ends in the catch like a network error.
                JSONObject(OkHttpClient().newCall(request).execute().use { it.body?.string() ?: "" })
            } catch (e: Exception) {
                return@launch
            }
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val installed = PackageInfoCompat.getLongVersionCode(info)
            // A missing versionCode reads as 0. For example, a published 12 over an installed 11
            // prompts, while a published 11 or 10 returns without a dialog.
            if (latest.optLong("versionCode", 0) <= installed) return@launch
            val url = latest.optString("url", "")

            withContext(Dispatchers.Main) {
                // Skips the dialog when the activity is already finishing by the time the check
                // completes.
                if (activity.isFinishing) return@withContext
                AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update_yes) { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    .setNegativeButton(R.string.update_no, null)
                    .show()
            }
        }
    }
}
