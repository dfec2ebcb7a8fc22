/*
 * Shows a bottom sheet that sets text size as an offset from the middle of a seek bar, and posts
 * each change on the default EventBus as a relative TextSizeChange delta, not an absolute size.
 * The saved offset lives in the companion and is persisted on every assignment, so the sheet
 * reopens at the stored position. Cancel posts the delta needed to return to the saved offset,
 * while confirm stores the current offset first so nothing is reverted. Another screen can set
 * showTextSizeSet so that the next onResume opens the sheet.
 */
package com.elmemex.weather.ui

import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.concurrent.thread
import org.greenrobot.eventbus.EventBus

abstract class AbstractHomeActivity : BaseActivity() {
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var seekBar: SeekBar
    /**
     * Seek bar position at the last posted event; the next delta is measured from it.
     */
    private var beforeProgress = 0

    override fun initView() {
        initBottomDialog()
        beforeProgress = seekBar.progress
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared after showing, so the sheet opens on one resume only.
        if (showTextSizeSet) {
            showBottomDialog()
            showTextSizeSet = false
        }
    }

    private fun initBottomDialog() {
        bottomSheetDialog = BottomSheetDialog(this)
        // Not cancelable, so closing goes through the two buttons and dismissBottomDialog.
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setContentView(R.layout.dialog_home_bottom)
        seekBar = bottomSheetDialog.findViewById(R.id.seekBar) ?: return
        bottomSheetDialog.findViewById<View>(R.id.button1)?.setOnClickListener { dismissBottomDialog() }
        bottomSheetDialog.findViewById<View>(R.id.button2)?.setOnClickListener {
            // Stores the offset from the midpoint before dismissing, so dismissBottomDialog
            // computes a zero delta and posts nothing; with max 10 and progress 7 the saved offset
            // is 2.
            saveTextSizeRelative = seekBar.progress - seekBar.max / 2
            dismissBottomDialog()
        }
        bottomSheetDialog.findViewById<View>(R.id.text1)?.setOnClickListener {
            if (seekBar.progress > 0) {
                seekBar.progress = seekBar.progress - 1
                EventBus.getDefault().post(TextSizeChange(-1))
                beforeProgress = seekBar.progress
            } else Toast.makeText(this, "已经是最小的了", Toast.LENGTH_SHORT).show()
        }
        bottomSheetDialog.findViewById<View>(R.id.text2)?.setOnClickListener {
            if (seekBar.progress < seekBar.max) {
                seekBar.progress = seekBar.progress + 1
                EventBus.getDefault().post(TextSizeChange(1))
                beforeProgress = seekBar.progress
            } else Toast.makeText(this, "已经是最大的了", Toast.LENGTH_SHORT).show()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only user drags post here; progress set in code by the arrow handlers or
                    // showBottomDialog either posts its own delta or none.
                    EventBus.getDefault().post(TextSizeChange(seekBar.progress - beforeProgress))
                    beforeProgress = seekBar.progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

    }

    private fun showBottomDialog() {
        // Turns the saved offset back into a position, e.g. offset -1 with max 10 gives progress
        // 4.
        seekBar.progress = saveTextSizeRelative + seekBar.max / 2
        beforeProgress = seekBar.progress
        if (BaseConstant.channel == "_vivo") {
            loadingDialog.show()
            thread {
                Thread.sleep(500)
                runOnUiThread {
                    // A screen closed meanwhile has no window for the dialogs.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    loadingDialog.dismiss()
                    bottomSheetDialog.show()
                }
            }
        } else bottomSheetDialog.show()
    }

    private fun dismissBottomDialog() {
        // Delta from the current offset back to the saved one: after a cancel with saved 0 and
        // current 3 it posts -3, undoing the unconfirmed preview.
        val change = saveTextSizeRelative - (seekBar.progress - seekBar.max / 2)
        if (change != 0) {
            EventBus.getDefault().post(TextSizeChange(change))
        }
        bottomSheetDialog.dismiss()
    }

    class TextSizeChange(val change: Int)

    companion object {
        private const val SAVE_TEXT_SIZE_KEY = "save_text_size"
        var saveTextSizeRelative: Int =
            SPUtil.getInstance().getInt(SAVE_TEXT_SIZE_KEY, 0)
            set(value) {
                field = value
                SPUtil.getInstance().putInt(SAVE_TEXT_SIZE_KEY, value)
            }
        var showTextSizeSet = false
    }
}
