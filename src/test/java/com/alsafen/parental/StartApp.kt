package com.alsafen.parental

import android.os.Looper
import java.awt.Window
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import parentalapi.ParentalApiServer

/**
 * The README's start command (mvn -Pstart test): brings up the API stand-in on 127.0.0.1:8080
 * and has Robolectric launch MainActivity from the manifest in a window; returns when it closes.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.setProperty("java.awt.headless", "false")
        System.setProperty("parental.window", "true")
        val server = ParentalApiServer(System.getProperty("parental.apiKey", "demo-key"), 8080).start()
        println("API stand-in: http://127.0.0.1:${server.port}, API key ${server.apiKey}")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        while (Window.getWindows().none { it.isShowing }) Thread.sleep(100)
        while (Window.getWindows().any { it.isShowing }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        server.stop()
    }
}
