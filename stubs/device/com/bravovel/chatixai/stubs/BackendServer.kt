// Stand-in for the app's backend (Core.BASE_SERVER_ADDRESS, interface API), which can't be had
// here: a small HTTP server on 127.0.0.1 whose answers are computed from each request. It stands in
// for a language model and an image model, so its answers are plain: it quotes what it was asked.
package com.bravovel.chatixai.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class BackendServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()
    private val tokens = ConcurrentHashMap<String, String>()
    private val images = ConcurrentHashMap<String, ByteArray>()

    /** Each request's path and JSON body, oldest first. */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/api/v1/") { exchange -> handle(exchange) }
        server.createContext("/images/") { exchange ->
            val png = images[exchange.requestURI.path.removePrefix("/images/").removeSuffix(".png")]
            if (png == null) respond(exchange, 404, "{}") else respond(exchange, 200, png, "image/png")
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.removePrefix("/api/v1/")
        @Suppress("UNCHECKED_CAST")
        val body = (gson.fromJson(exchange.requestBody.reader(), Map::class.java) ?: emptyMap<String, Any?>())
            as Map<String, Any?>
        requests.add(endpoint to body)
        if (exchange.requestMethod != "POST") {
            return respond(exchange, 405, "{}")
        }
        if (endpoint == "auth") {
            val uid = UUID.randomUUID().toString()
            val token = UUID.randomUUID().toString()
            tokens[uid] = token
            return respond(exchange, 200, gson.toJson(mapOf("uid" to uid, "token" to token)))
        }
        val uid = exchange.requestHeaders.getFirst("x-uid")
        if (uid == null || tokens[uid] != exchange.requestHeaders.getFirst("x-token")) {
            return respond(exchange, 401, "{}")
        }
        val answer = when (endpoint) {
            "ask" -> ask(body)
            "chat" -> chat(body)
            "image" -> image(body)
            else -> return respond(exchange, 404, "{}")
        } ?: return respond(exchange, 400, "{}")
        respond(exchange, 200, gson.toJson(answer))
    }

    private fun ask(body: Map<String, Any?>): Any? {
        val prompt = (body["prompt"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        return reply("Model ${body["model"]} at temperature ${body["temperature"]} answers: \"$prompt\"", body)
    }

    private fun chat(body: Map<String, Any?>): Any? {
        val messages = (body["messages"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.takeIf { it.isNotEmpty() }
            ?: return null
        val earlier = messages.size - 1
        return reply("At temperature ${body["temperature"]}, with $earlier earlier messages, you said: " +
            "\"${messages.last()["content"]}\"", body)
    }

    /** A ChatMessageHolderModel with one assistant message, cut to max_tokens words. */
    private fun reply(text: String, body: Map<String, Any?>): Any {
        val maxWords = (body["max_tokens"] as? Number)?.toInt() ?: Int.MAX_VALUE
        return mapOf(
            "id" to UUID.randomUUID().toString().take(8),
            "created_at" to System.currentTimeMillis() / 1000,
            "messages" to listOf(mapOf("role" to "assistant", "content" to text.split(" ").take(maxWords).joinToString(" ")))
        )
    }

    private fun image(body: Map<String, Any?>): Any? {
        val prompt = (body["prompt"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val side = when (body["size"]) {
            "256x256" -> 256
            "512x512" -> 512
            "1024x1024" -> 1024
            else -> return null
        }
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(prompt.hashCode() and 0xFFFFFF)
            fillRect(0, 0, side, side)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        val id = UUID.randomUUID().toString()
        images[id] = png
        return mapOf("url" to "${url}images/$id.png")
    }

    private fun respond(exchange: HttpExchange, status: Int, json: String) =
        respond(exchange, status, json.toByteArray(), "application/json")

    private fun respond(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
