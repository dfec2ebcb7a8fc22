package com.elmemex.ad

import android.Manifest.permission.*
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.time.Duration

/** Stand-in server up, the start's permissions granted. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("stub.ads")
    }
}

/** Runs the main looper (and its clock) until [done] or the time is up. */
fun idleUntil(ms: Long = 10_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(30)
    }
    return false
}

/** The app's start: the splash and the activity it moved on to. */
fun startApp(): Pair<SplashActivityAD, Intent?> {
    val splash = Robolectric.buildActivity(SplashActivityAD::class.java).setup().get()
    var next: Intent? = null
    idleUntil { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
    return splash to next
}

/** The ad server's data file: ad_switch and the pages switched on. */
fun useAds(adSwitch: Boolean, vararg on: String) {
    val pages = listOf("start_page", "home_page", "setting_page").joinToString(",") { "\"$it\": ${it in on}" }
    val f = File.createTempFile("ads", ".json").apply { deleteOnExit(); writeText("{\"ad_switch\": $adSwitch, \"pages\": {$pages}}") }
    System.setProperty("stub.ads", f.path)
}

const val VIP_USER = """{"msg":"OK","data":{"id":7,"vip":1}}"""
