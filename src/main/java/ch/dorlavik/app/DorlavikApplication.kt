package ch.dorlavik.app

import android.app.Application
import android.content.pm.ApplicationInfo
import android.webkit.WebView

class DorlavikApplication : Application() {
    override fun onCreate() {
        // Runs once per process, before any activity creates a WebView.
        super.onCreate()
        // Permet de débugger le WebView avec Chrome sur PC, dans les builds debuggables seulement
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    }
}
