// Stand-in for the WireGuard library's config parser (not served here): reads the wg-quick text
// that the app writes ([Interface] and [Peer] keys), checks every value and keeps them by section.
package com.wireguard.config

import java.net.InetAddress
import java.util.Base64

class BadConfigException(message: String) : Exception(message)

class Config private constructor(val sections: Map<String, Map<String, String>>) {
    companion object {
        /**
         * Only these keys are accepted. The WireGuard library also takes others, such as
         * ListenPort, MTU and PresharedKey, which this stub rejects as unknown.
         */
        private val keys = mapOf(
            "Interface" to setOf("PrivateKey", "Address", "DNS"),
            "Peer" to setOf("PublicKey", "Endpoint", "AllowedIPs", "PersistentKeepalive"),
        )

        fun parse(text: String): Config {
            val sections = mutableMapOf<String, MutableMap<String, String>>()
            var current: String? = null
            for (raw in text.lines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    val name = line.substring(1, line.length - 1).trim()
                    // A second [Peer] section is rejected here, unlike the WireGuard library,
                    // which accepts several peers.
                    if (name !in keys || name in sections) throw BadConfigException("Unexpected section [$name]")
                    sections[name] = mutableMapOf()
                    current = name
                    continue
                }
                val section = current ?: throw BadConfigException("Line outside a section: $line")
                val key = line.substringBefore('=').trim()
                val value = line.substringAfter('=', "").trim()
                if (key !in keys.getValue(section)) throw BadConfigException("Unknown key $key in [$section]")
                check(key, value)
                sections.getValue(section)[key] = value
            }
            for ((name, required) in listOf("Interface" to "PrivateKey", "Interface" to "Address", "Peer" to "PublicKey")) {
                if (sections[name]?.get(required) == null) throw BadConfigException("[$name] has no $required")
            }
            return Config(sections)
        }

        private fun check(key: String, value: String) {
            val ok = when (key) {
                "PrivateKey", "PublicKey" -> runCatching { Base64.getDecoder().decode(value).size == 32 }.getOrDefault(false)
                "Address", "AllowedIPs" -> list(value).all(::isNetwork)
                "DNS" -> list(value).all(::isAddress)
                "Endpoint" -> value.substringBeforeLast(':', "").isNotBlank() &&
                    value.substringAfterLast(':').toIntOrNull() in 1..65535
                else -> value.toIntOrNull() in 0..65535
            }
            if (!ok) throw BadConfigException("Invalid $key: $value")
        }

        private fun list(value: String) = value.split(',').map { it.trim() }

        private fun isAddress(s: String): Boolean =
            s.isNotEmpty() && s.all { it.isDigit() || it in "abcdefABCDEF:." } &&
                runCatching { InetAddress.getByName(s) }.isSuccess

        private fun isNetwork(s: String): Boolean {
            val address = s.substringBefore('/')
            val prefix = if ('/' in s) s.substringAfter('/').toIntOrNull() else 0
            return isAddress(address) && prefix != null && prefix in 0..(if (':' in address) 128 else 32)
        }
    }
}
