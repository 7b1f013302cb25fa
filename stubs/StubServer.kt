/*
 * Server replacement (a stand-in, not the app's real server, which can't be had here): a small
 * HTTP server on 127.0.0.1 built on the JDK's HttpServer, started by the start (AppStart) and
 * by the tests. It reads a catalogue file on every request, one app a line, '#' for comments:
 *
 *   package|label|latest version name|latest version code|file name|release note|password
 *
 * (the password may be left off: the app is then not protected). Routes:
 *   GET  /api/list.php                      the app list, JSON with AppItem's field names
 *   GET  /files/<name>                      a file of the files folder
 *   POST /api/verify.php                    form package, password: {"ok":true} only for the
 *                                           catalogue's password, else {"ok":false,"msg":…}
 *   POST /api/upload_icon.php?package=<p>   the body (PNG) is stored as files/icons/<p>.png,
 *                                           and the list then gives it as that app's iconUrl
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class StubServer(val catalogue: File, private val filesDir: File, port: Int = 0) {
    private class Entry(val pkg: String, val label: String, val versionName: String,
                        val versionCode: Long, val file: String, val note: String, val password: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/list.php") { ex -> reply(ex, 200, listJson()) }
        server.createContext("/files/") { ex ->
            val file = File(filesDir, ex.requestURI.path.removePrefix("/files/"))
            if (file.isFile) reply(ex, 200, file.readBytes()) else reply(ex, 404, "not found")
        }
        server.createContext("/api/verify.php") { ex ->
            val form = params(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val entry = entries().find { it.pkg == form["package"] }
            val ok = entry != null && entry.password.isNotEmpty() && entry.password == form["password"]
            reply(ex, 200, if (ok) """{"ok":true}""" else """{"ok":false,"msg":"密碼錯誤"}""")
        }
        server.createContext("/api/upload_icon.php") { ex ->
            val pkg = params(ex.requestURI.rawQuery ?: "")["package"].orEmpty()
            File(filesDir, "icons").mkdirs()
            File(filesDir, "icons/$pkg.png").writeBytes(ex.requestBody.readBytes())
            reply(ex, 200, """{"ok":true}""")
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun entries() = catalogue.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line ->
            val f = line.split('|').map { it.trim() } + List(7) { "" }
            Entry(f[0], f[1], f[2], f[3].toLongOrNull() ?: 0L, f[4], f[5], f[6])
        }

    private fun listJson() = entries().joinToString(",", "[", "]") { e ->
        val icon = if (File(filesDir, "icons/${e.pkg}.png").isFile) "$url/files/icons/${e.pkg}.png" else ""
        val file = URLEncoder.encode(e.file, "UTF-8").replace("+", "%20")
        """{"packageName":${json(e.pkg)},"appLabel":${json(e.label)},""" +
            """"latestVersionName":${json(e.versionName)},"latestVersionCode":${e.versionCode},""" +
            """"downloadUrl":${json("$url/files/$file")},"iconUrl":${json(icon)},""" +
            """"releaseNote":${json(e.note)},"requiresPassword":${e.password.isNotEmpty()}}"""
    }

    private fun json(s: String) = buildString {
        append('"')
        s.forEach { c ->
            when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    private fun params(s: String) = s.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) = reply(ex, code, body.toByteArray())

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
