package com.alsafen.parental.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The child's one WireGuard tunnel, brought up from wg-quick text through the tunnel backend. */
class WireGuardSession(context: Context) {
    private val backend = GoBackend(context.applicationContext)

    /** The backend's own state of the tunnel. */
    val isUp: Boolean get() = backend.isUp(TUNNEL)

    /** Parses the config and hands it to the backend; a bad config fails with its message. */
    suspend fun up(wgQuick: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { backend.setState(TUNNEL, Config.parse(wgQuick)); Unit }
    }

    suspend fun down() {
        withContext(Dispatchers.IO) { backend.setState(TUNNEL, null) }
    }

    private companion object {
        const val TUNNEL = "parental"
    }
}
