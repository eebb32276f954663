// Stand-in for the mediation backend, an ad service that is not rebuilt here: a small HTTP server
// on localhost, on the port it is given (0: any free port), that answers GET /<managerId> with
// stubs/config/<managerId>.json, or 404 when there is no such file.
package com.cleversolutions.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ConfigServer(port: Int) {
    @Volatile
    var requests = 0
        private set
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/") { exchange ->
            requests++
            val file = File("stubs/config/${exchange.requestURI.path.substringAfterLast('/')}.json")
            val body = if (file.isFile) file.readBytes() else ByteArray(0)
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    val url get() = "http://localhost:${server.address.port}"

    fun stop() = server.stop(0)
}
