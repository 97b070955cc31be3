/*
 * Opens one WebView screen whose title and start URL come from the launching intent's "title" and
 * "url" extras. The back button finishes the activity, and a progress bar tracks page loading.
 */
package ar.com.garbemex.app

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat.requireViewById

/**
 * Muestra una pagina del portal (extras "url" y "title") con las cookies de sesion ya cargadas.
 */
class ToolWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool_webview)

        // A missing title extra shows an empty title instead of failing.
        requireViewById<TextView>(this, R.id.titleText).text = intent.getStringExtra("title") ?: ""
        requireViewById<View>(this, R.id.backButton).setOnClickListener { finish() }

        val progress = requireViewById<ProgressBar>(this, R.id.webProgress)
        val web = requireViewById<WebView>(this, R.id.webView)
        // Links stay inside this screen instead of opening the browser.
        web.webViewClient = WebViewClient()
        // Load progress only arrives through a WebChromeClient. The bar stays visible while
        // progress is below 100 and is removed from the layout at 100, so 40 shows it and 100
        // hides it.
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        web.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
