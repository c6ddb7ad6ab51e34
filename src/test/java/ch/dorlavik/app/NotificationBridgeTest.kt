/*
 * Checks how showNotification uses its tag argument: a repeated tag updates one notification in
 * place, while untagged calls each post a new one.
 */
package ch.dorlavik.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationBridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The voice-state callback is not exercised here, so an empty lambda is enough.
     */
    private val bridge = NotificationBridge(app) {}
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun repeatedTagReplacesItsNotification() {
        bridge.showNotification("Alice", "1", "pm-7", Config.START_URL)
        bridge.showNotification("Alice", "2", "pm-7", Config.START_URL)
        // android.text is the extra holding the notification body, and only the second text may
        // remain.
        assertEquals(listOf("2"), shown.map { it.extras.getString("android.text") })
    }

    @Test
    fun untaggedNotificationsEachAddOne() {
        // Two untagged calls must yield two separate notifications, even though the title differs
        // only by sender.
        bridge.showNotification("Alice", "1", "", Config.START_URL)
        bridge.showNotification("Bob", "2", "", Config.START_URL)
        assertEquals(2, shown.size)
    }
}
