/*
 * Stand-in for the product API server (https://api.service.example), which can't be had here: a
 * small HTTP server on 127.0.0.1 answering the three calls the app makes, from the data in
 * stubs/api/data (on the test class path as api/). The product list, the purchase check that
 * hands out a pack's link, the usage events it records, and GET for the packs and logos.
 */
package com.privavo.brandmoji.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL to hand to the app, ending in a slash. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The bodies of the usage events posted so far. */
    val events = CopyOnWriteArrayList<String>()

    private val gson = Gson()

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            exchange.requestMethod == "GET" -> send(exchange, 200, data(path))
            path == "production/app" -> send(exchange, 200, data("products.json")?.toString(Charsets.UTF_8)?.replace("{base}", url)?.toByteArray())
            path == "production/verify-droid" -> verify(exchange, body)
            path == "production" -> {
                events.add(body)
                send(exchange, 200, ByteArray(0))
            }
            else -> send(exchange, 404, null)
        }
    }

    /** Answers the link of the pack's zip when the purchase it gets is a purchase of that product. */
    private fun verify(exchange: HttpExchange, body: String) {
        val request = gson.fromJson(body, JsonObject::class.java)
        val productId = request.get("productId").asString
        val purchased = gson.fromJson(request.get("PurchaseInfo").asString, JsonObject::class.java).get("productId").asString
        if (purchased == productId && javaClass.classLoader.getResource("api/packs/$productId.zip") != null) {
            send(exchange, 200, "[\"${url}packs/$productId.zip\"]".toByteArray())
        } else {
            send(exchange, 403, null)
        }
    }

    private fun data(path: String): ByteArray? =
        javaClass.classLoader.getResourceAsStream("api/$path")?.use { it.readBytes() }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray?) {
        if (bytes == null) {
            exchange.sendResponseHeaders(if (status == 200) 404 else status, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", if (exchange.requestMethod == "GET") "application/octet-stream" else "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    override fun close() {
        server.stop(0)
    }
}
