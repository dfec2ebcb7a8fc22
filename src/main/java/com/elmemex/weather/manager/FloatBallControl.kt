/*
 * Shows a draggable weather ball as an overlay window and, on a tap, swaps it for a larger
 * centered weather panel in a second overlay window. One lazily created instance inflates both
 * layouts once and keeps their child views in fields. setWeather pushes the same data into both of
 * the ball's layouts and into the panel. Touch handling drags the ball, snaps it to the nearer
 * side on release, and treats a short total drag as a tap. The isAdded and isContentShow flags
 * keep the two windows from being added or removed twice, and a polling loop started by
 * updateViewShow shows or hides the ball depending on the foreground state and the top app.
 */
package com.elmemex.weather.manager

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.app.PendingIntent
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.elmemex.base.BaseConstant
import com.elmemex.weather.R
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.utils.Constant
import com.elmemex.weather.utils.UsageAccessHelp
import com.elmemex.weather.utils.codeToWeatherImageId_FloatView
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.fengXiang

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.abs

class FloatBallControl private constructor(val context: Context) {
    companion object {
        /**
         * Built from BaseConstant.application, so every caller shares one pair of windows and one
         * set of flags.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FloatBallControl(BaseConstant.application) }
    }

    /**
     * Sent by the panel's go-home button; while it is null that button only closes the panel.
     */
    var pendingIntent: PendingIntent? = null
    /**
     * A single worker thread with an unbounded queue, so polling runs one at a time; a second
     * updateViewShow queues another run of the same loop behind the first.
     */
    private val executors: ThreadPoolExecutor by lazy {
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    }
    /**
     * True while the panel window is attached; isAdded below is true while the ball window is
     * attached.
     */
    private var isContentShow = false
    private var isAdded = false
    private val windowManager by lazy { context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private val wmParams = WindowManager.LayoutParams()
    private var wmParamsContent = WindowManager.LayoutParams()
    private val displayMetrics = context.resources.displayMetrics
    /**
     * 48dp by 125dp in pixels; at density 3.0 the ball is 375 x 144 px.
     */
    private val viewHeight =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, displayMetrics).toInt()
    private val viewWidth =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, displayMetrics).toInt()
    /**
     * The ball starts in the bottom-right corner; with a 1080 px wide screen and a 375 px ball, x
     * starts at 705.
     */
    private var currentX = displayMetrics.widthPixels - viewWidth
    private var currentY = displayMetrics.heightPixels - viewHeight

    private var view: View? = null
    private var contentView: View? = null
    private var lastX = 0f
    private var lastY = 0f
    private var moveLength = 0
    private var group1: Group? = null
    private var group2: Group? = null
    private var gWeather_g1: TextView? = null
    private var gWendu_g1: TextView? = null
    private var image_g1: ImageView? = null
    private var gWeather_g2: TextView? = null
    private var gWendu_g2: TextView? = null
    private var image_g2: ImageView? = null

    private var local: TextView? = null
    private var weatherIcon: ImageView? = null
    private var wenDu: TextView? = null
    private var weatherDes: TextView? = null
    private var windDirection: TextView? = null
    private var frameAd: FrameLayout? = null
    private var gotoHome: Button? = null
    private var closeBtn: View? = null
    /**
     * Setting this ends the polling loop at its next check; a tap sets it so polling stops while
     * the panel is open.
     */
    var isStop = false

    init {
        wmParams.packageName = context.packageName
        // Touches outside the ball pass through to the apps underneath, and the ball never takes
        // key focus.
        wmParams.flags =
            (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SCALED
                    or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
        // Android O and later require the application overlay type for app-drawn overlays; older
        // versions use the system alert type.
        wmParams.type = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        wmParams.format = PixelFormat.RGBA_8888
        // With top-left gravity, x and y are offsets from the screen's top-left corner, the same
        // frame as the raw touch coordinates used while dragging.
        wmParams.gravity = Gravity.START or Gravity.TOP
        wmParams.width = viewWidth   // window 宽度
        wmParams.height = viewHeight // window 高度
        wmParams.x = currentX // window初始x
        wmParams.y = currentY // window初始y
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.suspension_ball_weather, null)
            // Both layouts are inflated without a parent and kept in fields, so every later
            // addView reattaches the same views.
            contentView = inflater.inflate(R.layout.suspension_content_weather, null)
            viewOnTouchListener()
            group1 = view?.findViewById(R.id.group1)
            group2 = view?.findViewById(R.id.group2)
            gWeather_g1 = view?.findViewById(R.id.gWeather_g1)
            gWendu_g1 = view?.findViewById(R.id.gWendu_g1)
            image_g1 = view?.findViewById(R.id.image_g1)
            gWeather_g2 = view?.findViewById(R.id.gWeather_g2)
            gWendu_g2 = view?.findViewById(R.id.gWendu_g2)
            image_g2 = view?.findViewById(R.id.image_g2)

            local = contentView?.findViewById(R.id.local)
            weatherIcon = contentView?.findViewById(R.id.weatherIcon)
            wenDu = contentView?.findViewById(R.id.wenDu)
            weatherDes = contentView?.findViewById(R.id.weatherDes)
            windDirection = contentView?.findViewById(R.id.windDirection)
            frameAd = contentView?.findViewById(R.id.frameAd)
            gotoHome = contentView?.findViewById(R.id.gotoHome)
            closeBtn = contentView?.findViewById(R.id.closeBtn)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun viewOnTouchListener() {
        view?.
        setOnTouchListener { v, event ->
            when (event.action) {
                // Raw coordinates are relative to the screen, so they stay valid while the window
                // moves under the finger.
                MotionEvent.ACTION_DOWN -> {// 捕获手指触摸按下动作
                    // 获取相对屏幕的坐标，即以屏幕左上角为原点
                    lastX = event.rawX
                    lastY = event.rawY
                    moveLength = 0
                }
                MotionEvent.ACTION_MOVE -> {// 捕获手指触摸移动动作
                    val dx = (event.rawX - lastX).toInt()// 获取滑动位移
                    val dy = (event.rawY - lastY).toInt()
                    // toInt truncates, so a 0.7 px move gives 0 and is skipped; lastX is not
                    // updated in that case, so small moves add up until they reach a whole pixel.
                    if (abs(dx) < 1 && abs(dy) < 1) {
                        return@setOnTouchListener true
                    }
                    // 根据移动的偏移量更新悬浮球坐标
                    wmParams.apply {
                        y += dy
                        x += dx
                    }
                    // 刷新
                    lastX = event.rawX
                    lastY = event.rawY
                    windowManager.updateViewLayout(v, wmParams)
                    // Adds up the x plus y distance over the whole gesture; ACTION_UP reads it to
                    // tell a tap from a drag.
                    moveLength += abs(dx) + abs(dy)
                }
                MotionEvent.ACTION_UP -> {// 捕获手指触摸离开动作
                    val anim: ValueAnimator
                    // The ball snaps to the side its center is on: with a 1080 px screen and a 375
                    // px ball, x=400 gives a middle of 587, which is over 540, so it moves to
                    // x=705; x=100 gives 287, so it moves to 0.
                    val middle = wmParams.x+ (viewWidth/2)
                    if (middle > displayMetrics.widthPixels / 2) {
                        anim = ValueAnimator.ofInt(wmParams.x, displayMetrics.widthPixels - viewWidth)
                        v.setBackgroundResource(R.drawable.shape_suspension_right)
                        // group1 is shown on the right edge and group2 on the left, each with its
                        // own background shape.
                        group1?.visibility = View.VISIBLE
                        group2?.visibility = View.GONE
                    } else {
                        anim = ValueAnimator.ofInt(wmParams.x, 0)
                        v.setBackgroundResource(R.drawable.shape_suspension_left)
                        group1?.visibility = View.GONE
                        group2?.visibility = View.VISIBLE
                    }
                    anim.interpolator = AccelerateInterpolator()
                    anim.duration = 100
                    // Each animation frame moves the window only while it is attached, because a
                    // tap removes the ball right after the animation starts.
                    anim.addUpdateListener { animation ->
                        wmParams.x = animation.animatedValue as Int
                        if (isAdded) {
                            windowManager.updateViewLayout(v, wmParams)
                        }
                    }
                    anim.start()
                    // Less than 15 px of total travel counts as a tap. dismissBallView must run
                    // before showContentView, because it returns early once isContentShow is true.
                    if (moveLength < 15) {
                        FloatBallManager.fromFloatBall = true
                        isStop = true
                        dismissBallView()
                        showContentView()
                    }else {
                        FloatBallManager.fromFloatBall = false
                    }
                }
            }
            true
        }
    }

    /**
     * Temperature and weather code are applied only when present; wind direction and city are
     * always written, even when their source is null.
     */
    fun setWeather(weather: WeatherRealTimeBean) {
        weather.result?.temperature?.let {
            gWendu_g1?.text = "$it"
            gWendu_g2?.text = "$it"
            wenDu?.text = "$it"
        }
        weather.result?.skycon?.let {
            val weatherString = codeToWeatherString(it)
            val weatherImageId = codeToWeatherImageId_FloatView(it)
            gWeather_g1?.setText(weatherString)
            image_g1?.setImageResource(weatherImageId)
            gWeather_g2?.setText(weatherString)
            image_g2?.setImageResource(weatherImageId)
            weatherIcon?.setImageResource(weatherImageId)
            weatherDes?.setText(weatherString)
        }
        windDirection?.text = fengXiang(weather.result?.wind?.direction)
        local?.text = weather.city
    }

    fun showFloatBall() {
        // Does nothing while either window is attached, so the ball never appears next to the open
        // panel; if addView throws, isAdded stays false, so a later call tries again.
        if (isAdded || isContentShow) {
            return
        }
        try {
            windowManager.addView(view, wmParams)
            isAdded = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismissBallView() {
        // Also does nothing while the panel is open, since the ball is already removed at that
        // point.
        if (!isAdded || isContentShow) return
        try {
            windowManager.removeView(view)
            isAdded = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateViewShow() {
        // Clears the stop flag, then after 500 ms on the main handler queues the polling loop on
        // the worker thread.
        isStop = false
        BaseConstant.mainHandler.postDelayed({
            executors.execute(updateViewShowRunnable)
        }, 500)
    }

    private val updateViewShowRunnable by lazy {
        Runnable {
            // Checks every 800 ms and only sleeps while the panel is open. Window changes are
            // posted to the main handler because the views belong to the main thread.
            while (!isStop) {
                if (!isContentShow) {
                    // While this app is in the foreground, the ball is hidden.
                    if (BaseConstant.isForeground) {
                        if (isAdded) {
                            BaseConstant.mainHandler.post {
                                dismissBallView()
                            }
                        }
                    } else {
                        var packageName = UsageAccessHelp.instance.getTopAppName(BaseConstant.application)
                        Log.e("packageName", packageName)
                        // The ball is shown when the top package is in the desktop list and hidden
                        // when any other app is on top.
                        if (Constant.SYSTEM_DESKTOP_PACKAGENAME.contains(packageName)) {
                            BaseConstant.mainHandler.post {
                                if (!isAdded) {
                                    showFloatBall()
                                }
                            }
                        } else {
                            if (isAdded) {
                                BaseConstant.mainHandler.post {
                                    dismissBallView()
                                }
                            }
                        }
                    }
                }
                Thread.sleep(800)
            }
        }
    }

    private fun showContentView() {
        try {
            // Without an inflated panel, nothing is added and isContentShow stays false.
            if (contentView == null) return
            // Type, flags and format are copied from the ball, then the size is overridden and the
            // panel is centered; at density 3.0, 269dp is 807 px, so on a 1080 px screen x is 136.
            wmParamsContent.copyFrom(wmParams)
            val wmParams_contentW =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 269f, displayMetrics).toInt()
            val wmParams_contentH =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310f, displayMetrics).toInt()
            wmParamsContent.x = (displayMetrics.widthPixels - wmParams_contentW) / 2
            wmParamsContent.y = (displayMetrics.heightPixels - wmParams_contentH) / 2
            wmParamsContent.width = wmParams_contentW
            wmParamsContent.height = wmParams_contentH
            windowManager.addView(contentView, wmParamsContent)
            isContentShow = true
            // The listeners are set again on each show, replacing the previous ones.
            closeBtn?.setOnClickListener { dismissContentView() }
            gotoHome?.setOnClickListener { pendingIntent?.send(); dismissContentView() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The panel is removed and isContentShow cleared before showFloatBall runs, which would
     * otherwise return early.
     */
    private fun dismissContentView() {
        try {
            windowManager.removeView(contentView)
            isContentShow = false
            // Brings the ball back, and in usage-access mode restarts the polling that the tap
            // stopped.
            showFloatBall()
            if (FloatBallManager.instance.userAccessSwitch) updateViewShow()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
