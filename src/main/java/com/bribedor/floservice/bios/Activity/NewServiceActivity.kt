/*
 * Shows the newly received service requests fetched from the server, lets the user search them and
 * act on one whose status is "received". onCreate reads the stored api_key and calls
 * getNewServices, which POSTs it, parses the reply into dataList, copies that into dataListFilter
 * and attaches a NewServiceAdapter over dataListFilter. The search box and each reload rewrite
 * dataListFilter in place, so the adapter built on that list shows the changes. A card tap comes
 * back through onClick, which opens a bottom sheet. There, "Serviceable" opens
 * UpdateServicesActivity with the card's data, and "Non Serviceable" asks for a remark, calls
 * updateNonServiceable and then reloads the list through getNewServices.
 */
package com.bribedor.floservice.bios.Activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bribedor.floservice.bios.Adapter.NewServiceAdapter
import com.bribedor.floservice.bios.Adapter.OnClickNewServiceCard
import com.bribedor.floservice.bios.Model.NewServiceModel
import com.bribedor.floservice.bios.R
import com.bribedor.floservice.bios.Utils.URLs
import com.bribedor.floservice.bios.Utils.VolleySingleton
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.activity_new_service.*
import org.json.JSONObject
import java.util.Locale

/**
 * Implements OnClickNewServiceCard so that the activity itself can be handed to each
 * NewServiceAdapter as the handler for card taps.
 */
class NewServiceActivity : AppCompatActivity(), OnClickNewServiceCard {

    /**
     * Every service from the last successful reply, in server order; the search filter always
     * reads from this list and never changes it.
     */
    private lateinit var dataList: ArrayList<NewServiceModel>
    private lateinit var adapter: NewServiceAdapter
    /**
     * The list the adapter actually displays: a full copy of dataList, or the subset matching the
     * current search text.
     */
    private lateinit var dataListFilter: ArrayList<NewServiceModel>
    /**
     * Read once in onCreate from the preferences file named by the app_name string, then sent with
     * every request this screen makes.
     */
    lateinit var apiKey: String

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_service)

        // The action bar title is set from HTML so that the font tag can color it white.
        supportActionBar?.setTitle(Html.fromHtml("<font color='#FFFFFF'>New Services</font>"))
        getSystemTheme()

        val sharedPreferences: SharedPreferences =
            this.getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        // getString returns a nullable String, and toString turns it into a plain String before it
        // is stored in the non-null field.
        apiKey = sharedPreferences.getString("api_key", "").toString()

        // Both lists are created before the first load because getNewServices clears them straight
        // away.
        dataList = ArrayList()
        dataListFilter = ArrayList()

        activity_service_new_recycler_view.setHasFixedSize(true)
        activity_service_new_recycler_view.layoutManager = LinearLayoutManager(this)

        // The first load starts here; the adapter is attached only when a reply arrives, so the
        // list has no adapter until then.
        getNewServices(apiKey)


        // A swipe repeats the full load, which clears both lists and replaces the adapter, so a
        // refresh never adds duplicate rows.
        activity_service_new_swipe_refresh.setOnRefreshListener {
            getNewServices(apiKey)
        }


    }


    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        // item stays null when no menu is passed in, and the null-safe calls below then do
        // nothing.
        var item: MenuItem? = null
        if (menu !== null) {
            item = menu.findItem(R.id.menu_search_view)
        }
        if (dataList.size >= 0) {
            item?.isVisible = true
            if (item !== null) {
                // The cast only works when the menu XML declares the AppCompat SearchView as this
                // item's action view; any other class throws here.
                val searchView = item.actionView as SearchView
                // search_src_text is the text field inside AppCompat's SearchView layout, and it
                // is looked up only to set the hint.
                val edittext =
                    searchView.findViewById<EditText>(R.id.search_src_text)
                edittext.hint = "Search... service id, name, issue, product, ph no"
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                    @SuppressLint("NotifyDataSetChanged")
                    override fun onQueryTextSubmit(query: String?): Boolean {//called on search action
                        return true
                    }

                    @SuppressLint("NotifyDataSetChanged")
                    override fun onQueryTextChange(newText: String?): Boolean {
                        // Matching is case-insensitive under the default locale and uses substring
                        // tests on five fields. For example, typing "98" keeps any service whose
                        // number, name, phone, model or issue contains "98".
                        if (newText!!.length > 0) {
                            dataListFilter.clear()
                            val locale = Locale.getDefault()
                            val searchedText = newText.lowercase(locale)
                            for (listData in dataList) {
                                if (listData.service_no.lowercase(locale)
                                        .contains(searchedText)
                                    || listData.cust_name.lowercase(locale)
                                        .contains(searchedText)
                                    || listData.cust_ph_no.lowercase(locale)
                                        .contains(searchedText)
                                    || listData.model_name.lowercase(locale)
                                        .contains(searchedText)
                                    || listData.issue_category.lowercase(locale)
                                        .contains(searchedText)
                                ) {
                                    dataListFilter.add(listData)
                                }
                            }

                            // The adapter holds dataListFilter itself, so after the list is
                            // refilled in place this notify call is enough to redraw it. The safe
                            // call skips it when no reply has attached an adapter yet.
                            activity_service_new_recycler_view.adapter?.notifyDataSetChanged()
                        } else {
                            // Empty text restores the full list by copying all of dataList back
                            // into the shown list.
                            dataListFilter.clear()
                            dataListFilter.addAll(dataList)
                            activity_service_new_recycler_view.adapter?.notifyDataSetChanged()
                        }
                        return true
                    }
                })
            }
        } else {
            item?.isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }


    @SuppressLint("SetTextI18n")
    override fun onClick(model: NewServiceModel, position: Int) {

        // Only a status of "received", in any letter case, opens the sheet; a tap on a card with
        // any other status does nothing.
        if (model.status.lowercase(Locale.getDefault()) == "received") {
            val dialog = BottomSheetDialog(this)

            // The sheet layout is inflated without a parent and is attached later through
            // dialog.setContentView.
            val view = layoutInflater.inflate(R.layout.layout_received_bottom_sheet, null)
            val serviceNo =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_service_no)
            serviceNo.text = model.service_no.uppercase(Locale.getDefault())

            val serviceDate =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_date)
            serviceDate.text = model.service_date

            val customerName =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_cust_name)
            // capitalize only uppercases the first character and leaves the rest as is, so "ravi
            // kumar" is shown as "Ravi kumar".
            customerName.text = model.cust_name.capitalize()

            val customerPhoneNo =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_cust_phone_no)
            customerPhoneNo.text = model.cust_ph_no

            val productBrand =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_prod_brand)
            productBrand.text = model.brand_name.capitalize()

            val productName =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_prod_name)
            productName.text = model.model_name.capitalize()

            val prodCategory =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_prod_category)
            prodCategory.text = model.category.uppercase(Locale.getDefault())

            val prodIssue =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_prod_issue)
            prodIssue.text = model.issue_category.capitalize()

            val serviceCharge =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_service_charge)
            // Builds the charge label as the rupee string resource, a space and the server's
            // amount text; an amount of "500" shows that symbol followed by " 500".
            serviceCharge.text = resources.getString(R.string.rupee) + " " + model.estimated_amount

            val serviceStatus =
                view.findViewById<MaterialTextView>(R.id.layout_received_bottom_sheet_status)
            serviceStatus.text = model.status
            serviceStatus.text = model.status.uppercase(Locale.getDefault())

            val service_status: String = model.status
            // Colors the status label by its uppercased value: orange for RECEIVED, light red for
            // NOTSERVICEABLE and RETURNED, dark blue for SERVICEABLE and green for COMPLETED. Any
            // other value keeps the layout's own color.
            if (service_status.uppercase(Locale.getDefault()) == "RECEIVED") {
                serviceStatus.setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.holo_orange_dark
                    )
                )
            } else if (service_status.uppercase(Locale.getDefault()) == "NOTSERVICEABLE") {
                serviceStatus.setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.holo_red_light
                    )
                )
            } else if (service_status.uppercase(Locale.getDefault()) == "SERVICEABLE") {
                serviceStatus.setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.holo_blue_dark
                    )
                )
            } else if (service_status.uppercase(Locale.getDefault()) == "COMPLETED") {
                serviceStatus.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.green
                    )
                )
            } else if (service_status.uppercase(Locale.getDefault()) == "RETURNED") {
                serviceStatus.setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.holo_red_light
                    )
                )
            }

            // Index 0 is a placeholder. A Spinner reports its first selection, index 0, when it is
            // laid out, and that value matches neither branch below, so opening the sheet starts
            // no action.
            val selectActionArray: ArrayList<String> = ArrayList()
            selectActionArray.add("Select Action")
            selectActionArray.add("Serviceable")
            selectActionArray.add("Non Serviceable")

            val selectActionSpinner =
                view.findViewById<Spinner>(R.id.layout_received_bottom_sheet_actions)
            val selectActionAdapter = ArrayAdapter(this, R.layout.custom_drop_down_view, selectActionArray)
            selectActionSpinner.adapter = selectActionAdapter
            selectActionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                @SuppressLint("NotifyDataSetChanged")
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // The branch is chosen by the text at the picked index, so these strings must
                    // stay the same as the ones added to selectActionArray above.
                    if (selectActionArray[position] == "Serviceable") {
                        val intent = Intent(this@NewServiceActivity, UpdateServicesActivity::class.java)
                        intent.putExtra("customerName", model.cust_name.capitalize())
                        intent.putExtra("customerPhone", model.cust_ph_no)
                        intent.putExtra("date", model.service_date)
                        // The product extra joins the uppercased brand and the capitalized model;
                        // brand "sony" with model "bravia tv" gives "SONY / Bravia tv".
                        intent.putExtra(
                            "productName",
                            model.brand_name.uppercase(Locale.getDefault()) + " / " + model.model_name.capitalize()
                        )
                        intent.putExtra("issue", model.issue_category)
                        intent.putExtra("issueCategory", model.category.uppercase(Locale.getDefault()))
                        intent.putExtra("serviceNo", model.service_no)
                        // ser_prod_id is passed on as received from the server and identifies the
                        // service product in the next screen's update.
                        intent.putExtra("ser_prod_id", model.ser_prod_id)
                        // The sheet is dismissed before the next activity starts, so it is already
                        // gone when the user returns.
                        dialog.dismiss()
                        startActivity(intent)
                    } else if (selectActionArray[position] == "Non Serviceable") {
                        val builder = MaterialAlertDialogBuilder(this@NewServiceActivity)
                        // The remark field lives in its own inflated layout, which becomes the
                        // body of the alert.
                        val customView = layoutInflater.inflate(R.layout.custome_user_remark_input_layout, null)

                        builder.setView(customView)
                        val userNonServiceableRemark = customView.findViewById<TextInputEditText>(R.id.custom_user_input)
                        builder.setTitle("Non Serviceable")
                            .setPositiveButton("OK") { _, _ ->
                                var remark: String = userNonServiceableRemark.text.toString()
                                // TextUtils.isEmpty only rejects a null or zero-length string, so
                                // a remark made only of spaces is still sent.
                                if (!TextUtils.isEmpty(remark)) {
                                    // The request runs in the background, and its result appears
                                    // later as a snackbar followed by a list reload.
                                    updateNonServiceable(
                                        apiKey,
                                        model.ser_prod_id,
                                        remark
                                    )
                                    // The sheet closes only once a non-empty remark has been sent.
                                    // After an empty remark the sheet stays open so the user can
                                    // try again.
                                    dialog.dismiss()
                                } else {
                                    Toast.makeText(
                                        this@NewServiceActivity,
                                        "Please Enter Reason",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    // Back to the placeholder, so that picking the action again
                                    // reopens this alert.
                                    selectActionSpinner.setSelection(0, false)
                                }
                            }
                            .setNegativeButton("Cancel") { _, _ ->
                                // Respond to negative button press
                                dialog.dismiss()
                            }
                            .show()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }


            // The sheet is filled and shown only after every view, color and listener above has
            // been set up.
            dialog.setContentView(view)
            dialog.show()
        }

    }

    @SuppressLint("SetTextI18n")
    fun getNewServices(apiKey: String) {

        // A new modal dialog is made on every call, and each branch below dismisses it, including
        // the parse-failure and network-error paths.
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Please wait...")
        progressDialog.setTitle("Getting data")
        progressDialog.setIcon(R.mipmap.ic_launcher)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        // Both lists are cleared before the request is sent, so a response never appends to an
        // earlier load. The error and no-data branches below rely on dataList being empty. The
        // shown adapter is told, so no stale card stays on screen while loading.
        dataList.clear()
        dataListFilter.clear()
        activity_service_new_recycler_view.adapter?.notifyDataSetChanged()

        // Volley sends the fields from getParams as a form-encoded POST body and by default
        // delivers both listeners on the main thread, so they can touch views directly.
        val stringRequest = object : StringRequest(Method.POST, URLs.getNewService,
            Response.Listener<String> { s ->
                try {
                    val jsonObject = JSONObject(s)

                    // The reply is a JSON object whose boolean "error" chooses the branch. When it
                    // is false, "new_services" holds one object per service.
                    if (!jsonObject.getBoolean("error")) {
                        val newServices = jsonObject.getJSONArray("new_services")

                        if (newServices.length() > 0) {
                            for (i in 0 until newServices.length()) {
                                // getString throws when a key is missing, so one malformed entry
                                // sends the whole reply into the catch block below.
                                val serviceData = newServices.getJSONObject(i)

                                // The eleven values are passed by position, so their order here
                                // has to match the parameter order of the NewServiceModel
                                // constructor.
                                dataList.add(
                                    NewServiceModel(
                                        serviceData.getString("service_no"),
                                        serviceData.getString("ser_prod_id"),
                                        serviceData.getString("status"),
                                        serviceData.getString("service_date"),
                                        serviceData.getString("cust_name"),
                                        serviceData.getString("cust_ph_no"),
                                        serviceData.getString("category"),
                                        serviceData.getString("brand_name"),
                                        serviceData.getString("model_name"),
                                        serviceData.getString("issue_category"),
                                        serviceData.getString("estimated_amount")
                                    )
                                )
                            }

                            // The shown list starts as a full copy of the loaded data, so any
                            // earlier search text is no longer applied after a reload.
                            dataListFilter.addAll(dataList)
                            // A new adapter is built on each successful load with this activity as
                            // its click handler, and it replaces any adapter attached before.
                            adapter =
                                NewServiceAdapter(
                                    dataListFilter,this
                                )
                            adapter.notifyDataSetChanged()
                            activity_service_new_recycler_view.adapter = adapter

                            // Stops the pull-to-refresh spinner, hides the empty-state view and
                            // closes the progress dialog.
                            activity_service_new_swipe_refresh.isRefreshing = false
                            activity_service_new_no_data.visibility = View.GONE
                            progressDialog.dismiss()
                        } else {
                            // An empty array counts as no data: the empty-state view is shown and
                            // the list stays empty from the clear done before the request.
                            activity_service_new_no_data.visibility = View.VISIBLE
                            activity_service_new_swipe_refresh.isRefreshing = false
                            val snackbar =
                                Snackbar.make(
                                    findViewById(android.R.id.content),
                                    "No Data Found",
                                    Snackbar.LENGTH_LONG
                                )
                            snackbar.show()
                            progressDialog.dismiss()
                        }
                    } else {
                        // dataList was cleared before the request, so this attaches a new adapter
                        // over an empty shown list in place of any earlier one.
                        dataListFilter.addAll(dataList)
                        adapter =
                            NewServiceAdapter(
                                dataListFilter,this
                            )
                        adapter.notifyDataSetChanged()
                        activity_service_new_recycler_view.adapter = adapter

                        activity_service_new_no_data.visibility = View.VISIBLE
                        activity_service_new_swipe_refresh.isRefreshing = false
                        val snackbar =
                            Snackbar.make(
                                findViewById(android.R.id.content),
                                "No Data Found",
                                Snackbar.LENGTH_LONG
                            )
                        snackbar.show()
                        progressDialog.dismiss()
                    }
                } catch (e: Exception) {
                    // The stack trace goes to the log only; the user sees the
                    // server-not-responding text.
                    e.printStackTrace()
                    // A reply that can't be read is handled as no reply.
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        resources.getString(R.string.server_not_responding),
                        Snackbar.LENGTH_LONG
                    ).show()
                    // The catch also resets the refresh spinner and the dialog, so a bad reply
                    // does not leave the screen stuck in its loading state.
                    activity_service_new_no_data.visibility = View.VISIBLE
                    activity_service_new_swipe_refresh.isRefreshing = false
                    progressDialog.dismiss()
                }
            },
            Response.ErrorListener { error ->
                val snackbar =
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        resources.getString(R.string.server_not_responding),
                        Snackbar.LENGTH_LONG
                    )
                snackbar.show()

                // A network or HTTP failure leaves both lists empty from the clear before the
                // request, and the empty-state view is shown.
                activity_service_new_no_data.visibility = View.VISIBLE
                activity_service_new_swipe_refresh.isRefreshing = false

                progressDialog.dismiss()
            }) {
            // Only the api_key is posted; the server decides which services count as new.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String>? {
                val params: MutableMap<String, String> =
                    HashMap()
                params["api_key"] = apiKey
                return params
            }
        }

        // The request is queued on the app-wide Volley queue, and this method returns before any
        // reply arrives.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)

    }

    /**
     * Posts api_key, ser_prod_id and remarks. On success it shows the server's "message"; when
     * "error" is true, or the reply can't be read, it shows a fixed retry text. Then it reloads
     * the list.
     */
    fun updateNonServiceable(apiKey: String, serProdId: String, remarks: String) {

        // Uses the same queue and main-thread callbacks as getNewServices, with its own endpoint.
        val stringRequest = object : StringRequest(Method.POST, URLs.updateNonServiceable,
            Response.Listener<String> { s ->
                try {
                    val jsonObject = JSONObject(s)

                    // Only the success text comes from the server's "message" field; the failure
                    // text is fixed in this method.
                    if (!jsonObject.getBoolean("error")) {
                        val snackbar =
                            Snackbar.make(
                                findViewById(android.R.id.content),
                                jsonObject.getString("message"),
                                Snackbar.LENGTH_LONG
                            )
                        snackbar.show()
                    } else {
                        // The same retry text is used both for an "error" reply and for a reply
                        // that can't be parsed, so the user can't tell those two cases apart.
                        val snackbar =
                            Snackbar.make(
                                findViewById(android.R.id.content),
                                "Unable to update status please try again",
                                Snackbar.LENGTH_LONG
                            )
                        snackbar.show()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Unable to update status please try again",
                        Snackbar.LENGTH_LONG
                    ).show()
                }
                // The list is reloaded once the server has answered, so it shows the update.
                getNewServices(apiKey)
            },
            Response.ErrorListener { error ->
                val snackbar =
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        resources.getString(R.string.server_not_responding),
                        Snackbar.LENGTH_LONG
                    )
                snackbar.show()

            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String>? {
                val params: MutableMap<String, String> =
                    HashMap()
                // The three fields are posted as form data, with the remark text exactly as typed.
                params["api_key"] = apiKey
                params["ser_prod_id"] = serProdId
                params["remarks"] = remarks
                return params
            }
        }

        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)

    }

    /**
     * Sets the status bar color to match the current day or night mode.
     */
    private fun getSystemTheme() {
        // This flag is needed for the window to draw the status bar background, without which the
        // statusBarColor set below has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The night bits are masked out of uiMode; when night mode is undefined, neither branch
        // runs and the status bar keeps its color.
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                window.statusBarColor = getColor(R.color.black)
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                window.statusBarColor = getColor(R.color.colorPrimary)
            }
        }
    }
}
