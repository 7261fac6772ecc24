/*
 * STAND-IN, not the real service: a small HTTPS server on localhost that plays the company's
 * sign-in server (and, as other parts add their routes, its other servers) for tests and examples.
 * It listens on a free port with the key store that build/android.sh makes (target/localhost.p12,
 * which the test JVM trusts). It serves the paths that PinkfongIDConfig.setBaseUrl derives: the
 * login page, which signs in the browser's account (a new one for go_signup) and redirects to the
 * redirect URI with a code and the state; that redirect page, which hands the code on to the app's
 * oauth2-<name>: scheme; the token endpoint (authorization_code and refresh_token grants); logout;
 * userinfo; geoip-check and the profile page. It keeps the codes and tokens it issued and refuses
 * any other.
 *
 * Use: `val server = StandInServer.start()`, point the config at `server.baseUrl`, add a path with
 * `server.route("/api/v1/items/") { ex -> ex.reply(200, "{}") }` (a `*` segment in a pattern matches
 * any one segment), find the caller's account with `server.userOf(ex)` (by its bearer access
 * token), and `server.close()` at the end.
 */
package kr.co.sysavan.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer private constructor(private val http: HttpsServer) : AutoCloseable {
    class User(val id: Long, val email: String)

    private class Code(val user: User, val redirectUri: String)
    private class Access(val user: User, val expiresAt: Long)

    val baseUrl = "https://localhost:${http.address.port}"
    private val users = ConcurrentHashMap<Long, User>()
    private val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val accessTokens = ConcurrentHashMap<String, Access>()
    private val refreshTokens = ConcurrentHashMap<String, User>()

    /** The account the browser is signed in with: the login page signs this one in. */
    var browserUser = addUser("user1@example.com")
    /** Lifetime of an access token; AppAuth takes one of under 60 seconds as expired at once. */
    var accessTokenSeconds = 3600L
    /** The country that geoip-check reports for this machine. */
    var country = "KR"

    init {
        http.createContext("/") { ex ->
            try {
                val handler = routes.entries.firstOrNull { matches(it.key, ex.requestURI.path) }?.value
                if (handler == null) ex.reply(404, "{\"error\":\"not_found\"}") else handler(ex)
            } catch (e: Exception) {
                ex.reply(500, JSONObject().put("error", e.toString()).toString())
            } finally {
                ex.close()
            }
        }
        route("/androidproxy/*/login") { ex -> login(ex) }
        route("/appredirect/android/*") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            ex.redirect("oauth2-$name:/callback?" + ex.requestURI.rawQuery.orEmpty())
        }
        route("/oauth2/v1/token/") { ex -> token(ex) }
        route("/oauth2/v1/logout/") { ex ->
            val user = userOf(ex) ?: return@route ex.reply(401, "{\"error\":\"invalid_token\"}")
            refreshTokens.remove(ex.params()["refresh_token"])
            accessTokens.remove(bearer(ex))
            ex.reply(200, JSONObject().put("user_id", user.id).toString())
        }
        route("/oauth2/v1/api/userinfo/") { ex ->
            val user = userOf(ex) ?: return@route ex.reply(401, "{\"error\":\"invalid_token\"}")
            ex.reply(200, JSONObject().put("user_id", user.id).put("email", user.email).toString())
        }
        route("/oauth2/v1/api/geoip-check/") { ex ->
            ex.reply(200, JSONObject().put("available", true).put("country", country).toString())
        }
        route("/androidproxy/*/profile") { ex ->
            val user = accessTokens[ex.params()["token"]]?.takeIf { it.expiresAt > now() }?.user
                ?: return@route ex.reply(401, "<p>Not signed in</p>", "text/html")
            ex.reply(200, "<p>Profile of ${user.email}</p>", "text/html")
        }
        MembershipRoutes(this)
    }

    /** Serves [pattern] (a path in which `*` stands for one segment; patterns don't overlap) with [handler]. */
    fun route(pattern: String, handler: (HttpExchange) -> Unit) {
        routes[pattern] = handler
    }

    fun addUser(email: String): User {
        val user = User(users.size + 1L, email)
        users[user.id] = user
        return user
    }

    /** The account whose unexpired access token the request carries as a bearer token. */
    fun userOf(ex: HttpExchange): User? =
        accessTokens[bearer(ex)]?.takeIf { it.expiresAt > now() }?.user

    override fun close() = http.stop(0)

    private fun login(ex: HttpExchange) {
        val p = ex.params()
        val redirectUri = p["redirect_uri"]
        if (p["response_type"] != "code" || redirectUri == null) {
            return ex.reply(400, "<p>Bad request</p>", "text/html")
        }
        if (p["go_signup"] == "true") browserUser = addUser("user${users.size + 1}@example.com")
        val code = newToken()
        codes[code] = Code(browserUser, redirectUri)
        ex.redirect(redirectUri + "?code=" + encode(code) + (p["state"]?.let { "&state=" + encode(it) } ?: ""))
    }

    private fun token(ex: HttpExchange) {
        val p = ex.params()
        val user = when (p["grant_type"]) {
            "authorization_code" -> codes.remove(p["code"].orEmpty())?.takeIf { it.redirectUri == p["redirect_uri"] }?.user
            "refresh_token" -> refreshTokens[p["refresh_token"].orEmpty()]
            else -> return ex.reply(400, "{\"error\":\"unsupported_grant_type\"}")
        } ?: return ex.reply(400, "{\"error\":\"invalid_grant\"}")
        // A refresh grant keeps its refresh token, so the answer carries none.
        val refresh = if (p["refresh_token"] != null) null else newToken().also { refreshTokens[it] = user }
        val expiresAt = now() + accessTokenSeconds * 1000
        val payload = JSONObject().put("user_id", user.id).put("email", user.email).put("exp", expiresAt / 1000)
        val access = listOf("{\"alg\":\"none\",\"typ\":\"JWT\"}", payload.toString(), newToken())
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        accessTokens[access] = Access(user, expiresAt)
        ex.reply(200, JSONObject().put("access_token", access).put("token_type", "Bearer")
            .put("expires_in", accessTokenSeconds).put("refresh_token", refresh).toString())
    }

    private fun bearer(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()

    private fun matches(pattern: String, path: String): Boolean {
        val want = pattern.split('/')
        val have = path.split('/')
        return want.size == have.size && want.indices.all { want[it] == "*" || want[it] == have[it] }
    }

    companion object {
        private val random = SecureRandom()

        /** Starts a server on a free port of localhost. */
        @JvmStatic
        fun start(): StandInServer {
            val storeFile = System.getProperty("javax.net.ssl.trustStore") ?: "target/localhost.p12"
            val password = "changeit".toCharArray()
            val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(storeFile).use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val http = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.httpsConfigurator = HttpsConfigurator(tls)
            return StandInServer(http).also { http.start() }
        }

        private fun now() = System.currentTimeMillis()
        private fun newToken() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
    }
}

/** The query and, for a form POST, the body's fields (it reads the body: call it once). */
fun HttpExchange.params(): Map<String, String> {
    val body = if (requestMethod == "POST") requestBody.readBytes().toString(Charsets.UTF_8) else ""
    return listOf(requestURI.rawQuery.orEmpty(), body).flatMap { it.split('&') }.filter { it.isNotEmpty() }
        .associate { it.substringBefore('=').let(::decode) to it.substringAfter('=', "").let(::decode) }
}

fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

fun HttpExchange.redirect(location: String) {
    responseHeaders.set("Location", location)
    sendResponseHeaders(302, -1)
}

private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
