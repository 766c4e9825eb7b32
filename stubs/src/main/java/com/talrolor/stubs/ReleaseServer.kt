/*
 * STAND-IN, not the real service: a small replacement for the release server's "latest release"
 * endpoint that UpdateManager asks (GitHub's API cannot be reached here). It serves one release
 * it is given (a tag, a title, notes and a real file) on 127.0.0.1 only: the endpoint's JSON
 * (tag_name, name, body, assets with name, browser_download_url and size) at any
 * /repos/<owner>/<repo>/releases/latest path, and the file's bytes at the asset address. Point
 * the app at it with -Dmobiledance.update.api=<apiUrl>.
 *
 * Run: java -cp <classpath> com.talrolor.stubs.ReleaseServer --tag v1.2.0 --title "1.2.0" \
 *        --notes "What's new" --file app.apk [--port 8765]
 */
package com.talrolor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ReleaseServer(
    private val tag: String,
    private val title: String,
    private val notes: String,
    private val file: File,
    port: Int = 0,
) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** How many times the file was served. */
    val downloads = AtomicInteger()

    val port: Int get() = server.address.port
    val apiUrl: String get() = "http://127.0.0.1:$port/repos/example-owner/mobiledance/releases/latest"
    private val assetUrl: String get() = "http://127.0.0.1:$port/download/${file.name}"

    init {
        server.createContext("/repos/") { ex ->
            if (!ex.requestURI.path.endsWith("/releases/latest")) return@createContext send(ex, 404, ByteArray(0))
            val json = buildJsonObject {
                put("tag_name", tag)
                put("name", title)
                put("body", notes)
                putJsonArray("assets") {
                    addJsonObject {
                        put("name", file.name)
                        put("browser_download_url", assetUrl)
                        put("size", file.length())
                    }
                }
            }
            send(ex, 200, json.toString().toByteArray(), "application/json")
        }
        server.createContext("/download/") { ex ->
            if (ex.requestURI.path != "/download/${file.name}") return@createContext send(ex, 404, ByteArray(0))
            downloads.incrementAndGet()
            send(ex, 200, file.readBytes(), "application/vnd.android.package-archive")
        }
        server.start()
    }

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String = "text/plain") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    override fun close() = server.stop(0)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
            val file = File(opts["file"] ?: error("--file is required"))
            require(file.isFile) { "no such file: $file" }
            val s = ReleaseServer(opts["tag"] ?: "v9.9.9", opts["title"] ?: opts["tag"] ?: "v9.9.9",
                opts["notes"] ?: "", file, opts["port"]?.toInt() ?: 8765)
            println("Serving ${file.name} as ${opts["tag"] ?: "v9.9.9"}; point the app at ${s.apiUrl}")
        }
    }
}
