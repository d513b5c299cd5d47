/*
 * Models URLs and cookies for a cookie store and supplies the text helpers that cookie parsing
 * uses. WebUrl wraps java.net.URI, and WebUrlBuilder resolves a relative input against a WebUrl,
 * keeping only the scheme, host, port and path. WebCookie renders itself as a Set-Cookie style
 * string. TextUtil scans index ranges for delimiters and whitespace. HostNames turns a host into
 * lower-case ASCII or rejects it, and LogPlatform writes a message with an optional stack trace to
 * the Android log.
 */
package unnamed

import android.util.Log
import java.net.IDN
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

interface CookiePersistence {
    fun saveCookies(url: WebUrl, cookies: List<WebCookie>)
    fun loadCookies(url: WebUrl): List<WebCookie>?
}

class WebUrl(url: String) {
    private val uri = URI(url)

    /**
     * Declared non-null, so construction throws for a URL whose URI has no host, such as a bare
     * relative path.
     */
    @JvmField
    val host: String = uri.host

    fun toUri(): URI = uri

    override fun toString() = uri.toString()
}

class WebUrlBuilder {
    private var uri: URI? = null

    fun parse(base: WebUrl, input: String) {
        val resolved = base.toUri().resolve(input)
        uri = URI(resolved.scheme, null, resolved.host, resolved.port, resolved.path, null, null)
    }

    /**
     * If parse has not run, this builds from the text null, which has no host, so WebUrl
     * construction throws.
     */
    fun build() = WebUrl(uri.toString())
}

data class WebCookie(
    val name: String,
    val value: String,
    val expiresAt: Long,
    val domain: String,
    val path: String,
    val secure: Boolean,
    val httpOnly: Boolean,
    val persistent: Boolean,
    val hostOnly: Boolean
) {
    /**
     * For example, a session cookie a=1 for example.com on path / with no flags renders as a=1;
     * domain=example.com; path=/
     */
    fun format(obsoleteRfc2965: Boolean): String {
        val out = StringBuilder(name).append('=').append(value)
        // Only persistent cookies carry an expiry, written as an RFC 1123 date in UTC from
        // expiresAt, which is in epoch milliseconds.
        if (persistent) {
            out.append("; expires=")
                .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(expiresAt).atZone(ZoneOffset.UTC)))
        }
        // A leading dot is added only when obsoleteRfc2965 is set and the cookie is not host-only.
        out.append("; domain=").append(if (obsoleteRfc2965 && !hostOnly) "." else "").append(domain)
        out.append("; path=").append(path)
        if (secure) out.append("; secure")
        if (httpOnly) out.append("; httponly")
        return out.toString()
    }
}

object LogPlatform {
    fun log(level: Int, message: String, t: Throwable?) {
        // The tag is always LogPlatform. When a throwable is given, its stack trace follows the
        // message after a newline.
        Log.println(level, "LogPlatform", if (t == null) message else message + '\n' + Log.getStackTraceString(t))
    }
}

object TextUtil {
    /**
     * Returns the first index in [from, to) whose character is any of delimiters, or to if none
     * matches. For example, "a=b;c" from 0 to 5 with ";=" gives 1.
     */
    fun delimiterOffset(s: String, from: Int, to: Int, delimiters: String): Int {
        for (i in from until to) if (s[i] in delimiters) return i
        return to
    }

    fun indexOfChar(s: String, c: Char, from: Int, to: Int) = delimiterOffset(s, from, to, c.toString())

    /**
     * For " ab " over 0 to 4 this returns 1. A range that is all whitespace returns to.
     */
    fun skipLeadingWhitespace(from: Int, to: Int, s: String): Int {
        for (i in from until to) if (!s[i].isWhitespace()) return i
        return to
    }

    /**
     * Returns one past the last non-whitespace character. For " ab " this is 3, and a range that
     * is all whitespace returns from.
     */
    fun skipTrailingWhitespace(from: Int, to: Int, s: String): Int {
        for (i in to - 1 downTo from) if (!s[i].isWhitespace()) return i + 1
        return from
    }
}

object HostNames {
    /**
     * Returns null when IDN conversion rejects the host, when the result is empty, or when it
     * contains a character outside letters, digits, '-' and '.'.
     */
    fun toCanonicalHost(host: String): String? {
        val ascii = try {
            IDN.toASCII(host).lowercase()
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Only a bracketed literal may also contain brackets and colons. Example.COM becomes
        // example.com, while a_b returns null.
        val literal = ascii.startsWith("[") && ascii.endsWith("]")
        return ascii.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c in "-." || literal && c in "[:]" } }
    }
}
