// Stand-in for the parental HTTP API, which can't be had here: a small in-memory server with every
// endpoint that the app's ParentalApi calls, answering in the JSON shapes of the app's DTOs.
// Run: see the README (main below: port, then API key).
package parentalapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val server = ParentalApiServer(args.getOrElse(1) { "demo-key" }, args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Parental API stand-in on http://127.0.0.1:${server.port} with API key ${server.apiKey}")
}

class ParentalApiServer(val apiKey: String, port: Int = 0) {
    private class Fail(val status: Int, message: String) : Exception(message)

    private class Child(val id: String, val name: String, val publicKey: String, var parentId: String?, val ip: String) {
        val token: String = UUID.randomUUID().toString()
        var code: String? = null
        var codeExpires: Instant = Instant.EPOCH
        var blocked: List<String> = emptyList()
        var schedule: JsonElement = JsonNull
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val parents = LinkedHashMap<String, String>()
    private val children = LinkedHashMap<String, Child>()
    private var nextHost = 2
    private val serverPublicKey = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded
        .let { Base64.getEncoder().encodeToString(it.copyOfRange(it.size - 32, it.size)) }
    private val catalog = listOf(
        Triple("youtube", "YouTube", "video"), Triple("twitch", "Twitch", "video"), Triple("netflix", "Netflix", "video"),
        Triple("tiktok", "TikTok", "social"), Triple("instagram", "Instagram", "social"), Triple("snapchat", "Snapchat", "social"),
        Triple("roblox", "Roblox", "games"), Triple("steam", "Steam", "games"),
    )
    private val groups = mapOf("video" to "Video", "social" to "Social networks", "games" to "Games")

    val port: Int get() = http.address.port

    fun start(): ParentalApiServer = apply {
        http.createContext("/") { ex -> ex.use { respond(it) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun respond(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(ex) }
        } catch (e: Fail) {
            e.status to buildJsonObject { put("error", e.message) }
        } catch (e: IllegalArgumentException) {
            400 to buildJsonObject { put("error", "Bad request: ${e.message}") }
        }
        if (body == null) {
            ex.sendResponseHeaders(status, -1)
            return
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Pair<Int, JsonElement?> {
        val path = ex.requestURI.path.trimEnd('/')
        if (!path.startsWith("/api/v1/")) throw Fail(404, "No such endpoint")
        val p = path.removePrefix("/api/v1/").split('/')
        val get = ex.requestMethod == "GET"
        val post = ex.requestMethod == "POST"
        // Endpoints that a child's phone or anyone may call, without the API key.
        when {
            p == listOf("health") && get -> return 200 to buildJsonObject { put("status", "ok"); put("database", "memory") }
            p == listOf("pairing", "child-register") && post -> return register(body(ex))
            p == listOf("pairing", "regenerate-code") && post -> return regenerate(ex)
            p.size == 3 && p[0] == "children" && p[2] == "config" && get && bearer(ex) != null -> {
                val child = children[p[1]]?.takeIf { it.token == bearer(ex) } ?: throw Fail(403, "Token does not belong to this child")
                return 200 to config(ex, child)
            }
        }
        if (ex.requestHeaders.getFirst("X-Api-Key") != apiKey) throw Fail(401, "Invalid API key")
        val parentHeader = ex.requestHeaders.getFirst("X-Parent-Id")
        fun owned(id: String) = children[id]?.takeIf { it.parentId == parentHeader } ?: throw Fail(404, "Child not found")
        return when {
            p == listOf("parents") && get -> 200 to JsonArray(parents.map { (id, name) -> parentJson(id, name) })
            p == listOf("parents") && post -> {
                val name = body(ex).string("name")?.trim().orEmpty().ifEmpty { throw Fail(400, "name is required") }
                val id = UUID.randomUUID().toString()
                parents[id] = name
                201 to parentJson(id, name)
            }
            p.size == 2 && p[0] == "parents" && ex.requestMethod == "DELETE" -> {
                parents.remove(p[1]) ?: throw Fail(404, "Parent not found")
                204 to null
            }
            p == listOf("children") && get -> {
                val parentId = query(ex)["parent_id"] ?: parentHeader
                200 to JsonArray(children.values.filter { it.parentId != null && it.parentId == parentId }.map { childJson(it) })
            }
            p == listOf("children") && post -> {
                val b = body(ex)
                val parentId = b.string("parent_id") ?: parentHeader
                if (parentId != null && parentId !in parents) throw Fail(404, "Parent not found")
                201 to childJson(newChild(b, parentId))
            }
            p.size == 2 && p[0] == "children" && get -> 200 to childJson(owned(p[1]))
            p.size == 2 && p[0] == "children" && ex.requestMethod == "DELETE" -> {
                children.remove(owned(p[1]).id)
                204 to null
            }
            p == listOf("pairing", "claim") && post -> {
                val b = body(ex)
                val parentId = b.string("parent_id")?.takeIf { it in parents } ?: throw Fail(404, "Parent not found")
                val code = b.string("pairing_code")
                val child = children.values.firstOrNull { it.code != null && it.code == code && Instant.now() < it.codeExpires }
                    ?: throw Fail(404, "Invalid or expired pairing code")
                child.parentId = parentId
                child.code = null
                200 to childJson(child)
            }
            p == listOf("blocked-services", "catalog") && get -> 200 to buildJsonObject {
                put("services", JsonArray(catalog.map { (id, name, group) -> buildJsonObject { put("id", id); put("name", name); put("group_id", group) } }))
                put("groups", JsonArray(groups.map { (id, name) -> buildJsonObject { put("id", id); put("name", name) } }))
            }
            p.size == 3 && p[0] == "children" && p[2] == "blocked-services" && get -> 200 to blockedJson(owned(p[1]))
            p.size == 3 && p[0] == "children" && p[2] == "blocked-services" && ex.requestMethod == "PATCH" -> {
                val child = owned(p[1])
                val b = body(ex)
                b["blocked_service_ids"]?.let { ids -> child.blocked = ids.jsonArray.map { it.jsonPrimitive.content }.distinct() }
                // An absent schedule is kept, null clears it, an object replaces it.
                if ("blocked_services_schedule" in b) child.schedule = checkSchedule(b.getValue("blocked_services_schedule"))
                200 to blockedJson(child)
            }
            p.size == 3 && p[0] == "children" && p[2] == "config" && get -> 200 to config(ex, owned(p[1]))
            else -> throw Fail(404, "No such endpoint: ${ex.requestMethod} $path")
        }
    }

    private fun register(b: JsonObject): Pair<Int, JsonElement> {
        val child = newChild(b, null)
        newCode(child)
        return 201 to buildJsonObject {
            put("child_id", child.id)
            put("pairing_code", child.code)
            put("access_token", child.token)
            put("expires_at", child.codeExpires.toString())
            put("assigned_ip", child.ip)
            put("name", child.name)
            put("public_key", child.publicKey)
        }
    }

    private fun regenerate(ex: HttpExchange): Pair<Int, JsonElement> {
        val child = children.values.firstOrNull { it.token == bearer(ex) } ?: throw Fail(401, "Invalid access token")
        if (body(ex).string("child_id") != child.id) throw Fail(403, "Token does not belong to this child")
        newCode(child)
        return 200 to buildJsonObject { put("pairing_code", child.code); put("expires_at", child.codeExpires.toString()) }
    }

    private fun newChild(b: JsonObject, parentId: String?): Child {
        val name = b.string("name")?.trim().orEmpty().ifEmpty { throw Fail(400, "name is required") }
        val key = b.string("public_key")?.trim().orEmpty()
        if (runCatching { Base64.getDecoder().decode(key).size }.getOrNull() != 32) throw Fail(400, "public_key must be a 32-byte base64 key")
        val ip = "10.8.${nextHost / 254}.${nextHost % 254 + 1}".also { nextHost++ }
        return Child(UUID.randomUUID().toString(), name, key, parentId, ip).also { children[it.id] = it }
    }

    private fun newCode(child: Child) {
        val taken = children.values.filter { Instant.now() < it.codeExpires }.mapNotNull { it.code }.toSet()
        child.code = generateSequence { "%04d".format(random.nextInt(10000)) }.first { it !in taken }
        child.codeExpires = Instant.now().plus(Duration.ofMinutes(15))
    }

    private fun config(ex: HttpExchange, child: Child) = buildJsonObject {
        put("child_id", child.id)
        put("server_public_key", serverPublicKey)
        put("endpoint", "${ex.localAddress.address.hostAddress}:51820")
        put("client_address", "${child.ip}/32")
        put("allowed_ips", buildJsonArray { add(JsonPrimitive("0.0.0.0/0")) })
        put("dns", buildJsonArray { add(JsonPrimitive("10.8.0.1")) })
        put("persistent_keepalive", 25)
    }

    // A schedule needs its time zone; each day present is a window of milliseconds within one day.
    private fun checkSchedule(s: JsonElement): JsonElement {
        if (s is JsonNull) return s
        val o = s as? JsonObject ?: throw Fail(400, "blocked_services_schedule must be an object or null")
        if ((o["time_zone"] as? JsonPrimitive)?.isString != true) throw Fail(400, "time_zone is required")
        for (day in listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")) {
            val range = o[day]?.takeIf { it !is JsonNull }?.jsonObject ?: continue
            val start = range["start"]?.jsonPrimitive?.doubleOrNull
            val end = range["end"]?.jsonPrimitive?.doubleOrNull
            if (start == null || end == null || start < 0 || end > 86_400_000 || start >= end) throw Fail(400, "$day: invalid range")
        }
        return o
    }

    private fun parentJson(id: String, name: String) = buildJsonObject { put("id", id); put("name", name) }

    private fun childJson(c: Child) = buildJsonObject {
        put("id", c.id)
        put("name", c.name)
        put("public_key", c.publicKey)
        put("parent_id", c.parentId)
        put("assigned_ip", c.ip)
    }

    private fun blockedJson(c: Child) = buildJsonObject {
        put("child_id", c.id)
        put("blocked_service_ids", JsonArray(c.blocked.map { JsonPrimitive(it) }))
        put("blocked_services_schedule", c.schedule)
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun body(ex: HttpExchange): JsonObject =
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { throw Fail(400, "Body must be a JSON object") }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
