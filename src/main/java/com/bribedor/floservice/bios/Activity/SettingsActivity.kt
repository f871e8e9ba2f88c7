/*
 * Shows the signed-in user's name and ID from the app's shared preferences and lets them log out
 * after a confirmation dialog. onCreate fills the two text views and wires the log-out button.
 * Only the dialog's Yes button reaches logOut, which blanks the stored credentials and replaces
 * the whole task with LogInActivity.
 */
package com.bribedor.floservice.bios.Activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.bribedor.floservice.bios.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView

class SettingsActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // The action bar can be absent under a theme without one, so the title is set only when it
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setTitle(Html.fromHtml("<font color='#FFFFFF'>Settings</font>"))
        }

        getSystemTheme()

        // logOut and SplashActivity open the same file, named by app_name, so all three share
        // these keys.
        val sharPref = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        val userName = sharPref.getString("user_name", "")
        val userId = sharPref.getString("user_id", "")

        findViewById<MaterialTextView>(R.id.activity_settings_user_name).setText("User Name: $userName")
        findViewById<MaterialTextView>(R.id.activity_settings_user_id).setText("User ID: ${userId?.toUpperCase()}")


        findViewById<MaterialButton>(R.id.activity_settings_log_ot_button).setOnClickListener {
            val alertBox = MaterialAlertDialogBuilder(this@SettingsActivity)
            alertBox.setTitle("Confirm").setMessage("Are you sure want to LogOut")
            alertBox.setPositiveButton("Yes") { dialog, which ->
                logOut()
            }.setNegativeButton("NO") { dialog, which ->
                // do nothing
            }.show()
        }
    }

    /**
     * Blanks api_key and user_id, and SplashActivity routes an empty user_id to the login screen;
     * user_name is left in place.
     */
    fun logOut() {
        val sharedPreferences = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPreferences.edit()
        sharedPreferencesEditor.putString("api_key", "")
        sharedPreferencesEditor.putString("user_id", "")
        // commit writes synchronously, so the cleared values are stored before the login screen
        // starts and reads them.
        sharedPreferencesEditor.commit()

        val loginIntent = Intent(this@SettingsActivity, LogInActivity::class.java)
        loginIntent.addCategory(Intent.CATEGORY_HOME)
        // NEW_TASK with CLEAR_TASK discards every activity in the current task, so Back from the
        // login screen cannot return here.
        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(loginIntent)
        finish()
    }


    /**
     * Picks the status bar colour from the night-mode bits of uiMode; an undefined mode matches
     * neither branch and leaves the colour unchanged.
     */
    private fun getSystemTheme() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        val currentNightMode = resources.getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_YES -> window.setStatusBarColor(getColor(R.color.black))
            Configuration.UI_MODE_NIGHT_NO -> window.setStatusBarColor(getColor(R.color.colorPrimary))
        }
    }
}
