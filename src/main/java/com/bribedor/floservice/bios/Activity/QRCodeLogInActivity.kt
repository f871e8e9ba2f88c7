/*
 * Lets a saved user confirm they are at a service centre by scanning its QR code. Tapping Scan
 * opens the ZXing scanner through IntentIntegrator, and the result comes back through
 * onActivityResult, which passes any read contents to verifyQRCode. That method reads user_id and
 * api_key from the shared preferences named by app_name, shows a blocking progress dialog and
 * queues a Volley POST. A reply reporting no error opens MainActivity and closes this screen. Any
 * other outcome leaves the screen open and shows a Snackbar, and every path dismisses the dialog
 * first.
 */
package com.bribedor.floservice.bios.Activity

import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.View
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
import com.google.zxing.integration.android.IntentIntegrator
import org.json.JSONObject

/**
 * Verifies the saved user with the service centre's QR code: the scanned text is posted to
 * URLs.qrLogIn with the saved user_id and api_key, and a verified user goes on to MainActivity.
 */
class QRCodeLogInActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_log_in)
        // The font tag inside the HTML is what turns the action bar title white.
        supportActionBar?.title = Html.fromHtml("<font color='#FFFFFF'>QR Code LogIn</font>")
        // Sets the status bar colour to match day or night mode before the user can tap Scan.
        getSystemTheme()

        findViewById<MaterialButton>(R.id.activity_qr_code_log_in_scan).setOnClickListener {
            // The scanner screen hands the code back through onActivityResult.
            IntentIntegrator(this)
                .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                .setPrompt("Scan the service centre's QR code")
                .setBeepEnabled(false)
                .initiateScan()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for a result that did not come from the scanner, so
        // those results are passed to super unchanged.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data)
        } else if (result.contents != null) {
            // A cancelled scan has no contents and sends nothing.
            verifyQRCode(result.contents)
        }
    }

    private fun verifyQRCode(qrCode: String) {
        val sharedPreferences =
            getSharedPreferences(resources.getString(R.string.app_name), MODE_PRIVATE)
        // toString turns the nullable preference value into a String for the form map. When a key
        // was never saved, the default given here is sent.
        val userID = sharedPreferences.getString("user_id", "").toString()
        val apiKey = sharedPreferences.getString("api_key", "").toString()

        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Please wait...")
        progressDialog.setTitle("Verifying")
        progressDialog.setIcon(R.mipmap.ic_launcher)
        // An outside tap cannot dismiss the dialog, so it stays up until one of the two listeners
        // below dismisses it.
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        val stringRequest = object : StringRequest(Request.Method.POST, URLs.qrLogIn,
            Response.Listener { response ->
                progressDialog.dismiss()
                try {
                    val jsonObject = JSONObject(response)
                    // The reply must be a JSON object with a boolean "error". If the text is not
                    // JSON or the field is missing, this throws and the catch below handles it.
                    if (!jsonObject.getBoolean("error")) {
                        startActivity(Intent(this, MainActivity::class.java))
                        // Finishing here takes this screen out of the back stack, so Back from
                        // MainActivity does not return to the scanner.
                        finish()
                    } else {
                        val rootView = findViewById<View>(android.R.id.content)
                        Snackbar.make(rootView, jsonObject.getString("message"), Snackbar.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // A reply that cannot be read as expected gets the same message as a network
                    // failure.
                    e.printStackTrace()
                    val rootView = findViewById<View>(android.R.id.content)
                    Snackbar.make(rootView, R.string.server_not_responding, Snackbar.LENGTH_LONG).show()
                }
            }, Response.ErrorListener {
                // Volley calls this listener both for network failures and for HTTP error status
                // codes.
                progressDialog.dismiss()
                val rootView = findViewById<View>(android.R.id.content)
                Snackbar.make(rootView, R.string.server_not_responding, Snackbar.LENGTH_LONG).show()
            }
        ) {
            // Volley sends these values as the form-encoded body of the POST. userID and apiKey
            // are captured once, when verifyQRCode starts.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["user_id"] = userID
                params["api_key"] = apiKey
                params["qr_code"] = qrCode
                return params
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    private fun getSystemTheme() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Only the night bits of uiMode are compared. If the mode is undefined, neither branch
        // runs and the status bar keeps its colour.
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> window.statusBarColor = getColor(R.color.black)
            Configuration.UI_MODE_NIGHT_NO -> window.statusBarColor = getColor(R.color.colorPrimary)
        }
    }
}
