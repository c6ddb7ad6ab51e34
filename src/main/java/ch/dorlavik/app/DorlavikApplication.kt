package ch.dorlavik.app

import android.app.Application
import android.webkit.WebView

class DorlavikApplication : Application() {
    override fun onCreate() {
        // Runs once per process, before any activity creates a WebView.
        super.onCreate()
        // Permet de débugger le WebView avec Chrome sur PC
        WebView.setWebContentsDebuggingEnabled(true)
    }
}
