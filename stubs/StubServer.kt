// Stand-in for the app's backend API, which can't be had here: a small HTTP server on the JDK's
// built-in server. GET /books?appId= serves that app's lessons from a data file; POST /feedback
// records (keeps and prints) the feedback it is sent. Answers are {code, message, data}.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** The port that R.string.api_base_url names. */
const val PORT = 8765

class StubServer(private val dataFile: File = File("stubs/books.json")) {
    val feedback = mutableListOf<JsonObject>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)

    init {
        server.createContext("/books") { exchange ->
            val appId = exchange.requestURI.query.orEmpty().removePrefix("appId=")
            val lessons = JsonParser().parse(dataFile.readText()).asJsonObject.get(appId)
            if (lessons == null) answer(exchange, 404, "no books for app $appId", null)
            else answer(exchange, 200, "ok", lessons)
        }
        server.createContext("/feedback") { exchange ->
            val sent = JsonParser().parse(exchange.requestBody.reader()).asJsonObject
            feedback.add(sent)
            println("feedback: $sent")
            val filled = listOf("content", "contactInformation").all { sent.get(it)?.asString.orEmpty().isNotBlank() }
            if (filled) answer(exchange, 200, "ok", null)
            else answer(exchange, 400, "content and contactInformation are required", null)
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, code: Int, message: String, data: Any?) {
        val body = gson.toJson(mapOf("code" to code, "message" to message, "data" to data)).toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main() {
    StubServer().start()
    println("stub API server at http://127.0.0.1:$PORT/")
}
