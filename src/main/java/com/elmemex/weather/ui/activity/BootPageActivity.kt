/*
 * Shows a startup page with an image loaded through Glide and two buttons. Both buttons open the
 * home activity class registered in ActivityList and finish this page, so pressing back does not
 * return here. Only the first button also sets the static AbstractHomeActivity.showTextSizeSet
 * flag, and it does so before the launch.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.elmemex.base.ActivityList
import com.elmemex.weather.R
import com.elmemex.weather.ui.AbstractHomeActivity
import kotlinx.android.synthetic.main.activity_boot_page_weather.*

class BootPageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boot_page_weather)
        Glide.with(this).load(R.drawable.font_size).into(image)
        // One intent is built once and reused by both listeners.
        val intent = Intent(this, ActivityList.HomeActivity.cls)
        button1.setOnClickListener {
            // The flag is written before startActivity so it is already set when the home activity
            // is created.
            AbstractHomeActivity.showTextSizeSet = true
            startActivity(intent)
            finish()
        }
        button2.setOnClickListener {
            startActivity(intent)
            finish()
        }
    }

}
