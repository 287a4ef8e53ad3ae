// Stand-in for the questions-and-answers API server that backend/API.kt calls, which can't be
// had here: a small working server on the JDK's HTTP server, bound to 127.0.0.1 on a free port.
// Its state lives in memory, loaded from seed.json beside this file. Every endpoint takes a form
// POST whose field "req" is JSON carrying "uid", signed in the Client-Token header with
// HCMain.sign(req); anything else is refused with HTTP 403. Answers carry "status" ("ok" or
// "error") and, on error, the message in "error".
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

import uz.islom.hilol.crypto.HCMain

class ApiServer(port: Int = 0) {

    private val users = ArrayList<JsonObject>()
    private val categories = JsonArray()
    private val questions = ArrayList<JsonObject>()
    private val tokens = HashMap<String, JsonObject>()
    /** Each nonce is kept with the method and id it was issued for, until it is used once. */
    private val nonces = HashMap<String, String>()
    private val random = SecureRandom()
    /**
     * Port 0 lets the system pick a free port; backlog 0 takes the system default.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int
        get() = http.address.port

    /** The base URL the app's API_URL setting takes. */
    val url: String
        get() = "http://127.0.0.1:$port/"

    init {
        // The seed comes from the classpath root under /server/; if it is missing, !! makes
        // construction fail.
        val seed = InputStreamReader(ApiServer::class.java.getResourceAsStream("/server/seed.json")!!, Charsets.UTF_8)
            .use { JsonParser().parse(it).asJsonObject }
        for (user in seed.getAsJsonArray("users")) users.add(user.asJsonObject)
        categories.addAll(seed.getAsJsonArray("categories"))
        // The seed names categories and authors by id; the app reads them as objects.
        for (element in seed.getAsJsonArray("questions")) {
            val question = element.asJsonObject
            // An unknown category id gives null, which is stored as JSON null.
            question.add("category", category(question.number("category")))
            // Every author id in the seed, including answer authors, must name a seeded user, or
            // !! throws.
            question.add("author", author(user(question.number("author"))!!))
            question.getAsJsonObject("answer")?.let { it.add("author", author(user(it.number("author"))!!)) }
            questions.add(question)
        }
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    /**
     * Requests are handled one at a time under this instance's lock, which TestServer.held relies
     * on to keep answers back.
     */
    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val form = String(exchange.requestBody.readBytes(), Charsets.UTF_8)
        // Only the first "req" field counts; a missing field or value gives "", which fails to
        // parse.
        val req = form.split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0] == "req" }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") } ?: ""
        val json: JsonObject? = try {
            JsonParser().parse(req).asJsonObject
        } catch (e: Exception) {
            null
        }
        // The signature is checked against the decoded req text itself, so the client must sign
        // exactly the text it sends.
        val answer = if (exchange.requestMethod != "POST" || json == null || !json.has("uid") ||
            exchange.requestHeaders.getFirst("Client-Token") != HCMain.sign(req)) null
        else answer(exchange.requestURI.path.substringAfterLast('/'), json)
        // A refused request and an unknown endpoint both get "{}" with 403.
        val body = (answer?.toString() ?: "{}").toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (answer == null) 403 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun answer(endpoint: String, req: JsonObject): JsonObject? = when (endpoint) {
        "get_nonce" -> getNonce(req)
        "register" -> register(req)
        "authenticate" -> authenticate(req)
        "loggedin" -> if (tokens[req.text("patta")] != null) ok() else error("Сессия муддати тугаган, қайта киринг")
        "repass" -> restorePassword(req)
        "ask" -> ask(req)
        "getqas" -> page(questions.filter {
            // Only an explicit false hides a question. Catid 0 means every category, and search
            // matches title or content ignoring case.
            it.get("published")?.asBoolean != false &&
                (req.number("catid") == 0L || it.getAsJsonObject("category").number("id") == req.number("catid")) &&
                (req.text("search").isEmpty() || it.text("title").contains(req.text("search"), true) ||
                    it.text("content").contains(req.text("search"), true))
        }, req)
        "getuqas" -> getUserQuestions(req)
        "geturl" -> questions.find { it.number("id") == req.text("url").substringAfter("s/").toLongOrNull() }
            ?.let { ok().apply { add("question", it) } } ?: error("Савол топилмади")
        "cats" -> ok().apply { add("categories", categories) }
        "delq" -> delete(req)
        else -> null
    }

    private fun getNonce(req: JsonObject): JsonObject {
        if (req.text("method").isEmpty()) return error("Сўров тури кўрсатилмаган")
        val nonce = newKey()
        // A nonce is bound to method and id, for example "delq:7"; register and ask use an empty
        // id, as in "register:".
        nonces[nonce] = req.text("method") + ":" + req.text("id")
        return ok().apply { addProperty("nonce", nonce) }
    }

    private fun register(req: JsonObject): JsonObject {
        // The nonce is used up before the login is checked, so a duplicate login still costs the
        // nonce.
        if (!takeNonce(req, "register", "")) return error(NONCE_ERROR)
        if (users.any { it.text("login").equals(req.text("login"), true) }) {
            return error("Бу логин билан аввал рўйхатдан ўтилган")
        }
        val user = JsonObject()
        // maxOf throws on an empty list, so the seed must hold at least one user.
        user.addProperty("id", users.maxOf { it.number("id") } + 1)
        user.addProperty("login", req.text("login"))
        // Registration reads the password from "passw", while authenticate compares "password".
        user.addProperty("password", req.text("passw"))
        user.addProperty("name", req.text("name"))
        users.add(user)
        return ok().apply { addProperty("patta", newToken(user)) }
    }

    private fun authenticate(req: JsonObject): JsonObject {
        // Login ignores case; password must match exactly.
        val user = users.find { it.text("login").equals(req.text("login"), true) && it.text("password") == req.text("password") }
            ?: return error("Логин ёки парол нотўғри")
        return ok().apply {
            // Every login issues a new token; earlier tokens stay valid.
            addProperty("patta", newToken(user))
            addProperty("id", user.number("id"))
            addProperty("name", user.text("name"))
        }
    }

    private fun restorePassword(req: JsonObject): JsonObject {
        val user = users.find { it.text("login").equals(req.text("login"), true) }
            ?: return error("Бундай фойдаланувчи топилмади")
        // Stands in for the mail that carries the new password.
        user.addProperty("password", newKey().take(8))
        println("repass: new password for ${user.text("login")}: ${user.text("password")}")
        return ok()
    }

    private fun ask(req: JsonObject): JsonObject {
        // The token is checked first, so a request without login leaves its nonce unused.
        val user = tokens[req.text("patta")] ?: return error(LOGIN_ERROR)
        if (!takeNonce(req, "ask", "")) return error(NONCE_ERROR)
        val category = category(req.number("category")) ?: return error("Савол мавзуси топилмади")
        val question = JsonObject()
        question.addProperty("id", questions.maxOf { it.number("id") } + 1)
        question.addProperty("title", req.text("title"))
        question.addProperty("content", req.text("content"))
        question.add("category", category)
        // Device-zone time in a fixed-width form, so sorting the text in page orders by time.
        question.addProperty("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        question.add("author", author(user))
        question.addProperty("views", 0)
        // Without "publish" the question is hidden from getqas but still listed by getuqas.
        question.addProperty("published", req.get("publish")?.asBoolean ?: false)
        questions.add(question)
        return ok().apply { addProperty("savol", question.number("id")) }
    }

    private fun getUserQuestions(req: JsonObject): JsonObject {
        val user = tokens[req.text("patta")] ?: return error(LOGIN_ERROR)
        return page(questions.filter {
            it.getAsJsonObject("author").number("id") == user.number("id") &&
                !(req.get("q_only")?.asBoolean == true && it.has("answer"))
        }, req)
    }

    private fun delete(req: JsonObject): JsonObject {
        val user = tokens[req.text("patta")] ?: return error(LOGIN_ERROR)
        // The nonce must have been issued for "delq" with the same id text; a number 7 reads as
        // "7".
        if (!takeNonce(req, "delq", req.text("id"))) return error(NONCE_ERROR)
        val question = questions.find { it.number("id") == req.number("id") }
        // An unknown id and another user's question get the same message.
        if (question == null || question.getAsJsonObject("author").number("id") != user.number("id")) {
            return error("Бу саволни ўчира олмайсиз")
        }
        questions.remove(question)
        return ok()
    }

    /** Newest first, 20 a page from start + page * 20. */
    private fun page(list: List<JsonObject>, req: JsonObject): JsonObject {
        // Start 5 and page 2 skip 5 + 2 * 20 = 45 questions.
        val from = (req.number("start") + req.number("page") * PAGE_SIZE).toInt()
        val page = JsonArray()
        // Questions with the same date go by id, newest first.
        list.sortedWith(compareByDescending<JsonObject> { it.text("date") }.thenByDescending { it.number("id") })
            .drop(from).take(PAGE_SIZE).forEach { page.add(it) }
        return ok().apply { add("questions", page) }
    }

    /**
     * The nonce is removed even when method or id do not match, so every nonce is used at most
     * once; an unknown nonce gives null and fails.
     */
    private fun takeNonce(req: JsonObject, method: String, id: String) = nonces.remove(req.text("nonce")) == "$method:$id"

    private fun newToken(user: JsonObject) = newKey().also { tokens[it] = user }

    /**
     * Sixteen random bytes give 32 lowercase hex characters.
     */
    private fun newKey() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun user(id: Long) = users.find { it.number("id") == id }

    private fun category(id: Long) = categories.map { it.asJsonObject }.find { it.number("id") == id }

    private fun author(user: JsonObject) = JsonObject().apply {
        addProperty("id", user.number("id"))
        addProperty("name", user.text("name"))
    }

    private fun ok() = JsonObject().apply { addProperty("status", "ok") }

    private fun error(message: String) = JsonObject().apply {
        addProperty("status", "error")
        addProperty("error", message)
    }

    /**
     * A missing or null field reads as "", and as 0 in number.
     */
    private fun JsonObject.text(name: String): String = get(name)?.takeUnless(JsonElement::isJsonNull)?.asString ?: ""

    private fun JsonObject.number(name: String): Long = get(name)?.takeUnless(JsonElement::isJsonNull)?.asLong ?: 0

    companion object {
        const val PAGE_SIZE = 20
        const val LOGIN_ERROR = "Аввал тизимга киринг"
        const val NONCE_ERROR = "Сўров муддати ўтган, қайта уриниб кўринг"
    }
}
