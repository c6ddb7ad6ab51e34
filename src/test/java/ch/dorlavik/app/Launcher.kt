package ch.dorlavik.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, which stands in for the device: MainActivity is started
 * through the manifest's launcher intent. Tests start it through [launch] too.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    companion object {
        /** The launcher's intent for this package, with [extras] as a notification would add. */
        fun launch(extras: Intent? = null): ActivityController<MainActivity> {
            val context = RuntimeEnvironment.getApplication()
            // Resolving the launcher intent from the manifest makes tests fail if MainActivity
            // stops being the launcher activity.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            // Extras are merged into the launcher intent, as a notification tap would deliver
            // them.
            extras?.let { intent.putExtras(it) }
            @Suppress("UNCHECKED_CAST")
            val activity = Class.forName(intent.component!!.className) as Class<MainActivity>
            // setup() runs create, start, resume and visible, so the first URL is already loaded.
            return Robolectric.buildActivity(activity, intent).setup()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit code 1 on any failure, so a calling script can tell.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun start() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        println("WebView opened: " + shadowOf(webView).lastLoadedUrl)
        println("Offline view shown: " + (activity.findViewById<View>(R.id.offlineView)!!.visibility == View.VISIBLE))
    }
}
