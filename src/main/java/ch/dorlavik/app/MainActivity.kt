/*
 * Hosts the site in a single WebView and connects it to the device. A JavaScript bridge starts and
 * stops VoiceService, page requests for the microphone are passed through the Android runtime
 * permission, and link taps are sorted into in-app, external-app or browser navigation. onCreate
 * sets up the settings, clients and listeners before the first loadUrl, so the first page already
 * gets them. A notification tap arrives at onCreate for a new activity, or at onNewIntent for a
 * running one, and both read the target_url extra. The client shows the offline view on a
 * main-frame error, and only the retry button hides it.
 */
package ch.dorlavik.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : Activity() {

    companion object {
        /**
         * Request codes tell the permission results apart. Only REQUEST_MICROPHONE is acted on,
         * and the answer to the notification prompt is ignored.
         */
        private const val REQUEST_NOTIFICATIONS = 1
        private const val REQUEST_MICROPHONE = 2
    }

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var offlineView: View

    /** Demande micro de la page, en attente de la réponse de l'utilisateur. */
    private var pendingPermission: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)!!
        swipeRefresh = findViewById(R.id.swipeRefresh)!!
        offlineView = findViewById(R.id.offlineView)!!

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Le salon vocal lit l'audio sans geste de l'utilisateur.
            mediaPlaybackRequiresUserGesture = false
        }
        // Exposed to page scripts as the global AndroidBridge. The lambda receives the voice state
        // that the page reports.
        webView.addJavascriptInterface(NotificationBridge(this) { active ->
            // Appelé depuis le thread JavaScript : le service se pilote depuis le thread principal.
            runOnUiThread { if (active) VoiceService.start(this) else VoiceService.stop(this) }
        }, "AndroidBridge")
        webView.webViewClient = AppWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.resources)
                } else {
                    // Holds a single request, so one arriving while another awaits the user's
                    // answer replaces it.
                    pendingPermission = request
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
                }
            }
        }

        swipeRefresh.setOnRefreshListener { webView.reload() }
        findViewById<View>(R.id.btnRetry)!!.setOnClickListener {
            offlineView.visibility = View.GONE
            webView.reload()
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }

        // A notification's target_url wins, and without it the app opens Config.START_URL.
        webView.loadUrl(intent.getStringExtra("target_url") ?: Config.START_URL)
    }

    override fun onNewIntent(intent: Intent) {
        // Tap sur une notification alors que l'app tourne (CLEAR_TOP | SINGLE_TOP).
        super.onNewIntent(intent)
        intent.getStringExtra("target_url")?.let { webView.loadUrl(it) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_MICROPHONE) return
        val request = pendingPermission ?: return
        pendingPermission = null
        // An empty result array, as when the prompt is cancelled, gives null from firstOrNull and
        // so denies the page.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) request.grant(request.resources) else request.deny()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back walks the WebView history first. Only when there is none left does the activity
        // handle the key and close.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private inner class AppWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // Links to Config.JELLYFIN_HOST go to the app in Config.JELLYFIN_PACKAGE when it has a
            // launcher entry. Returning false lets the WebView load them itself.
            if (uri.host == Config.JELLYFIN_HOST) {
                // Ouvre l'app Jellyfin si elle est installée, sinon reste dans le WebView.
                val jellyfin = packageManager.getLaunchIntentForPackage(Config.JELLYFIN_PACKAGE) ?: return false
                startActivity(jellyfin)
                return true
            }
            if (Config.isInternal(uri.toString())) return false
            // Any other host leaves the app through an ACTION_VIEW intent, and returning true
            // stops the WebView from loading it.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Runs after every finished load, reloads included, so the bootstrap script is present
            // on each page. It also ends the pull-to-refresh spinner.
            view.evaluateJavascript(InjectedScripts.BOOTSTRAP, null)
            swipeRefresh.isRefreshing = false
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of images or other subresources are ignored. The offline view stays visible
            // until the retry button hides it.
            if (request.isForMainFrame) offlineView.visibility = View.VISIBLE
        }
    }
}
