/*
 * Drives the app's real start under Robolectric. StubServer starts and every permission the
 * manifest requests is granted. Then the LAUNCHER activity is built, and each activity the app
 * starts in its own package is built in turn, until 30 rounds pass without such a start. The last
 * activity built is the screen reported: its class name, the non-blank texts of its shown views,
 * and a PNG of its decor view written to target/start.png.
 */
package com.elmemex

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start under Robolectric, the host here: `mvn -q test -Dtest=StartApp`.
 * Starts the stand-in servers, launches the manifest's LAUNCHER activity, opens each activity the app starts by
 * itself, and for the screen it ends on prints the activity's name and texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions)
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity? = null
        var quiet = 0
        // Each quiet round advances the main looper by 500 ms and sleeps 100 ms of real time, so
        // 30 rounds give the app 15 s of looper time to start another activity.
        while (quiet < 30) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, intent).setup().visible().get()
            quiet = 0
            while (quiet < 30) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(100)
                // No started intent counts a quiet round and skips the checks. An intent for
                // another package also counts. One for this package breaks out and becomes the
                // next activity built, which resets the count.
                intent = shadowOf(app).nextStartedActivity ?: run { quiet++; null } ?: continue
                if (intent.component?.packageName == app.packageName) break
                quiet++
            }
        }
        val root = activity!!.window.decorView
        println("Screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        // Width and height are raised to at least 1 because createBitmap rejects a zero size,
        // which a decor view that was never laid out would give.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
        server.stop()
    }

    /**
     * Walks the tree depth first in child order and skips whole hidden subtrees; EditTexts and
     * buttons count here as TextViews.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
