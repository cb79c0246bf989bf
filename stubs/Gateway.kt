// Stand-in for the gateway, the server this app watches; it is not part of this project.
// In memory, HTTPS on localhost with the self-signed key in stubs/localhost.p12 (password jhagent),
// speaking the API in PROJECT.md. The tests start it in-process; by hand it runs from the start command (README).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Gateway(port: Int = 0, private val out: (String) -> Unit = ::println) {
    private val lock = Object()
    private val tokens = HashSet<String>()
    private val files = HashMap<String, ByteArray>()
    val sessions = LinkedHashMap<String, JSONObject>()
    private var version = 0
    private var code: String? = "%06d".format(SecureRandom().nextInt(1_000_000))
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val base = "https://localhost:${server.address.port}"
    val link = "jhagent://pair?u=$base&p=$code"

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream("stubs/localhost.p12").use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASS) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 400, JSONObject().put("error", "$e")) } }
        server.start()
        out("gateway $base · pairing 링크: $link")
    }

    fun stop() = server.stop(0)

    // 한 번만 쓰는 코드가 맞으면 새 토큰.
    fun pair(p: String): String? = synchronized(lock) {
        if (p != code) return null
        code = null
        UUID.randomUUID().toString().also { tokens.add(it) }
    }

    // 에이전트 쪽: 세션을 sid로 저장(기존 것을 대체)한다.
    fun agent(s: JSONObject) = change {
        if (!s.has("pending")) s.put("pending", JSONArray())
        if (!s.has("files")) s.put("files", JSONArray())
        if (!s.has("updated")) s.put("updated", System.currentTimeMillis() / 1000)
        sessions[s.getString("sid")] = s
    }

    private fun change(f: () -> Unit) = synchronized(lock) { f(); version++; lock.notifyAll() }

    private fun inbox(since: Int, wait: Int): JSONObject = synchronized(lock) {
        val end = System.currentTimeMillis() + wait * 1000L
        while (version == since && end > System.currentTimeMillis()) lock.wait(end - System.currentTimeMillis())
        JSONObject().put("version", version).put("sessions", JSONArray(sessions.values))
    }

    private fun respond(r: JSONObject): Boolean = synchronized(lock) {
        val sid = r.optString("sid"); val rid = r.optString("req_id")
        val p = sessions[sid]?.optJSONArray("pending") ?: return false
        val i = (0 until p.length()).firstOrNull { p.getJSONObject(it).optString("req_id") == rid } ?: return false
        change { p.remove(i) }
        out("응답 $sid/$rid: " + if (r.has("answer")) "답 ${r.getString("answer")}" else if (r.getBoolean("allow")) "허용" else "거부")
        true
    }

    private fun handle(ex: HttpExchange) {
        ex.responseHeaders.apply {
            add("Access-Control-Allow-Origin", "*")
            add("Access-Control-Allow-Headers", "Authorization, Content-Type")
            add("Access-Control-Allow-Methods", "GET, POST, PUT, OPTIONS")
        }
        val path = ex.requestURI.path
        if (ex.requestMethod == "OPTIONS") return send(ex, 204, null)
        val body = ex.requestBody.readBytes()
        if (path == "/v1/pair") {
            val t = pair(JSONObject(String(body)).optString("pairing"))
            return send(ex, if (t == null) 403 else 200, JSONObject().put("token", t))
        }
        val tok = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (synchronized(lock) { tok !in tokens }) return send(ex, 404, JSONObject())
        val q = (ex.requestURI.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val ok = JSONObject()
        when {
            path == "/v1/inbox" ->
                return send(ex, 200, inbox(q["since"]?.toIntOrNull() ?: -1, q["wait"]?.toIntOrNull() ?: 0))
            path == "/v1/respond" -> if (!respond(JSONObject(String(body)))) return send(ex, 404, ok)
            path == "/v1/input" -> JSONObject(String(body)).let { out("입력 ${it.getString("sid")}: ${it.getString("text")}") }
            path == "/v1/agent" -> agent(JSONObject(String(body)))
            path.startsWith("/v1/files/") && ex.requestMethod == "PUT" -> {
                val (sid, name) = path.removePrefix("/v1/files/").split("/", limit = 2)
                change {
                    files["$sid/$name"] = body
                    sessions[sid]?.getJSONArray("files")?.let { f -> if ((0 until f.length()).none { f.getString(it) == name }) f.put(name) }
                }
                out("파일 $sid/$name (${body.size} 바이트)")
            }
            path.startsWith("/v1/files/") -> {
                val f = synchronized(lock) { files[path.removePrefix("/v1/files/")] } ?: return send(ex, 404, ok)
                ex.sendResponseHeaders(200, f.size.toLong()); ex.responseBody.use { it.write(f) }; return
            }
            else -> return send(ex, 404, ok)
        }
        send(ex, 200, ok)
    }

    private fun send(ex: HttpExchange, code: Int, j: JSONObject?) {
        val b = j?.toString()?.toByteArray()
        if (b != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b?.size?.toLong() ?: -1)
        ex.responseBody.use { if (b != null) it.write(b) }
    }

    companion object {
        private val PASS = "jhagent".toCharArray()
    }
}

// 손으로 띄울 때: 포트(기본 8443)를 받아 링크를 출력하고 계속 돈다.
fun main(args: Array<String>) {
    Gateway(args.firstOrNull()?.toInt() ?: 8443)
    Thread.currentThread().join()
}
