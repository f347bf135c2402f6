/*
 * Keeps app settings, child-device pairing data and the parent profile in a Preferences DataStore,
 * fetched through getDataStore(context) at each use. Reads go through the settings flow, which
 * turns each stored snapshot into a DemoSettings and fills in defaults for absent keys. Writes go
 * through suspend setters, each running one edit transaction. The recent-parents list is stored as
 * one JSON string, so callers pass in the current JSON; removeParentProfileLocally and
 * rememberParentFromStore decode it, change the list and write it back.
 */
package com.alsafen.parental.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString

class DemoPreferences(private val context: Context) {
    companion object {
        const val DEFAULT_BASE = "https://api.example"
        const val DEFAULT_API_KEY = "YOUR_API_KEY"

        val KEY_BASE_URL = stringPreferencesKey("base_url")
        val KEY_API_KEY = stringPreferencesKey("api_key")
        val KEY_ONBOARDING = booleanPreferencesKey("onboarding_done")
        val KEY_LAST_ROLE = stringPreferencesKey("last_role")
        val KEY_CHILD_ID = stringPreferencesKey("child_id")
        val KEY_CHILD_PRIV = stringPreferencesKey("child_private_key_b64")
        val KEY_CHILD_PUB = stringPreferencesKey("child_public_key_b64")
        val KEY_PARENT_ID = stringPreferencesKey("parent_id")
        val KEY_PARENT_NAME = stringPreferencesKey("parent_name")
        val KEY_RECENT_PARENTS = stringPreferencesKey("recent_parents_json")
        val KEY_CHILD_ACCESS_TOKEN = stringPreferencesKey("child_access_token")
        val KEY_PAIRING_EXPIRES = stringPreferencesKey("pairing_expires_at")
        val KEY_PAIRING_CODE = stringPreferencesKey("pairing_code_display")
    }

    /**
     * The store is looked up here on each call rather than held in a field; the settings flow and
     * every setter go through this method.
     */
    private fun getDs(): DataStore<Preferences> = getDataStore(context)

    /**
     * A blank base URL or API key counts as unset and falls back to the constants above. Other
     * absent strings become empty, the recent list becomes "[]", onboarding becomes false and
     * lastRole stays null.
     */
    val settings: Flow<DemoSettings> = getDs().data.map { p ->
        DemoSettings(
            baseUrl = p[KEY_BASE_URL]?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE,
            apiKey = p[KEY_API_KEY]?.takeIf { it.isNotBlank() } ?: DEFAULT_API_KEY,
            onboardingDone = p[KEY_ONBOARDING] ?: false,
            lastRole = p[KEY_LAST_ROLE],
            childId = p[KEY_CHILD_ID] ?: "",
            childPrivateKeyB64 = p[KEY_CHILD_PRIV] ?: "",
            childPublicKeyB64 = p[KEY_CHILD_PUB] ?: "",
            parentId = p[KEY_PARENT_ID] ?: "",
            parentName = p[KEY_PARENT_NAME] ?: "",
            recentParentsJson = p[KEY_RECENT_PARENTS] ?: "[]",
            childAccessToken = p[KEY_CHILD_ACCESS_TOKEN] ?: "",
            pairingExpiresAt = p[KEY_PAIRING_EXPIRES] ?: "",
            pairingCodeDisplay = p[KEY_PAIRING_CODE] ?: ""
        )
    }

    /**
     * Trims spaces and then trailing slashes, so " host/api// " is stored as "host/api".
     */
    suspend fun setBaseUrl(v: String): Preferences = getDs().edit { it[KEY_BASE_URL] = v.trim().trimEnd('/') }
    suspend fun setApiKey(v: String): Preferences = getDs().edit { it[KEY_API_KEY] = v.trim() }
    suspend fun setOnboardingDone(v: Boolean): Preferences = getDs().edit { it[KEY_ONBOARDING] = v }
    /**
     * Null deletes the key instead of storing an empty string, so the settings flow reports
     * lastRole as null again.
     */
    suspend fun setLastRole(v: String?): Preferences =
        getDs().edit { p ->
            if (v == null) {
                p.remove(KEY_LAST_ROLE)
            } else {
                p[KEY_LAST_ROLE] = v
            }
        }

    suspend fun setChildId(v: String): Preferences = getDs().edit { it[KEY_CHILD_ID] = v.trim() }
    suspend fun setChildPrivateKeyB64(v: String): Preferences = getDs().edit { it[KEY_CHILD_PRIV] = v.trim() }
    suspend fun setChildPublicKeyB64(v: String): Preferences = getDs().edit { it[KEY_CHILD_PUB] = v.trim() }

    suspend fun setParentId(v: String): Preferences = getDs().edit { it[KEY_PARENT_ID] = v.trim() }
    suspend fun setParentName(v: String): Preferences = getDs().edit { it[KEY_PARENT_NAME] = v.trim() }
    /**
     * Stored exactly as given, without the trimming the other string setters apply.
     */
    suspend fun setRecentParentsJson(v: String): Preferences = getDs().edit { it[KEY_RECENT_PARENTS] = v }

    suspend fun setChildAccessToken(v: String): Preferences = getDs().edit { it[KEY_CHILD_ACCESS_TOKEN] = v.trim() }
    suspend fun setPairingExpiresAt(v: String): Preferences = getDs().edit { it[KEY_PAIRING_EXPIRES] = v.trim() }
    suspend fun setPairingCodeDisplay(v: String): Preferences = getDs().edit { it[KEY_PAIRING_CODE] = v.trim() }

    /**
     * Returns without writing anything when the trimmed id is empty. If recentJson cannot be
     * decoded, the list is written back empty rather than left unchanged. The stored parent id and
     * name are removed in the same transaction as the list rewrite.
     */
    suspend fun removeParentProfileLocally(recentJson: String, parentId: String) {
        val id = parentId.trim()
        if (id.isEmpty()) return
        val next = runCatching {
            json.decodeFromString(ListSerializer(SavedParent.serializer()), recentJson)
                .filter { it.id != id }
        }.getOrDefault(emptyList())
        getDs().edit { p ->
            p.remove(KEY_PARENT_ID)
            p.remove(KEY_PARENT_NAME)
            p[KEY_RECENT_PARENTS] = json.encodeToString(next)
        }
    }

    /**
     * Removes only the child-side keys, in one transaction. Role, onboarding, parent data and
     * server settings stay as they are.
     */
    suspend fun clearChildDevice(): Preferences =
        getDs().edit { p ->
            p.remove(KEY_CHILD_ID)
            p.remove(KEY_CHILD_ACCESS_TOKEN)
            p.remove(KEY_PAIRING_EXPIRES)
            p.remove(KEY_PAIRING_CODE)
            p.remove(KEY_CHILD_PRIV)
            p.remove(KEY_CHILD_PUB)
        }

    /** Puts the parent first in the recent list, drops other entries with its id and keeps at most 8. */
    suspend fun rememberParentFromStore(currentJson: String, p: SavedParent) {
        // JSON that cannot be parsed is treated as an empty list, so the new parent becomes the
        // only entry.
        val list = runCatching {
            json.decodeFromString(ListSerializer(SavedParent.serializer()), currentJson)
        }.getOrNull().orEmpty()
        // Example: from [A, B, C], where p has B's id, the result is [p, A, C]. From eight entries
        // with distinct ids, and p's id not among them, the oldest last entry is dropped.
        val merged = (listOf(p) + list.filter { it.id != p.id }).take(8)
        // This write is a separate edit from the read that produced currentJson, so the merge is
        // based on the caller's snapshot of the list.
        setRecentParentsJson(json.encodeToString(merged))
    }
}
