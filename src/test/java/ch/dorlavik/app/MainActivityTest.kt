/*
 * Drives MainActivity under Robolectric through its real launcher intent and checks each path a
 * change could break: start URL and settings, notification posting and taps, the bootstrap script,
 * the voice service, the microphone relay, link routing, the offline view, pull-to-refresh and
 * Back. The tests reach the activity's private clients and bridge through ShadowWebView, which
 * also counts reload and goBack calls. Permission prompts are answered by replaying the result
 * intent that Robolectric recorded. Work posted to the main thread only runs once the main looper
 * is idled.
 */
package ch.dorlavik.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RunConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so every test gets a fresh activity, and counters such
     * as reloadInvocations start at zero.
     */
    private val controller = Launcher.launch()
    private val activity: Activity = controller.get()
    private val webView: WebView = activity.findViewById(R.id.webView)!!
    private val web: ShadowWebView = shadowOf(webView)
    /**
     * The bridge is looked up under the name the page uses, so renaming it in MainActivity fails
     * here.
     */
    private val bridge = web.getJavascriptInterface("AndroidBridge") as NotificationBridge

    /**
     * A minimal request for driving the WebViewClient directly. The code under test reads only the
     * URL and the main-frame flag.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means the app handled the link itself, and false means the WebView loads it.
     */
    private fun followsLink(url: String) = web.webViewClient.shouldOverrideUrlLoading(webView, request(url))

    /** Records what the app asks of WebView's remote debugging, which Robolectric's own shadow drops. */
    @Implements(WebView::class)
    class DebuggingShadow : ShadowWebView() {
        companion object {
            /**
             * Stays null until something calls setWebContentsDebuggingEnabled, so a call that
             * never happened and a call with true both fail the check below.
             */
            var enabled: Boolean? = null

            @Suppress("ACCIDENTAL_OVERRIDE") @JvmStatic @Implementation
            fun setWebContentsDebuggingEnabled(on: Boolean) { enabled = on }
        }
    }

    @Test
    @RunConfig(shadows = [DebuggingShadow::class])
    fun opensStartUrlOrTargetUrlWithScriptsStorageAndMedia() {
        // Expects false to have been recorded during startup, not just the absence of a call.
        assertEquals(false, DebuggingShadow.enabled) // the manifest is not debuggable
        assertEquals(Config.START_URL, web.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)

        val target = Config.BASE_URL + "/voice.php"
        // A second activity is built with the extra, as a notification tap on a cold start would
        // bring it.
        val other = Launcher.launch(Intent().putExtra("target_url", target)).get()
        assertEquals(target, shadowOf(other.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun webNotificationPostsOnMessagesChannelAndItsTapOpensMessagesInTheRunningActivity() {
        // The launch itself must have asked for notifications, which MainActivity does only on API
        // 33 and above.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        bridge.showNotification("Alice", "Salut", "pm-1", Config.START_URL)

        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(NotificationBridge.CHANNEL_MESSAGES, notification.channelId)

        // Replays the tap on the posted notification into the running activity, which takes the
        // onNewIntent path rather than onCreate.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        // The test requires the tap to land on messages.php, even though START_URL was passed to
        // showNotification.
        assertEquals(Config.BASE_URL + "/messages.php", web.lastLoadedUrl)
    }

    @Test
    fun everyLoadedPageRunsTheBootstrapScript() {
        // Makes the shadow call the client's page-load callbacks on each load, so onPageFinished
        // runs.
        web.performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(Config.BOARDS_URL)
        // Idles the main looper so any posted page callbacks have run before the evaluated script
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(InjectedScripts.BOOTSTRAP, web.lastEvaluatedJavascript)
    }

    @Test
    fun voiceStateStartsAndStopsVoiceServiceOnTheMainThread() {
        // Calls the bridge from another thread, as JavaScript would. runOnUiThread then only posts
        // the work, which runs when the main looper is idled.
        Thread { bridge.setVoiceActive(true) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(VoiceService::class.java.name, started.component!!.className)

        // Passes the started service's intent through create and onStartCommand so its foreground
        // notification can be inspected.
        val service = Robolectric.buildService(VoiceService::class.java, started).create().startCommand(0, 1)
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        assertEquals(NotificationBridge.CHANNEL_VOICE, ongoing.channelId)
        // Tapping the voice notification must bring the app back to voice.php through the same
        // target_url extra that MainActivity reads.
        assertEquals(Config.BASE_URL + "/voice.php", shadowOf(ongoing.contentIntent).savedIntent.getStringExtra("target_url"))

        bridge.setVoiceActive(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VoiceService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service must take it out of the foreground.
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    /**
     * A fake page request asking for audio capture. It records what the activity grants, or
     * whether it denies.
     */
    private class PageRequest : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(Config.BASE_URL)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /** Answers the activity's oldest permission request as the user would. */
    private fun answerPermissions(granted: Boolean) {
        // Robolectric records requestPermissions as a started activity for result. Taking the next
        // one consumes requests in the order they were made.
        val ask = shadowOf(activity).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granting in the shadow application as well makes later checkSelfPermission calls
        // succeed.
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
    }

    @Test
    fun microphoneRequestIsGrantedOnlyOnceRecordAudioIsGranted() {
        // The notification prompt from launch is still first in line and must be consumed before
        // the microphone one.
        answerPermissions(granted = false) // POST_NOTIFICATIONS, asked at start
        val chrome = web.webChromeClient
        val refused = PageRequest()
        chrome.onPermissionRequest(refused)
        // RECORD_AUDIO is not granted yet, so the page request is parked and the system prompt is
        // shown.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(granted = false)
        assertTrue(refused.denied)

        val accepted = PageRequest()
        chrome.onPermissionRequest(accepted)
        // Nothing is granted while the system prompt is open.
        assertNull(accepted.granted)
        answerPermissions(granted = true)
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, accepted.granted!!.single())

        val again = PageRequest()
        // RECORD_AUDIO is now granted, so this request is granted at once without a prompt.
        chrome.onPermissionRequest(again)
        assertTrue(again.granted != null)
    }

    @Test
    fun internalLinksStayJellyfinOpensItsAppAndOthersOpenOutside() {
        assertFalse(followsLink("https://boards.site.example/index.php"))
        // Gives false here because no app for Config.JELLYFIN_PACKAGE is installed yet, so the
        // WebView keeps this link.
        assertFalse(followsLink("https://plus.site.example/web/"))

        assertTrue(followsLink("https://other.example/page"))
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://other.example/page", outside.dataString)

        val jellyfin = ComponentName(Config.JELLYFIN_PACKAGE, "org.jellyfin.mobile.MainActivity")
        shadowOf(app.packageManager).apply {
            // Registering a launcher activity lets getLaunchIntentForPackage find the package.
            addActivityIfNotPresent(jellyfin)
            addIntentFilterForActivity(jellyfin, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertTrue(followsLink("https://plus.site.example/web/"))
        assertEquals(Config.JELLYFIN_PACKAGE, shadowOf(app).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun mainPageFailureShowsOfflineViewAndRetryReloads() {
        val offline = activity.findViewById<View>(R.id.offlineView)!!
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A subresource failure must leave the offline view hidden.
        web.webViewClient.onReceivedError(webView, request(Config.BASE_URL + "/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        web.webViewClient.onReceivedError(webView, request(Config.START_URL), error)
        assertEquals(View.VISIBLE, offline.visibility)

        activity.findViewById<View>(R.id.btnRetry)!!.performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsAndStopsWhenThePageHasLoaded() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        // SwipeRefreshLayout offers no getter for its listener, so the test reads the private
        // field. Renaming that field in the library would break this test.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, web.reloadInvocations)

        // The finished load must stop the spinner that was started above.
        web.webViewClient.onPageFinished(webView, Config.START_URL)
        assertFalse(swipe.isRefreshing)
    }

    /**
     * Activity tracks the Back down event and calls onBackPressed on key up, so both events are
     * sent.
     */
    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesBackInWebHistoryThenLeaves() {
        web.pushEntryToHistory(Config.START_URL)
        web.pushEntryToHistory(Config.BOARDS_URL)
        pressBack()
        // With two history entries, the first press goes back in the WebView and the activity
        // stays.
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        // With one entry left, canGoBack is false, so the key reaches Activity, which finishes.
        pressBack()
        assertTrue(activity.isFinishing)
    }
}
