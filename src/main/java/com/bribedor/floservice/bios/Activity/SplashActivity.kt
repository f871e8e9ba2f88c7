package com.bribedor.floservice.bios.Activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.bribedor.floservice.bios.R

class SplashActivity : AppCompatActivity() {

    private var user_id: String? = null
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        getSystemTheme()

        // Get log in status from Shared Preferences
        val sharedPreferences =
            getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        // The empty default makes a missing key and a value blanked by logOut take the same route.
        user_id = sharedPreferences.getString("user_id", "")

        // After 1000 ms, an empty user_id opens LogInActivity and anything else opens
        // QRCodeLogInActivity. finish() keeps the splash screen off the back stack. A splash that
        // is left or recreated before then drops its pending call in onDestroy.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (user_id == "") {
                    startActivity(Intent(this@SplashActivity, LogInActivity::class.java))
                    finish()
                } else {
                    startActivity(Intent(this@SplashActivity, QRCodeLogInActivity::class.java))
                    finish()
                }
            }
        }, 1000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun getSystemTheme() {
        // This flag is needed for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val currentNightMode =
            resources.getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_YES -> window.setStatusBarColor(getColor(R.color.black))
            Configuration.UI_MODE_NIGHT_NO -> window.setStatusBarColor(getColor(R.color.colorPrimary))
        }
    }
}
