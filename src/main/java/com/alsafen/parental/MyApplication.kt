/*
 * Creates one WireGuardSession per process at startup; other code can read it, but only this class
 * assigns it.
 */
package com.alsafen.parental

import android.app.Application
import com.alsafen.parental.vpn.WireGuardSession

class MyApplication : Application() {
    lateinit var wireGuardSession: WireGuardSession
        private set

    override fun onCreate() {
        super.onCreate()
        wireGuardSession = WireGuardSession(this)
    }
}
