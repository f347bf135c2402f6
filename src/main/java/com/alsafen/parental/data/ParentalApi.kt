/*
 * Wraps a parental-control server's REST endpoints under /api/v1 as suspend functions that return
 * Result. Each public method trims the base URL, builds an OkHttp request, adds either an API-key
 * and parent-id header pair or a bearer token, and passes the request to execute inside io. io
 * moves the blocking call onto Dispatchers.IO. execute turns a non-2xx response into ApiException,
 * a 204 into Unit, an IOException into a failure, and any other body into whatever the caller's
 * parse lambda returns. The class keeps no mutable state, so one client and one Json instance
 * serve every call.
 */
package com.alsafen.parental.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Timeouts apply per connect, read and write phase. ignoreUnknownKeys lets responses carry fields
 * the DTOs do not declare without failing decoding.
 */
class ParentalApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // io keeps OkHttp's blocking execute off the caller's thread. Every request method here follows
    // the same pattern.
    suspend fun health(baseUrl: String): Result<HealthResponse> = io {
        // The health check sends no authentication headers.
        val req = Request.Builder().url(trimBase(baseUrl) + "/api/v1/health").get().build()
        execute(req) { body -> json.decodeFromString<HealthResponse>(body) }
    }

    suspend fun createParent(baseUrl: String, apiKey: String?, name: String): Result<ParentDto> =
        io {
            val payload = json.encodeToString(CreateParentRequest(name = name.trim()))
            val b = Request.Builder()
                .url(trimBase(baseUrl) + "/api/v1/parents")
                .post(payload.toRequestBody(JSON))
            // When apiKey is null or blank no X-Api-Key header is added, and the request goes out
            // without one.
            addKey(b, apiKey)
            execute(b.build()) { body -> json.decodeFromString<ParentDto>(body) }
        }

    suspend fun listParents(baseUrl: String, apiKey: String?): Result<List<ParentDto>> =
        io {
            val b = Request.Builder().url(trimBase(baseUrl) + "/api/v1/parents").get()
            addKey(b, apiKey)
            execute(b.build()) { body -> json.decodeFromString<List<ParentDto>>(body) }
        }

    suspend fun deleteParent(
        baseUrl: String,
        apiKey: String?,
        parentId: String,
    ): Result<Unit> = io {
        val id = parentId.trim()
        val b = Request.Builder().url(trimBase(baseUrl) + "/api/v1/parents/" + id).delete()
        addKey(b, apiKey)
        // The empty lambda yields Unit whether the server answers 204, which never reaches parse,
        // or 200 with a body, which is read and ignored.
        execute(b.build()) { }
    }

    suspend fun listChildren(baseUrl: String, apiKey: String?, parentId: String): Result<List<ChildDto>> =
        io {
            val b = Request.Builder()
                .url(trimBase(baseUrl) + "/api/v1/children?parent_id=" + urlEncode(parentId.trim()))
                .get()
            addKey(b, apiKey)
            // The untrimmed id is passed in because addParentId trims it itself and skips the
            // header when it is blank.
            addParentId(b, parentId)
            execute(b.build()) { body -> json.decodeFromString<List<ChildDto>>(body) }
        }

    suspend fun getChild(
        baseUrl: String,
        apiKey: String?,
        parentId: String,
        id: String,
    ): Result<ChildDto> = io {
        val b = Request.Builder().url(trimBase(baseUrl) + "/api/v1/children/" + id.trim()).get()
        addKey(b, apiKey)
        addParentId(b, parentId)
        execute(b.build()) { body -> json.decodeFromString<ChildDto>(body) }
    }

    suspend fun createChild(
        baseUrl: String,
        apiKey: String?,
        parentId: String?,
        req: CreateChildRequest,
    ): Result<ChildDto> = io {
        val payload = json.encodeToString(req)
        val b = Request.Builder()
            .url(trimBase(baseUrl) + "/api/v1/children")
            .post(payload.toRequestBody(JSON))
        addKey(b, apiKey)
        // parentId is optional here, so a null or blank value sends no X-Parent-Id header.
        if (!parentId.isNullOrBlank()) addParentId(b, parentId)
        execute(b.build()) { body -> json.decodeFromString<ChildDto>(body) }
    }

    suspend fun claimChildByCode(
        baseUrl: String,
        apiKey: String?,
        parentId: String,
        pairingCode: String,
    ): Result<ChildDto> = io {
        // The parent id travels both in the JSON body and in the X-Parent-Id header.
        val payload = json.encodeToString(
            ClaimChildByCodeRequest(parentId = parentId.trim(), pairingCode = pairingCode.trim()),
        )
        val b = Request.Builder()
            .url(trimBase(baseUrl) + "/api/v1/pairing/claim")
            .post(payload.toRequestBody(JSON))
        addKey(b, apiKey)
        addParentId(b, parentId)
        execute(b.build()) { body -> json.decodeFromString<ChildDto>(body) }
    }

    suspend fun registerChildForPairing(
        baseUrl: String,
        name: String,
        publicKey: String,
    ): Result<ChildRegisterResponse> = io {
        // This pairing call carries no API key or parent id. The name and public key are trimmed
        // before serialization.
        val payload = json.encodeToString(ChildRegisterRequest(name = name.trim(), publicKey = publicKey.trim()))
        val req = Request.Builder()
            .url(trimBase(baseUrl) + "/api/v1/pairing/child-register")
            .post(payload.toRequestBody(JSON))
            .build()
        execute(req) { body -> json.decodeFromString<ChildRegisterResponse>(body) }
    }

    suspend fun regeneratePairingCode(
        baseUrl: String,
        childId: String,
        bearerToken: String,
    ): Result<RegeneratePairingResponse> =
        io {
            // The payload variable is named body, so the parse lambda uses bodyStr to avoid
            // shadowing it. The token is trimmed inside the Authorization header.
            val body = json.encodeToString(RegeneratePairingRequest(childId = childId.trim()))
            val req = Request.Builder()
                .url(trimBase(baseUrl) + "/api/v1/pairing/regenerate-code")
                .post(body.toRequestBody(JSON))
                .header("Authorization", "Bearer ${bearerToken.trim()}")
                .build()
            execute(req) { bodyStr -> json.decodeFromString<RegeneratePairingResponse>(bodyStr) }
        }

    suspend fun deleteChild(
        baseUrl: String,
        apiKey: String?,
        parentId: String,
        id: String,
    ): Result<Unit> = io {
        val b = Request.Builder().url(trimBase(baseUrl) + "/api/v1/children/" + id.trim()).delete()
        addKey(b, apiKey)
        addParentId(b, parentId)
        execute(b.build()) { }
    }

    suspend fun getBlockedServicesCatalog(baseUrl: String, apiKey: String?): Result<BlockedServicesCatalogResponse> =
        io {
            val b = Request.Builder()
                .url(trimBase(baseUrl) + "/api/v1/blocked-services/catalog")
                .get()
            addKey(b, apiKey)
            execute(b.build()) { body -> json.decodeFromString<BlockedServicesCatalogResponse>(body) }
        }

    suspend fun getChildBlockedServices(
        baseUrl: String,
        apiKey: String?,
        parentId: String,
        childId: String,
    ): Result<ChildBlockedServicesDto> = io {
        val b = Request.Builder()
            .url(trimBase(baseUrl) + "/api/v1/children/" + childId.trim() + "/blocked-services")
            .get()
        addKey(b, apiKey)
        addParentId(b, parentId)
        execute(b.build()) { body -> json.decodeFromString<ChildBlockedServicesDto>(body) }
    }

    suspend fun patchChildBlockedServices(
        baseUrl: String,
        apiKey: String?,
        parentId: String,
        childId: String,
        blockedServiceIds: List<String>,
        scheduleWrite: ChildBlockedScheduleWriteMode = ChildBlockedScheduleWriteMode.Omit,
        schedule: BlockedServicesScheduleDto? = null,
    ): Result<ChildBlockedServicesDto> = io {
        // The payload is built by hand so that an absent schedule and a null schedule stay
        // distinct. With ids ["a","b"], Omit produces {"blocked_service_ids":["a","b"]}, while
        // Clear adds "blocked_services_schedule":null.
        val payload = buildJsonObject {
            put(
                "blocked_service_ids",
                JsonArray(blockedServiceIds.map { JsonPrimitive(it) }),
            )
            when (scheduleWrite) {
                ChildBlockedScheduleWriteMode.Omit -> { }
                ChildBlockedScheduleWriteMode.Clear -> put("blocked_services_schedule", JsonNull)
                ChildBlockedScheduleWriteMode.Set -> {
                    // Set with no schedule given falls back to a BlockedServicesScheduleDto built
                    // from "Local" alone, so Set always writes an object, never null.
                    val s = schedule ?: BlockedServicesScheduleDto("Local")
                    put("blocked_services_schedule", json.encodeToJsonElement(s))
                }
            }
        }
        // The JsonElement serializer is passed explicitly because the built object is a JsonObject
        // rather than a serializable DTO.
        val payloadStr = json.encodeToString(JsonElement.serializer(), payload)
        val b = Request.Builder()
            .url(trimBase(baseUrl) + "/api/v1/children/" + childId.trim() + "/blocked-services")
            .patch(payloadStr.toRequestBody(JSON))
        addKey(b, apiKey)
        addParentId(b, parentId)
        execute(b.build()) { body -> json.decodeFromString<ChildBlockedServicesDto>(body) }
    }

    suspend fun childConfig(
        baseUrl: String,
        apiKey: String?,
        parentId: String?,
        bearerToken: String?,
        id: String,
    ): Result<WireGuardConfigResponse> = io {
        val b = Request.Builder().url(trimBase(baseUrl) + "/api/v1/children/" + id.trim() + "/config").get()
        // A non-blank bearer token takes precedence. In that case neither X-Api-Key nor
        // X-Parent-Id is sent, even if both are supplied.
        if (!bearerToken.isNullOrBlank()) {
            b.header("Authorization", "Bearer ${bearerToken.trim()}")
        } else {
            addKey(b, apiKey)
            if (!parentId.isNullOrBlank()) addParentId(b, parentId)
        }
        execute(b.build()) { body -> json.decodeFromString<WireGuardConfigResponse>(body) }
    }

    // Request.Builder throws IllegalArgumentException for a stored server URL that is not http(s),
    // such as one saved without "http://", and for a key or id it cannot send as a header; that
    // becomes a failure like an unreachable server. A decoding error from parse still propagates.
    private suspend fun <T> io(block: () -> Result<T>): Result<T> = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: IllegalArgumentException) {
            // SerializationException is a subclass of IllegalArgumentException in
            // kotlinx.serialization, so without this check the catch below would swallow decoding
            // errors.
            if (e is SerializationException) throw e
            Result.failure(e)
        }
    }

    private fun addKey(b: Request.Builder, apiKey: String?) {
        // The header value is trimmed so that stray whitespace in a stored key is not sent.
        if (!apiKey.isNullOrBlank()) b.header("X-Api-Key", apiKey.trim())
    }

    private fun addParentId(b: Request.Builder, parentId: String) {
        if (parentId.isNotBlank()) b.header("X-Parent-Id", parentId.trim())
    }

    // Removes surrounding spaces and every trailing slash, so " host// " becomes "host". Appending
    // "/api/v1/..." then never produces a double slash.
    private fun trimBase(base: String): String = base.trim().trimEnd('/')

    // URLEncoder uses form encoding, so a space becomes "+" and a slash becomes "%2F".
    private fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8.name())

    private fun <T> execute(req: Request, parse: (String) -> T): Result<T> {
        return try {
            // use closes the response, and with it the connection, on every branch, including when
            // parse throws.
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A body that is not JSON, or does not match ApiErrorBody, yields null here
                    // instead of an exception.
                    val err = runCatching { json.decodeFromString<ApiErrorBody>(body) }.getOrNull()
                    // The first non-blank value wins: message, then error, then the raw body, then
                    // a status line. A 404 with an empty body gives "HTTP 404", and
                    // {"error":"x","message":""} gives "x".
                    val msg = when {
                        !err?.message.isNullOrBlank() -> err!!.message!!
                        !err?.error.isNullOrBlank() -> err!!.error!!
                        else -> body.ifBlank { "HTTP ${resp.code}" }
                    }
                    Result.failure(ApiException(resp.code, msg))
                } else if (resp.code == 204) {
                    // No Content: there is nothing to parse, so Unit is returned as the result.
                    @Suppress("UNCHECKED_CAST")
                    Result.success(Unit as T)
                } else {
                    // Exceptions thrown by parse are not caught here. They rise to io, which
                    // rethrows SerializationException.
                    Result.success(parse(body))
                }
            }
        } catch (e: IOException) {
            // Connection failures and timeouts surface as IOException and come back as a failed
            // Result instead of being thrown.
            Result.failure(e)
        }
    }

    companion object {
        /**
         * Shared media type for every POST and PATCH body this class sends.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
