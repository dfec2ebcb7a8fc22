/*
 * Tests the launch path through SplashActivityAD. The first start goes to BootPageActivity and
 * later starts go to HomeActivity. Denied permissions or a stopped server still move on. The ad
 * settings the splash fetches decide whether the splash and Settings show ads. Each test inherits
 * a running StubServer and granted location and phone-state permissions from ServerTest, and
 * startApp idles until the splash starts its next activity.
 */
package com.elmemex.ad

import android.Manifest.permission.*
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.BootPageActivity
import com.elmemex.weather.ui.activity.HomeActivity
import com.elmemex.weather.ui.activity.SettingActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yanzhenjie.permission.bridge.BridgeActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start, the boot page, and the ads the start configures. */
class StartTest : ServerTest() {
    /**
     * The splash ad counts as shown only when its splashAd view is VISIBLE.
     */
    private fun SplashActivityAD.adShown() = findViewById<View>(R.id.splashAd).visibility == View.VISIBLE
    private val boot = BootPageActivity::class.java.name

    @Test
    fun firstStartOpensBootPageThenHome() {
        val (splash, first) = startApp()
        assertEquals(boot, first?.component?.className)
        assertTrue(splash.isFinishing)
        // Exactly one ad-config request reaches the server, and it carries non-empty name, channel
        // and version parameters.
        val q = server.ad.requests.single()
        assertTrue(listOf("name", "channel", "version").all { !q[it].isNullOrEmpty() })
        // A second start skips the boot page, so the first start has been recorded.
        assertEquals(HomeActivity::class.java.name, startApp().second?.component?.className)
    }

    @Test
    fun deniedPermissionsOrNoServerStillMoveOn() {
        val perms = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*perms)
        server.stop()
        val (_, bridge) = startApp() // AndPermission asks through its own activity
        assertEquals(BridgeActivity::class.java.name, bridge?.component?.className)
        // The bridge activity gets request code 2 with all three permissions denied. The splash
        // must still start the boot page, and with no server answer ad_switch stays false.
        Robolectric.buildActivity(BridgeActivity::class.java, bridge).setup().get()
            .onRequestPermissionsResult(2, perms, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertTrue(idleUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == boot })
        assertFalse(SPUtil.getInstance().getBoolean("ad_switch"))
    }

    @Test
    fun bootPageButtonsOpenHome() {
        // Builds a fresh boot page for each button, checks that the click finishes it and opens
        // HomeActivity, and returns that started intent.
        fun click(button: Int) = Robolectric.buildActivity(BootPageActivity::class.java).setup().get().let {
            it.findViewById<View>(button).performClick()
            assertTrue(it.isFinishing)
            shadowOf(it).nextStartedActivity.apply { assertEquals(HomeActivity::class.java.name, component?.className) }
        }
        click(R.id.button2)
        assertFalse(AbstractHomeActivity.showTextSizeSet)
        // The intent from button1 builds HomeActivity, which shows a BottomSheetDialog within
        // about a second of looper time; button2 left showTextSizeSet false.
        Robolectric.buildActivity(HomeActivity::class.java, click(R.id.button1)).setup()
        idleUntil(1000)
        assertTrue(ShadowDialog.getLatestDialog().let { it is BottomSheetDialog && it.isShowing })
    }

    // the start, then Settings: the splash and Settings' two ad containers
    private fun startThenSetting(): Pair<SplashActivityAD, List<ViewGroup>> {
        val splash = startApp().first
        val s = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The VIP row in Settings is visible exactly when the stored ad_switch is true.
        assertEquals(SPUtil.getInstance().getBoolean("ad_switch"), s.findViewById<View>(R.id.rl_mine_vip).visibility == View.VISIBLE)
        return splash to listOf(s.findViewById(R.id.frameLayout), s.findViewById(R.id.bannerAd))
    }

    @Test
    fun adsShownWhenSwitchedOn() {
        val (splash, ads) = startThenSetting()
        // With the server's default ad config, the splash ad and both Settings containers are
        // visible, and each container has a TextView with the ad text as its first child.
        assertTrue(splash.adShown() && ads.all { it.visibility == View.VISIBLE && (it.getChildAt(0) as TextView).text.toString() == "广告" })
        assertTrue(SPUtil.getInstance().getBoolean("ad_switch"))
    }

    @Test
    fun vipOrSwitchesOffShowNoAd() {
        SPUtil.getInstance().putString("userbean", VIP_USER)
        // A stored VIP user gets no ads at all. After the user is cleared, an ad_switch of false
        // turns every ad off even though home_page is switched on.
        startThenSetting().let { (splash, ads) -> assertTrue(!splash.adShown() && ads.all { it.childCount == 0 }) }
        SPUtil.getInstance().putString("userbean", null)
        useAds(false, "home_page")
        startThenSetting().let { (splash, ads) -> assertTrue(!splash.adShown() && ads.all { it.childCount == 0 }) }
        assertFalse(SPUtil.getInstance().getBoolean("ad_switch"))
    }
}
