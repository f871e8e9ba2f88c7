/*
 * Shows the signed-in user's name and ID from the preferences saved at login, along with a
 * dashboard of service counts fetched from URLs.getDashBoardDetails. The user ID and API key are
 * read once in onCreate into fields. Every fetch, whether on creation, on swipe-to-refresh or on
 * each resume, posts them and writes the returned counts into the newServices, ongoingServices and
 * returnedServices fields and their labels. Each of the three cards reads its field when tapped:
 * "0" shows a "No Data Found" Snackbar, and any other value opens the matching list screen. The
 * options menu leads to SettingsActivity.
 */
package com.bribedor.floservice.bios.Activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bribedor.floservice.bios.R
import com.bribedor.floservice.bios.Utils.URLs
import com.bribedor.floservice.bios.Utils.VolleySingleton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import org.json.JSONObject
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Loaded from preferences in onCreate and reused for every later dashboard request.
     */
    var userID = ""
    var apiKey = ""

    /**
     * Counts are kept as the server's strings and compared with "0" by the card listeners. They
     * start empty, and an empty value is not "0", so a card tapped before the first reply still
     * opens its screen.
     */
    var newServices = ""
    var ongoingServices = ""
    var returnedServices = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val actionBar = supportActionBar
        actionBar?.title =
            Html.fromHtml(
                "<font color='#FFFFFF'>" + resources.getString(
                    R.string.app_name
                ) + "</font>"
            )
        getSystemTheme()
        val sharedPreferences =
            getSharedPreferences(resources.getString(R.string.app_name), MODE_PRIVATE)
        val userName = sharedPreferences.getString("user_name", "")
        // toString turns the nullable preference into a String, and with the "" default a missing
        // key gives an empty ID.
        userID = sharedPreferences.getString("user_id", "").toString()
        apiKey = sharedPreferences.getString("api_key", "").toString()

        val activityMainUserName = findViewById<MaterialTextView>(R.id.activity_main_user_name)
        activityMainUserName.setText(userName.toString())
        val activityMainUserId = findViewById<MaterialTextView>(R.id.activity_main_user_id)
        // The ID is displayed uppercased in the device locale, e.g. "ab12" as "AB12", while the
        // field that gets posted keeps its original case.
        activityMainUserId.setText(userID.uppercase(Locale.getDefault()))

        // Android calls onResume right after onCreate, and it fetches too, so the first start
        // sends two dashboard requests.
        getDashBoardDetails(userID, apiKey)

        val cardViewPendingService =
            findViewById<MaterialCardView>(R.id.pending_service_card_view)
        cardViewPendingService.setOnClickListener {
            if (ongoingServices == "0") {
                val rootView = findViewById<View>(android.R.id.content)
                Snackbar.make(rootView, "No Data Found", Snackbar.LENGTH_LONG)
                    .show()
            } else {
                val intent = Intent(this, PendingServiceActivity::class.java)
                startActivity(intent)
            }
        }

        val cardViewReturnService =
            findViewById<MaterialCardView>(R.id.return_service_card_view)
        cardViewReturnService.setOnClickListener {
            if (returnedServices == "0") {
                val rootView = findViewById<View>(android.R.id.content)
                Snackbar.make(rootView, "No Data Found", Snackbar.LENGTH_LONG)
                    .show()
            } else {
                val intent = Intent(this, ReturnServiceActivity::class.java)
                startActivity(intent)
            }
        }

        val cardViewNewService =
            findViewById<MaterialCardView>(R.id.new_service_card_view)
        cardViewNewService.setOnClickListener {
            if (newServices == "0") {
                val rootView = findViewById<View>(android.R.id.content)

                Snackbar.make(rootView, "No Data Found", Snackbar.LENGTH_LONG)
                    .show()
            } else {
                val intent = Intent(this, NewServiceActivity::class.java)
                startActivity(intent)
            }

        }

        val swipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_to_refresh)
        // Each pull sends a new request, and the spinner is cleared in the response or error
        // listener.
        swipeRefreshLayout.setOnRefreshListener {
            getDashBoardDetails(userID, apiKey)
        }
    }

    /**
     * The parameters shadow the fields of the same names, and getParams below uses these
     * arguments.
     */
    private fun getDashBoardDetails(userID: String, apiKey: String) {

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            URLs.getDashBoardDetails, Response.Listener { response ->
                try {
                    // A missing "error" key, an empty "result" array or a missing count key throws
                    // a JSONException, which is caught and printed.
                    val jsonObject = JSONObject(response)
                    // When "error" is true no count or label is updated.
                    if (!jsonObject.getBoolean(
                            "error"
                        )
                    ) {
                        val jsonArray = jsonObject.getJSONArray(
                            "result"
                        )
                        // Only the first element of "result" is read.
                        val jo = jsonArray.getJSONObject(
                            0
                        )
                        // Fields are assigned in order, so if a later key such as
                        // "retunred_services" is missing, newServices and ongoingServices already
                        // hold the new values while the labels still show the old ones.
                        newServices = jo.getString(
                            "new_services"
                        )
                        ongoingServices = jo.getString(
                            "ongoing_services"
                        )
                        jo.getString(
                            "completed_services"
                        )
                        returnedServices = jo.getString(
                            "retunred_services"
                        )
                        val activityMainNewServices =
                            findViewById<TextView>(R.id.activity_main_new_services)
                        activityMainNewServices.text =
                            "New Services : $newServices"
                        val activityMainPendingServices =
                            findViewById<TextView>(R.id.activity_main_pending_services)
                        activityMainPendingServices.text =
                            "Pending Services : $ongoingServices"


                        val activityMainReturnService =
                            findViewById<TextView>(R.id.activity_main_return_service)
                        activityMainReturnService.text =
                            "Return Services : $returnedServices"

                        val activityMainSwipeToRefresh =
                            findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_to_refresh)
                        // The indicator is cleared after all three labels are set, and below for
                        // any other reply.
                        activityMainSwipeToRefresh.isRefreshing = false


                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // This runs after both the parsed path and the failed path, so a reply with error
                // true or an unreadable body still stops the spinner, though no message is shown.
                findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_to_refresh).isRefreshing = false
            },
            Response.ErrorListener {
                // On a network or HTTP error, counts and labels keep their previous values.
                val rootView = findViewById<View>(android.R.id.content)
                Snackbar.make(rootView, R.string.server_not_responding, Snackbar.LENGTH_LONG)
                    .show()
                val activityMainSwipeToRefresh =
                    findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_to_refresh)
                activityMainSwipeToRefresh.isRefreshing = false

            }
        ) {
            // Sends user_id and api_key as form fields in the POST body.
            override fun getParams(): Map<String, String> {
                val params = java.util.HashMap<String, String>()
                params["user_id"] = userID
                params["api_key"] = apiKey

                return params
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        // Returning true makes the inflated main_menu appear.
        return true
    }

    /**
     * Only the settings item is handled here, returning true, and other items fall through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.main_menu_setting -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getSystemTheme() {
        val window: Window = this@MainActivity.getWindow()
        val winParams = window.attributes
        winParams.flags = winParams.flags or WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        window.attributes = winParams
        // Only the night bits of uiMode are compared, so an undefined night mode leaves the status
        // bar color unchanged.
        val currentNightMode = this@MainActivity.getResources()
            .configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        when (currentNightMode) {
            Configuration.UI_MODE_NIGHT_NO -> {
                window.statusBarColor = this@MainActivity.getColor(R.color.colorPrimary)
            } // Night mode is not active, we're using the light theme
            Configuration.UI_MODE_NIGHT_YES -> {
                window.statusBarColor = this@MainActivity.getColor(R.color.black)
            } // Night mode is active, we're using dark theme
        }

    }

    /**
     * Refetches the counts whenever the screen returns to the foreground, e.g. after coming back
     * from a list screen, so the cards test current values.
     */
    override fun onResume() {
        super.onResume()
        getDashBoardDetails(userID, apiKey)
    }
}
