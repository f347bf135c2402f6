// Stand-in for the WireGuard tunnel backend: a phone's VPN can't run on this host, so this keeps
// the checked config of each tunnel that is up, and that is the tunnel's state.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(private val context: Context) {
    private val running = mutableMapOf<String, Config>()

    /** Brings the named tunnel up with [config], or down when it is null; answers whether it is up. */
    @Synchronized
    fun setState(tunnel: String, config: Config?): Boolean {
        if (config == null) running.remove(tunnel) else running[tunnel] = config
        return tunnel in running
    }

    @Synchronized
    fun isUp(tunnel: String): Boolean = tunnel in running
}
