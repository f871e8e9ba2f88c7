/*
 * Shows a sign-in form and posts the typed user ID and password with Volley to URLs.logInUrl,
 * keeping a progress dialog up until the reply arrives. If the JSON reply's result is "success",
 * the user name, privilege and API key are saved with the typed user ID in private preferences
 * named after the app, QRCodeLogInActivity is started, and this screen is finished. A "fail" reply
 * shows the server's message in a Snackbar, while an unparseable reply or a network error shows
 * the server-not-responding text. On creation the status bar is colored for the current night mode
 * and the camera permission is checked.
 */
package com.bribedor.floservice.bios.Activity

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bribedor.floservice.bios.R
import com.bribedor.floservice.bios.Utils.URLs
import com.bribedor.floservice.bios.Utils.VolleySingleton
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import org.json.JSONObject
import java.util.HashMap

class LogInActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_in)
        val actionBar = supportActionBar
        actionBar?.title =
            Html.fromHtml("<font color='#FFFFFF'>LogIn</font>")
        // Both calls run on every creation, including the recreation after a configuration change
        // such as rotation, so the permission check repeats then.
        getSystemTheme()
        getPermission()


        val buttonLogIn = findViewById<MaterialButton>(R.id.button_log_in)
        // The fields are read on each tap rather than once in onCreate, so their current text is
        // what gets sent.
        buttonLogIn.setOnClickListener {
            val inputTextUserID = findViewById<TextInputEditText>(R.id.input_text_user_id)
            val userID = inputTextUserID.text.toString()

            val inputTextPassword = findViewById<TextInputEditText>(R.id.input_text_password)
            val password = inputTextPassword.text.toString()

            // TextUtils.isEmpty only tests for zero length, so a password of two spaces passes and
            // is sent as typed.
            if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(password)) {
                logIn(userID, password)
            } else {
                val rootView = findViewById<View>(android.R.id.content)
                Snackbar.make(rootView, "UserID and Password Required", Snackbar.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun logIn(userID: String, password: String) {
        // The dialog cannot be dismissed by tapping outside it. It is dismissed on "success", on
        // "fail", on an unreadable reply and on a network error.
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Please wait...")
        progressDialog.setTitle("Logging In")
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        // Volley sends the map from getParams as a form-encoded POST body, and the reply arrives
        // here as a string that is parsed as JSON.
        val stringRequest = object : StringRequest(Request.Method.POST,
            URLs.logInUrl, Response.Listener { response ->
                try {
                    val obj = JSONObject(response)
                    val result = obj.getString("result")
                    // "message" is read before result is tested, so a reply without that key
                    // throws even when result is "success" and lands in the catch block.
                    val message = obj.getString("message")
                    if (result == "success") {
                        obj.getString("user_id")
                        val user_name = obj.getString("user_name")
                        val user_privilage = obj.getString("user_privilage")
                        val api_key = obj.getString("api_key")

                        // MainActivity reads user_name, user_id and api_key back from this same
                        // file, named by the app_name string.
                        val sharedPreferences =
                            getSharedPreferences(resources.getString(R.string.app_name), MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        // The stored user_id is the one typed into the form, not the one in the
                        // reply.
                        editor.putString("user_id", userID)
                        editor.putString("user_name", user_name)
                        editor.putString("user_privilage", user_privilage)
                        editor.putString("api_key", api_key)
                        editor.commit()

                        startActivity(Intent(this, QRCodeLogInActivity::class.java))
                        // finish removes the form from the back stack, so Back from the next
                        // screen does not return here.
                        finish()

                        progressDialog.dismiss()


                    } else if (result == "fail") {
                        val rootView = findViewById<View>(android.R.id.content)
                        Snackbar.make(rootView, message.toString(), Snackbar.LENGTH_LONG).show()

                        progressDialog.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A reply that is not the expected JSON, such as an error page, counts as no
                    // answer.
                    val rootView = findViewById<View>(android.R.id.content)
                    Snackbar.make(rootView, R.string.server_not_responding, Snackbar.LENGTH_LONG)
                        .show()
                    progressDialog.dismiss()
                }


            }, Response.ErrorListener {
                val rootView = findViewById<View>(android.R.id.content)
                Snackbar.make(rootView, R.string.server_not_responding, Snackbar.LENGTH_LONG)
                    .show()
                progressDialog.dismiss()

            }
        ) {
            override fun getParams(): Map<String, String> {
                val map = HashMap<String, String>()
                map["user_id"] = userID
                map["user_pwd"] = password
                return map
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    private fun getSystemTheme() {
        val window: Window = this@LogInActivity.getWindow()
        val winParams = window.attributes
        // The window must draw the system bar backgrounds for statusBarColor to take effect.
        winParams.flags = winParams.flags or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        window.attributes = winParams
        // Masking keeps only the night bits: a uiMode of 0x21 (normal type, night yes) becomes
        // 0x20, UI_MODE_NIGHT_YES, giving a black bar. An undefined night mode matches neither
        // branch and leaves the color unchanged.
        val currentNightMode = this@LogInActivity.getResources()
            .configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                window.statusBarColor = this@LogInActivity.getColor(R.color.colorPrimary)
            } // Night mode is not active, we're using the light theme
            Configuration.UI_MODE_NIGHT_YES -> {
                window.statusBarColor = this@LogInActivity.getColor(R.color.black)
            } // Night mode is active, we're using dark theme
        }

    }

    private fun getPermission() {
        var permissions = arrayOf(
            Manifest.permission.CAMERA
        )

        val options = Permissions.Options()
            .setRationaleDialogTitle("Info")
            .setSettingsDialogTitle("Warning")

        Permissions.check(
            this /*context*/, permissions, "Please provide location permission so that you can ...", options,
            object : PermissionHandler() {
                override fun onGranted() {
                }

                override fun onDenied(
                    context: Context,
                    deniedPermissions: java.util.ArrayList<String>
                ) {
                    // The denied list is appended in its toString form, e.g. "Please provide
                    // permission[android.permission.CAMERA]".
                    val rootView = findViewById<View>(android.R.id.content)
                    Snackbar.make(
                        rootView,
                        "Please provide permission" + deniedPermissions,
                        Snackbar.LENGTH_LONG
                    ).show()
                }

            })

    }

    /**
     * Opens URLs.forgotPassword with ACTION_VIEW, so whichever app handles that link shows the
     * page.
     */
    fun forgotPassword(view: View) {
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse(URLs.forgotPassword))

        startActivity(browse)
    }
}
