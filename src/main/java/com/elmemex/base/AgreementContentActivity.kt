/*
 * Shows one of two legal texts on a single screen, chosen by the string extra stored under FLAG. A
 * value equal to FLAG_FUWU loads the userAgreement string, and any other value, or no value, loads
 * privacyStatement. Both texts are resource strings filled in with the app label and companyName.
 * Only the privacy text can be copied by a long press.
 */
package com.elmemex.base

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elmemex.base.util.toast
import com.gyf.immersionbar.ImmersionBar

class AgreementContentActivity : AppCompatActivity() {
    private val companyName = "示例企业"

    companion object {
        const val FLAG = "agreement_flag"
        const val FLAG_FUWU = "fuwu"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)
        ImmersionBar.with(this).statusBarColor("#00000000").statusBarDarkFont(true).init()
        // A missing extra returns null, which fails the equality check, so the privacy branch is
        // the default.
        if (intent.getStringExtra(FLAG) == FLAG_FUWU) {
            findViewById<TextView>(R.id.barTitle).text = "服务协议"
            fuwu()
        } else {
            findViewById<TextView>(R.id.barTitle).text = "隐私政策"
            yinSi()
        }

        findViewById<ImageView>(R.id.barBack).setOnClickListener {
            finish()
        }
    }

    private fun fuwu() {
        findViewById<TextView>(R.id.agreementContent).text = getString(R.string.userAgreement,packageManager.getApplicationLabel(applicationInfo),companyName)
    }

    private fun yinSi() {
        findViewById<TextView>(R.id.agreementContent).text = getString(
            R.string.privacyStatement,
            packageManager.getApplicationLabel(applicationInfo),
            companyName,
            "contact@company.example"
        )
        // A long press copies the whole displayed text to the clipboard and shows a toast.
        // Returning true marks the press as handled, so no other long-click handling follows.
        findViewById<TextView>(R.id.agreementContent).setOnLongClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("隐私政策",findViewById<TextView>(R.id.agreementContent).text)
            clipboard.setPrimaryClip(clip)
            toast("复制成功")
            true
        }
    }
}
