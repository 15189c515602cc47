// Stand-in for the online APIs S-Key calls (not reachable here): the Grok API (GET /models and the streaming
// POST /responses that AiWriting uses), the speech-to-text endpoint (POST /audio/transcriptions, multipart model + WAV
// file) and the Google Cloud Translation v2 endpoint (POST /translate?key=...). A local HTTPS server on 127.0.0.1 with a
// self-signed certificate for localhost made at start; every answer is computed from its request.
package io.secure.keyboard.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.secure.keyboard.data.ApiConfiguration
import io.secure.keyboard.data.ApiConfigurationStore
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Usage: `val api = ApiStandIn().start()` (also makes HttpsURLConnection trust it), then
 * `api.configure(context)` to save an ApiConfiguration pointing at it; `api.close()` at the end.
 * [requests] lists "METHOD /path" of every request received (" after <id>" added when a /responses request continues
 * the conversation of response <id>).
 */
class ApiStandIn : AutoCloseable {
    private val dir = File(System.getProperty("java.io.tmpdir"), "skey-api-${UUID.randomUUID()}")
    private var server: HttpsServer? = null
    private val responses = CopyOnWriteArrayList<String>()
    val requests = CopyOnWriteArrayList<String>()
    lateinit var baseUrl: String
        private set

    fun start(): ApiStandIn {
        // The JDK's TLS cannot use the EC parameters of Conscrypt (which Robolectric installs first), so it is taken out.
        Security.getProviders().filter { it.javaClass.name.startsWith("org.conscrypt.") }.forEach { Security.removeProvider(it.name) }
        dir.mkdirs()
        val pass = "standin".toCharArray()
        val keys = File(dir, "keys.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keys.path, "-storepass", String(pass), "-keypass", String(pass),
        ).redirectErrorStream(true).start()
        val log = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $log" }
        val keyStore = KeyStore.getInstance("PKCS12", "SUN").apply { keys.inputStream().use { load(it, pass) } }
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, pass); setCertificateEntry("localhost", keyStore.getCertificate("localhost"))
        }
        val serverContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, pass) }.keyManagers, null, null)
        }
        val clientContext = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trust) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        HttpsURLConnection.setDefaultHostnameVerifier { host, session -> host == "localhost" || defaultVerifier.verify(host, session) }
        // Each streamed event leaves at once instead of waiting for the previous one's acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true")
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(serverContext)
        https.executor = Executors.newCachedThreadPool { Thread(it, "api-stand-in").apply { isDaemon = true } }
        https.createContext("/") { exchange ->
            try { handle(exchange) } catch (e: Exception) { runCatching { send(exchange, 500, "{}") } } finally { exchange.close() }
        }
        https.start()
        server = https
        baseUrl = "https://localhost:${https.address.port}"
        return this
    }

    /** Saves an ApiConfiguration whose Grok, speech-to-text and Google URLs point here, with [key] for all three. */
    fun configure(context: Context, key: String = "stand-in-key", model: String = "grok-writer"): ApiConfiguration =
        ApiConfigurationStore(context).save(
            ApiConfiguration(
                grokUrl = baseUrl, grokKey = key, grokModel = model,
                voiceUrl = "$baseUrl/audio/transcriptions", voiceKey = key, voiceModel = "speech-$model",
                googleUrl = "$baseUrl/translate", googleKey = key,
            ),
        )

    override fun close() {
        server?.stop(0)
        server = null
        dir.deleteRecursively()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val previous = if (path == "/responses") runCatching { JSONObject(body.toString(Charsets.UTF_8)).optString("previous_response_id") }.getOrNull() else null
        requests += "${exchange.requestMethod} $path" + if (previous.isNullOrEmpty()) "" else " after $previous"
        if (path == "/translate") {
            val key = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("key=") }?.let { URLDecoder.decode(it.substring(4), "UTF-8") }.orEmpty()
            // Any non-blank key is accepted; Google's Cloud Translation service rejects a key it
            // does not recognise.
            if (key.isBlank()) return send(exchange, 401, """{"error":{"message":"missing key"}}""")
            val request = JSONObject(body.toString(Charsets.UTF_8))
            val translation = JSONObject().put("translatedText", translate(request.getString("q"), request.getString("target")))
            return send(exchange, 200, JSONObject().put("data", JSONObject().put("translations", JSONArray().put(translation))).toString())
        }
        val key = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        // Any non-blank bearer token is accepted, while the real APIs refuse keys they did not
        // issue.
        if (key.isBlank()) return send(exchange, 401, """{"error":"missing bearer key"}""")
        when {
            path == "/models" && exchange.requestMethod == "GET" -> {
                val hash = sha(key).take(6)
                // Model ids are built from a hash of the key, not taken from the provider's actual
                // model list.
                val data = JSONArray().put(JSONObject().put("id", "grok-writer-$hash")).put(JSONObject().put("id", "grok-fast-$hash"))
                send(exchange, 200, JSONObject().put("data", data).toString())
            }
            path == "/responses" && exchange.requestMethod == "POST" -> respond(exchange, JSONObject(body.toString(Charsets.UTF_8)))
            path == "/audio/transcriptions" && exchange.requestMethod == "POST" -> transcribe(exchange, body)
            else -> send(exchange, 404, """{"error":"not found"}""")
        }
    }

    /**
     * Streams, as server-sent events, the user text rewritten per the instructions: "upper" in them upper-cases it,
     * otherwise each line is wrapped in 「」. A previous_response_id must be one this server issued.
     */
    private fun respond(exchange: HttpExchange, request: JSONObject) {
        val previous = request.optString("previous_response_id")
        if (previous.isNotEmpty() && previous !in responses) return send(exchange, 404, """{"error":"response not found"}""")
        val instructions = request.optString("instructions")
        val input = request.get("input").let { if (it is JSONArray) it.getJSONObject(it.length() - 1).getString("content") else it.toString() }
        val output = if (instructions.contains("upper", true)) input.uppercase() else input.lines().joinToString("\n") { "「$it」" }
        val id = "resp_" + sha(instructions + input + responses.size).take(24)
        responses += id
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.let { out ->
            fun event(data: JSONObject) { out.write("event: ${data.getString("type")}\ndata: $data\n\n".toByteArray()); out.flush() }
            event(JSONObject().put("type", "response.created").put("response", JSONObject().put("id", id)))
            // The output goes out in fixed four-character deltas 20 ms apart, not in pieces as a
            // model produces them.
            output.chunked(4).forEach { event(JSONObject().put("type", "response.output_text.delta").put("delta", it)); Thread.sleep(20) }
            event(JSONObject().put("type", "response.completed").put("response", JSONObject().put("id", id).put("status", "completed")))
        }
    }

    /** Describes the WAV it receives: its length and how many separate loud stretches (tones) it holds. */
    private fun transcribe(exchange: HttpExchange, body: ByteArray) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) return send(exchange, 400, """{"error":"not multipart"}""")
        val parts = split(body, "--$boundary".toByteArray())
        fun part(name: String) = parts.firstOrNull { String(it, 0, minOf(it.size, 300), Charsets.ISO_8859_1).contains("name=\"$name\"") }
            ?.let { p -> val start = indexOf(p, "\r\n\r\n".toByteArray(), 0) + 4; p.copyOfRange(start, p.size - 2) }
        val model = part("model")?.toString(Charsets.UTF_8).orEmpty()
        val wav = part("file")
        if (model.isBlank() || wav == null || wav.size < 44 || String(wav, 0, 4, Charsets.ISO_8859_1) != "RIFF") {
            return send(exchange, 400, """{"error":"model and WAV file required"}""")
        }
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val rate = header.getInt(24).coerceAtLeast(1)
        val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val window = rate / 50
        var tones = 0
        var loud = false
        for (start in 0 until samples.limit() step window) {
            val end = minOf(start + window, samples.limit())
            val rms = Math.sqrt((start until end).sumOf { samples.get(it).toDouble() * samples.get(it) } / (end - start))
            if (rms > 1000 && !loud) tones++
            loud = rms > 1000
        }
        val text = "录音%.1f秒，%d段声音".format(samples.limit().toDouble() / rate, tones)
        send(exchange, 200, JSONObject().put("text", text).toString())
    }

    private fun split(data: ByteArray, separator: ByteArray): List<ByteArray> {
        val parts = mutableListOf<ByteArray>()
        var at = indexOf(data, separator, 0)
        while (at >= 0) {
            val next = indexOf(data, separator, at + separator.size)
            if (next < 0) break
            parts += data.copyOfRange(at + separator.size + 2, next)
            at = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int =
        (from..data.size - target.size).firstOrNull { i -> target.indices.all { data[i + it] == target[it] } } ?: -1

    private fun send(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /** Reversible: the code points of q in reverse order, tagged with the target language; translate(translate(q)) gives q back. */
        fun translate(q: String, target: String): String {
            val tag = Regex("^\\[[a-zA-Z-]+] ")
            val text = tag.find(q)?.let { q.substring(it.value.length) } ?: q
            // Reverses the text instead of translating it and prefixes a [target] tag, which a
            // real Cloud Translation result does not carry.
            return "[$target] " + text.codePoints().toArray().reversed().joinToString("") { String(Character.toChars(it)) }
        }
    }
}
