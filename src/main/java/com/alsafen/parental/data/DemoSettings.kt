/*
 * Groups connection, onboarding, pairing, child and parent values into one immutable record; only
 * lastRole is nullable.
 */
package com.alsafen.parental.data

/**
 * As a data class, copy() gives changed settings without mutating this one.
 */
data class DemoSettings(
    val baseUrl: String,
    val apiKey: String,
    val onboardingDone: Boolean,
    val lastRole: String?,
    val childId: String,
    val childPrivateKeyB64: String,
    val childPublicKeyB64: String,
    val parentId: String,
    val parentName: String,
    val recentParentsJson: String,
    val childAccessToken: String,
    val pairingExpiresAt: String,
    val pairingCodeDisplay: String,
)
