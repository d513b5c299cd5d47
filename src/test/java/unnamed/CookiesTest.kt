/*
 * Robolectric tests of a cookie jar built on java.net.CookieHandler. They cover a save-and-load
 * round trip, the parsing of request cookie headers, and the logging of handler failures.
 */
package unnamed

import android.util.Log
import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CookiesTest {
    /**
     * get returns the given headers, or throws IOException when they are null, and put always
     * throws.
     */
    private class FakeHandler(val headers: Map<String, List<String>>?) : CookieHandler() {
        override fun get(uri: URI, requestHeaders: Map<String, List<String>>) = headers ?: throw IOException("down")

        override fun put(uri: URI, responseHeaders: Map<String, List<String>>) = throw IOException("down")
    }

    /**
     * Renders each cookie as name=value@domain. A null list fails the !! check.
     */
    private fun pairs(cookies: List<WebCookie>?) = cookies!!.map { "${it.name}=${it.value}@${it.domain}" }

    @Test
    fun savedCookiesLoadBack() {
        val jar = DispatchHolder(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        val url = WebUrl("https://example.com/")
        jar.saveCookies(url, listOf("a" to "1", "b" to "2").map { WebCookie(it.first, it.second, 0, "example.com", "/", false, false, false, true) })
        // The results are sorted because the test does not rely on the order CookieManager
        // returns.
        assertEquals(listOf("a=1@example.com", "b=2@example.com"), pairs(jar.loadCookies(url)).sorted())
    }

    @Test
    fun cookieHeadersAreParsed() {
        // Expected parsing: spaces around a and 1 are trimmed, the $Version attribute is dropped,
        // and the quotes around b's value are removed. The bare c gets an empty value, Cookie2 is
        // read as well, Set-Cookie is ignored, and every domain is lower-cased from Example.com.
        val headers = mapOf("Cookie" to listOf(" a = 1 ;\$Version=1, b=\"2\";c"), "Cookie2" to listOf("d=4"), "Set-Cookie" to listOf("e=5"))
        val cookies = DispatchHolder(FakeHandler(headers)).loadCookies(WebUrl("https://Example.com/"))
        assertEquals(listOf("a=1@example.com", "b=2@example.com", "c=@example.com", "d=4@example.com"), pairs(cookies))
    }

    @Test
    fun failuresAreLoggedWithoutUserInfoOrQuery() {
        val jar = DispatchHolder(FakeHandler(null))
        val url = WebUrl("https://user@example.com/a?q=1")
        jar.saveCookies(url, emptyList())
        // A failed load yields an empty list, not null.
        assertEquals(emptyList<WebCookie>(), jar.loadCookies(url))
        val logged = ShadowLog.getLogsForTag("LogPlatform").map { it.type to it.msg.substringBefore('\n') }
        assertEquals(listOf("Saving", "Loading").map { Log.WARN to "$it cookies failed for https://example.com/..." }, logged)
    }
}
