/*
 * Shows pending service records fetched from a server as searchable cards, and opens one in a
 * bottom sheet to show its details and components and to change its status. Each request is a
 * Volley POST carrying the API key read once in onCreate, and each reply is a JSON object with an
 * error flag. Fetched rows fill a full list, which is copied into a second list that the card
 * adapter displays; search rebuilds that second list in place. Card taps arrive in onClick, whose
 * action menu posts a status update, and the reply to each update reloads the list.
 */
package com.bribedor.floservice.bios.Activity

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bribedor.floservice.bios.Adapter.ComponentBillingAdapter
import com.bribedor.floservice.bios.Adapter.OnCardClick
import com.bribedor.floservice.bios.Adapter.PendingServiceAdapter
import com.bribedor.floservice.bios.Model.ComponentBillingModel
import com.bribedor.floservice.bios.Model.PendingServiceModel
import com.bribedor.floservice.bios.R
import com.bribedor.floservice.bios.Utils.URLs
import com.bribedor.floservice.bios.Utils.VolleySingleton
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView

import java.util.Locale

import kotlinx.android.synthetic.main.activity_pending_service.*

import org.json.JSONObject

/**
 * Acts as the OnCardClick listener handed to each PendingServiceAdapter it builds, so card taps
 * come back to onClick below.
 */
class PendingServiceActivity : AppCompatActivity(),OnCardClick {
    /**
     * Every row from the last load, in server order. Search reads from this list and never changes
     * it.
     */
    private lateinit var dataList: ArrayList<PendingServiceModel>
    /**
     * The list the adapter shows. The same object is passed to PendingServiceAdapter, so clearing
     * or refilling it and then notifying updates the screen without a new adapter.
     */
    private lateinit var dataListFilter: ArrayList<PendingServiceModel>
    /**
     * A new instance is made on each load that reaches the bind steps, and it stays unset until
     * the first such load. For that reason other code reaches the adapter through the RecyclerView
     * with a safe call.
     */
    private lateinit var adapter: PendingServiceAdapter
    /**
     * Read once in onCreate and passed into every request below.
     */
    private lateinit var apiKey:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pending_service)

        if(getSupportActionBar() != null){
            // The title is set through HTML markup so that it renders in white.
            supportActionBar!!.title = Html.fromHtml("<font color='#FFFFFF'>Pending Services</font>")
        }
        //Used for set System bar colors as App
        getSystemTheme()

        // The preferences file is named after the app name string. The string template turns the
        // nullable result of getString into a non-null String.
        val sharedPreferences: SharedPreferences = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        apiKey = "${sharedPreferences.getString("api_key","")}"

        // Both lists must exist before getPendingServices runs, because it clears them first. They
        // must also exist before the menu is built, because onCreateOptionsMenu reads dataList.
        // Reading a lateinit field any earlier throws.
        dataList = ArrayList()
        dataListFilter = ArrayList()

        activity_service_pending_recycler_view.setHasFixedSize(true)
        activity_service_pending_recycler_view.layoutManager = LinearLayoutManager(this)
        // First load. Later loads come from pull to refresh and from the reply to each status
        // update.
        getPendingServices(apiKey)

        // Each pull opens a new progress dialog through getPendingServices.
        activity_service_pending_swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                getPendingServices(apiKey)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val menuItem = menu?.findItem(R.id.menu_search_view)
        if(dataList.size >= 0){
            menuItem?.setVisible(true)
            if (menuItem != null) {
                // The action view is an AppCompat SearchView. Its inner text field is reached
                // through the library's own id so the hint can be set.
                val searchView = menuItem.actionView as SearchView
                val searchEditText = searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
                searchEditText.hint = "Search... service id, name, issue, product, ph no"
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submit does nothing extra, because filtering has already happened as the
                    // text changed.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    // Rebuilds the shown list on every keystroke. A row matches on a
                    // case-insensitive substring test in the default locale over service number,
                    // customer name, phone, model name and issue category. For example, typing
                    // "ab" keeps a row whose service_no is "AB12". A row is added only once even
                    // if several of its fields match, because all five tests sit in one condition.
                    override fun onQueryTextChange(newText: String?): Boolean {
                        if (newText!!.length > 0) {
                            dataListFilter.clear()
                            val search = newText.lowercase(Locale.getDefault())
                            for (item in dataList) {
                                if (item.service_no.lowercase(Locale.getDefault()).contains(search) || item.cust_name.lowercase(
                                        Locale.getDefault()
                                    ).contains(search) || item.cust_ph_no.lowercase(
                                        Locale.getDefault()
                                    ).contains(search) || item.model_name.lowercase(
                                        Locale.getDefault()
                                    ).contains(search) || item.issue_category.lowercase(
                                        Locale.getDefault()
                                    ).contains(search)
                                ) {
                                    dataListFilter.add(item)
                                }
                            }
                            // The safe call covers a search typed before the first load has bound
                            // an adapter.
                            activity_service_pending_recycler_view.adapter?.notifyDataSetChanged()
                        } else {
                            // An empty query copies every row from dataList back into the shown
                            // list.
                            dataListFilter.clear()
                            dataListFilter.addAll(dataList)
                            activity_service_pending_recycler_view.adapter?.notifyDataSetChanged()
                        }
                        return true
                    }
                })
            }
        }else{
            menuItem?.setVisible(false)
        }
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Reloads the pending list behind a modal progress dialog that a tap outside it cannot close.
     * Every response branch below, and the catch for an unreadable reply, dismisses that dialog and
     * stops the swipe spinner.
     */
    fun getPendingServices(api_key: String){
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Please wait...")
        progressDialog.setTitle("Getting data")
        progressDialog.setIcon(R.mipmap.ic_launcher)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()
        // Both lists are emptied before the request goes out, so a refresh never adds to the
        // previous result. The shown adapter is told, so none of the old cards stays on screen.
        dataList.clear()
        dataListFilter.clear()
        activity_service_pending_recycler_view.adapter?.notifyDataSetChanged()
        // The key travels as a form field from getParams below, not in the URL.
        val stringRequest = object : StringRequest(Request.Method.POST,URLs.getPendingServiceList, Response.Listener { response ->
            try {
                // A missing key or a value of the wrong type throws from these JSON calls and
                // lands in the catch.
                val jsonObject = JSONObject(response)
                if(!jsonObject.getBoolean("error")){
                    val jsonArray = jsonObject.getJSONArray("result")
                    if(jsonArray.length() > 0){
                        // getString also accepts numeric JSON values and returns their text, so
                        // every model field is built from a String.
                        for (i in 0 until jsonArray.length()) {
                            val jobject = jsonArray.getJSONObject(i)
                            dataList.add(PendingServiceModel(
                                jobject.getString("service_no"),
                                jobject.getString("ser_prod_id"),
                                jobject.getString("status"),
                                jobject.getString("service_date"),
                                jobject.getString("cust_name"),
                                jobject.getString("cust_ph_no"),
                                jobject.getString("category"),
                                jobject.getString("brand_name"),
                                jobject.getString("model_name"),
                                jobject.getString("issue_category"),
                                jobject.getString("estimated_amount")
                            ))
                        }

                        // The rows are copied, not shared: dataListFilter is a separate list, so
                        // filtering never removes rows from dataList.
                        dataListFilter.addAll(dataList)
                        // The new adapter is built over dataListFilter, so the search filter and
                        // this load work on one list object.
                        adapter = PendingServiceAdapter(dataListFilter, this)
                        adapter.notifyDataSetChanged()
                        activity_service_pending_recycler_view.adapter = adapter
                        // The swipe spinner is reset in every branch that handles a response, so a
                        // pull to refresh always ends here, in the catch or in the error listener.
                        activity_service_pending_swipe_refresh.isRefreshing = false
                        activity_service_pending_no_data.visibility = View.GONE
                        progressDialog.dismiss()
                    }else{
                        // For an empty result the current adapter stays bound over the emptied
                        // list, and the no-data view and a snackbar are shown.
                        activity_service_pending_no_data.visibility = View.VISIBLE
                        activity_service_pending_swipe_refresh.isRefreshing = false
                        Snackbar.make(findViewById(android.R.id.content),"No Data Found",Snackbar.LENGTH_LONG).show()
                        progressDialog.dismiss()
                    }
                }else{
                    // With the error flag set, nothing has been added since the clear above, so
                    // the new adapter is bound over an empty list.
                    dataListFilter.addAll(dataList)
                    adapter = PendingServiceAdapter(dataListFilter, this)
                    adapter.notifyDataSetChanged()
                    activity_service_pending_recycler_view.adapter = adapter
                    activity_service_pending_no_data.visibility = View.VISIBLE
                    activity_service_pending_swipe_refresh.isRefreshing = false
                    Snackbar.make(findViewById(android.R.id.content),"No Data Found",Snackbar.LENGTH_LONG).show()
                    progressDialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A reply that can't be read is handled as no reply.
                Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()
                activity_service_pending_no_data.visibility = View.VISIBLE
                activity_service_pending_swipe_refresh.isRefreshing = false
                progressDialog.dismiss()
            }
        }, Response.ErrorListener { error->
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()
            activity_service_pending_no_data.visibility = View.VISIBLE
            activity_service_pending_swipe_refresh.isRefreshing = false
            progressDialog.dismiss()
        }
        ){
            // Volley sends these pairs as a form-encoded POST body.
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map.put("api_key", api_key)
                return map
            }
        }
        // The request is queued and the call returns at once. The listeners run later on the main
        // thread.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Fills the detail sheet for the tapped record and starts loading its components. For
     * SERVICEABLE or APPROVED records it also adds an action menu and shows the sheet; only those
     * two branches call show.
     */
    override fun onClick(model:PendingServiceModel, position: Int) {
        // A fresh list and adapter are made for each tap, so the components of one sheet never mix
        // with another's. getDeliveryComponentList fills this same list object.
        var componentList: ArrayList<ComponentBillingModel> = ArrayList()
        var componentAdapter: ComponentBillingAdapter = ComponentBillingAdapter(componentList)
        // One bottom sheet per tap. The action dialogs below close it through this captured
        // variable.
        val dialog = BottomSheetDialog(this)
        // Inflated without a parent because BottomSheetDialog takes the view later through
        // setContentView.
        val sheetView: View = layoutInflater.inflate(R.layout.layout_serviceable_bottom_sheet, null)
        val component_recycler_view: RecyclerView = sheetView.findViewById<RecyclerView>(R.id.layout_serviceable_bottom_sheet_component_recycler_view)
        val component_title: MaterialTextView = sheetView.findViewById<MaterialTextView>(R.id.layout_serviceable_bottom_sheet_component_title)
        val component_title_ll: LinearLayout = sheetView.findViewById<LinearLayout>(R.id.layout_serviceable_bottom_sheet_component_ll)

        val service_no: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_service_no)
        val service_date: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_service_date)
        val customer_name: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_customer_name)
        val customer_ph_no: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_customer_ph_no)
        val brand_name: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_brand_name)
        val model_name: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_model_name)
        val category: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_category)
        val issue_category: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_issue_category)
        val estimated_amount: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_estimated_amount)
        val status: MaterialTextView = sheetView.findViewById(R.id.layout_serviceable_bottom_sheet_status)

        // Case changes here are for display only. capitalize raises just the first character, so
        // "john doe" shows as "John doe".
        service_no.text = model.service_no.uppercase(Locale.getDefault())
        service_date.text = model.service_date
        customer_name.text = model.cust_name.capitalize()
        customer_ph_no.text = model.cust_ph_no
        brand_name.text = model.brand_name.uppercase(Locale.getDefault())
        model_name.text = model.model_name.capitalize()
        category.text = model.category.uppercase(Locale.getDefault())
        issue_category.text = model.issue_category.capitalize()
        // Shown as the rupee string, a space, and then the amount text unchanged.
        estimated_amount.text = "${resources.getString(R.string.rupee)} ${model.estimated_amount}"
        status.text = model.status.uppercase(Locale.getDefault())
        // Status checks compare the uppercased value, so "Approved" and "APPROVED" pick the same
        // branch. RECEIVED shows orange, SERVICEABLE and NOTSERVICEABLE blue, COMPLETED and
        // APPROVED green, and RETURNED red. Any other status keeps the layout's color.
        var current_status = model.status
        if(current_status.uppercase(Locale.getDefault()) == "RECEIVED"){
            status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_dark))
        }else if(current_status.uppercase(Locale.getDefault()) == "NOTSERVICEABLE"){
            status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark))
        }else if(current_status.uppercase(Locale.getDefault()) == "SERVICEABLE"){
            status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark))
        }else if(current_status.uppercase(Locale.getDefault()) == "COMPLETED"){
            status.setTextColor(ContextCompat.getColor(this, R.color.green))
        }else if(current_status.uppercase(Locale.getDefault()) == "RETURNED"){
            status.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
        }else if(current_status.uppercase(Locale.getDefault()) == "APPROVED"){
            status.setTextColor(ContextCompat.getColor(this, R.color.green))
        }

        component_recycler_view.setHasFixedSize(true)
        component_recycler_view.layoutManager = LinearLayoutManager(this)
        // Sent before the sheet is shown. The reply fills componentList and the title later,
        // whether or not the sheet is open by then.
        getDeliveryComponentList(apiKey,model.ser_prod_id,component_recycler_view,componentList,componentAdapter,component_title)

        // SERVICEABLE offers three actions and APPROVED offers two; the approve entry is left out
        // once a record is approved.
        if(current_status.uppercase(Locale.getDefault()) ==  "SERVICEABLE"){
            var spinnerAction: ArrayList<String> = ArrayList()
            // The first entry is a placeholder. A Spinner reports its initial selection through
            // onItemSelected when it is laid out, so position 0 arrives as soon as the sheet
            // opens. No branch matches it, so nothing happens.
            spinnerAction.add("Select Action")
            spinnerAction.add("Approved")
            spinnerAction.add("Non Serviceable")
            spinnerAction.add("Ready for Delivery")
            val actionSpinner = sheetView.findViewById<Spinner>(R.id.layout_serviceable_bottom_sheet_actions)
            val actionAdapter = ArrayAdapter(this,R.layout.custom_drop_down_view,spinnerAction)
            actionSpinner.setAdapter(actionAdapter)

            actionSpinner.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // Dispatch goes by the entry text, so these labels must match the strings
                    // added to spinnerAction exactly.
                    when(spinnerAction[position]){
                        "Approved"->{
                            MaterialAlertDialogBuilder(this@PendingServiceActivity)
                                .setTitle("Are you sure to approve")
                                .setPositiveButton("OK",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        // "1" is the flag sent for approval. The reply reloads the
                                        // list.
                                        serviceApproval(apiKey, model.ser_prod_id,"1")
                                        dialog.dismiss()
                                    }
                                })
                                .setNegativeButton("Cancel", object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        dialog.dismiss()
                                    }
                                })
                                .show()
                        }
                        "Non Serviceable"->{
                            val dialogBuilder = MaterialAlertDialogBuilder(this@PendingServiceActivity)
                            // A remark field is placed in the alert for the reason.
                            val dialogView: View = layoutInflater.inflate(R.layout.custome_user_remark_input_layout, null)
                            dialogBuilder.setView(dialogView)
                            val userInput = dialogView.findViewById<TextInputEditText>(R.id.custom_user_input)
                            dialogBuilder.setTitle("Non Serviceable")
                                .setPositiveButton("OK",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        val userInputText = "${userInput.text}"
                                        // Blank input sends nothing and only shows a toast. The
                                        // alert still closes on the button, but the bottom sheet
                                        // stays open.
                                        if(!TextUtils.isEmpty(userInputText)){
                                            updateNonServiceable(apiKey,model.ser_prod_id,userInputText)
                                            dialog.dismiss()
                                        }else{
                                            Toast.makeText(this@PendingServiceActivity, "Please Enter Reason", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        dialog.dismiss()
                                    }
                                })
                            dialogBuilder.show()
                        }
                        "Ready for Delivery"->{
                            MaterialAlertDialogBuilder(this@PendingServiceActivity)
                                .setTitle("Ready to delivery")
                                .setPositiveButton("OK",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        // Posts the record's ser_prod_id to the ready-to-delivery
                                        // endpoint. The reply reloads the list.
                                        updateStatusToDelivery(apiKey,model.ser_prod_id)
                                        dialog.dismiss()
                                    }
                                })
                                .setNegativeButton("Cancel", object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        dialog.dismiss()
                                    }
                                })
                                .show()
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            })

            // The sheet is attached and shown only after the listener is set.
            dialog.setContentView(sheetView)
            dialog.show()
        }else if(current_status.uppercase(Locale.getDefault()) ==  "APPROVED"){
            // The same flow as above without the approve entry. The remark and delivery dialogs
            // behave as in the SERVICEABLE branch.
            var spinnerAction: ArrayList<String> = ArrayList()
            spinnerAction.add("Select Action")
            spinnerAction.add("Non Serviceable")
            spinnerAction.add("Ready for Delivery")
            val actionSpinner = sheetView.findViewById<Spinner>(R.id.layout_serviceable_bottom_sheet_actions)
            val actionAdapter = ArrayAdapter(this,R.layout.custom_drop_down_view,spinnerAction)
            actionSpinner.setAdapter(actionAdapter)

            actionSpinner.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    when(spinnerAction[position]){
                        "Non Serviceable"->{
                            val dialogBuilder = MaterialAlertDialogBuilder(this@PendingServiceActivity)
                            val dialogView: View = layoutInflater.inflate(R.layout.custome_user_remark_input_layout, null)
                            dialogBuilder.setView(dialogView)
                            val userInput = dialogView.findViewById<TextInputEditText>(R.id.custom_user_input)
                            dialogBuilder.setTitle("Non Serviceable")
                                .setPositiveButton("OK",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        val userInputText = "${userInput.text}"
                                        if(!TextUtils.isEmpty(userInputText)){
                                            updateNonServiceable(apiKey,model.ser_prod_id,userInputText)
                                            dialog.dismiss()
                                        }else{
                                            Toast.makeText(this@PendingServiceActivity, "Please Enter Reason", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        dialog.dismiss()
                                    }
                                })
                            dialogBuilder.show()
                        }
                        "Ready for Delivery"->{
                            MaterialAlertDialogBuilder(this@PendingServiceActivity)
                                .setTitle("Ready to delivery")
                                .setPositiveButton("OK",object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        updateStatusToDelivery(apiKey,model.ser_prod_id)
                                        dialog.dismiss()
                                    }
                                })
                                .setNegativeButton("Cancel", object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        dialog.dismiss()
                                    }
                                })
                                .show()
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            })

            dialog.setContentView(sheetView)
            dialog.show()
        }
    }

    /**
     * Loads the material rows for one service product into the list and adapter that the sheet
     * created, and sets the sheet's title to match. An empty result or a set error flag only
     * changes the title. A network error shows a snackbar and leaves the title as laid out. An
     * unreadable reply is only logged.
     */
    private fun getDeliveryComponentList(api_key:String,ser_prod_id:String,component_recycler_view:RecyclerView,
                                         componentList: ArrayList<ComponentBillingModel>,componentAdapter: ComponentBillingAdapter,component_title:MaterialTextView){
        // The body carries the same key plus ser_prod_id.
        val stringRequest = object : StringRequest(Request.Method.POST,URLs.getDeliveryComponentList, Response.Listener { response ->
            try {
                val jsonObject = JSONObject(response)
                if(!jsonObject.getBoolean("error")){
                    val jsonArray = jsonObject.getJSONArray("result")
                    if(jsonArray.length() > 0){
                        component_title.text = "Component Details"
                        // Cleared before filling, so a second reply for the same sheet cannot
                        // double the rows.
                        componentList.clear()
                        for (i in 0 until jsonArray.length()) {
                            val jobject = jsonArray.getJSONObject(i)
                            componentList.add(ComponentBillingModel(
                                jobject.getString("mat_price"),
                                "${jobject.getString("mat_qty").toFloat().toInt()}",
                                jobject.getString("mat_code")
                            ))
                        }
                        componentAdapter.notifyDataSetChanged()
                        // The adapter already holds componentList, and it is attached only once
                        // rows exist.
                        component_recycler_view.adapter = componentAdapter
                    }else{
                        component_title.text = "No components are available"
                    }
                }else{
                    // With the error flag set, the title alone reports it and the list stays as it
                    // was.
                    component_title.text = "No components are available"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error->
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()

        }
        ){
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map.put("api_key", api_key)
                map.put("ser_prod_id", ser_prod_id)
                return map
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts a non-serviceable reason for one service product. A reply without the error flag shows
     * the server's message, while the error flag or an unreadable reply shows a retry message. A
     * network failure only shows a snackbar and skips the reload.
     */
    fun updateNonServiceable(api_key:String,ser_prod_id:String,remarks:String){
        val stringRequest = object : StringRequest(Request.Method.POST,URLs.updateNonServiceable, Response.Listener { response ->
            try {
                val jsonObject = JSONObject(response)
                if(!jsonObject.getBoolean("error")){
                   Snackbar.make(findViewById(android.R.id.content), jsonObject.getString("message"), Snackbar.LENGTH_LONG).show()
                }else{
                    Snackbar.make(findViewById(android.R.id.content), "Unable to update status please try again", Snackbar.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Snackbar.make(findViewById(android.R.id.content), "Unable to update status please try again", Snackbar.LENGTH_LONG).show()
            }
            // Reloaded once the server has answered, so the list shows the update.
            getPendingServices(api_key)
        }, Response.ErrorListener { error->
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()

        }
        ){
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map.put("api_key", api_key)
                map.put("ser_prod_id",ser_prod_id)
                // The remarks are the text from the alert, which the caller has checked is
                // non-empty.
                map.put("remarks", remarks)
                return map
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Handles the reply the same way as updateNonServiceable: a message or retry snackbar, then a
     * reload. A network failure only shows a snackbar.
     */
    fun updateStatusToDelivery(api_key:String,ser_prod_id:String){
        val stringRequest = object : StringRequest(Request.Method.POST,URLs.readyToDelivery, Response.Listener { response ->
            try {
                val jsonObject = JSONObject(response)
                if(!jsonObject.getBoolean("error")){
                    Snackbar.make(findViewById(android.R.id.content), jsonObject.getString("message"), Snackbar.LENGTH_LONG).show()
                }else{
                    Snackbar.make(findViewById(android.R.id.content), "Unable to update please try again", Snackbar.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Snackbar.make(findViewById(android.R.id.content), "Unable to update please try again", Snackbar.LENGTH_LONG).show()
            }
            // Reloaded once the server has answered, so the list shows the update.
            getPendingServices(api_key)
        }, Response.ErrorListener { error->
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()

        }
        ){
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map.put("api_key", api_key)
                map.put("ser_prod_id",ser_prod_id)
                return map
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Sends the approval flag for one service product. The result is reported in a snackbar and the
     * list is reloaded.
     */
    fun serviceApproval(api_key:String,ser_prod_id:String,approved:String){
        // A network failure only shows a snackbar and skips the reload.
        val stringRequest = object : StringRequest(Request.Method.POST,URLs.serviceApproval, Response.Listener { response ->
            try {
                val jsonObject = JSONObject(response)
                if(!jsonObject.getBoolean("error")){
                    Snackbar.make(findViewById(android.R.id.content), jsonObject.getString("message"), Snackbar.LENGTH_LONG).show()
                }else{
                    Snackbar.make(findViewById(android.R.id.content), "Unable to update please try again", Snackbar.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Snackbar.make(findViewById(android.R.id.content), "Unable to update please try again", Snackbar.LENGTH_LONG).show()
            }
            // Reloaded once the server has answered, so the list shows the update.
            getPendingServices(api_key)
        }, Response.ErrorListener { error->
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()

        }
        ){
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map.put("api_key", api_key)
                map.put("ser_prod_id",ser_prod_id)
                // Sent as given; onClick passes "1".
                map.put("approved", approved)
                return map
            }
        }
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Colors the status bar from the current night mode. The flag lets the window draw its own
     * system bar background, which statusBarColor needs in order to take effect.
     */
    private fun getSystemTheme() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Masking uiMode keeps just the night bits. When night mode is undefined, the bar keeps
        // its current color.
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {}
            Configuration.UI_MODE_NIGHT_NO -> {
                window.statusBarColor = this.getColor(R.color.colorPrimary)
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                window.statusBarColor = this.getColor(R.color.black)
            }
        }
    }


}
