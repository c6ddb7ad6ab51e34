/*
 * Pins down Config.isInternal: the start URL and subdomains of the site count as internal, while
 * look-alike hosts, host-less paths and blank strings do not.
 */
package ch.dorlavik.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    @Test
    fun entriesAndTheirSubdomainsAreInternal() {
        assertTrue(Config.isInternal(Config.START_URL))
        assertTrue(Config.isInternal("https://library.site.example/manga"))
    }

    @Test
    fun lookAlikeHostsUrlsWithoutHostAndBlanksAreNot() {
        // This host only ends with the same letters as the site's domain, and it must not pass as
        // a subdomain.
        assertFalse(Config.isInternal("https://notsite.example/"))
        assertFalse(Config.isInternal("/messages.php"))
        assertFalse(Config.isInternal(" "))
    }
}
