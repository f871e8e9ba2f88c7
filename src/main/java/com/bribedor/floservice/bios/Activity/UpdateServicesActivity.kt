/*
 * Screen for finishing a service record: it shows the service details passed in the Intent, lets
 * the user choose between billing with or without components, builds a component list with
 * quantities, and posts the amounts and the list to the server. onCreate reads the API key and
 * starts getComponents, which fills the parallel name and id lists behind the dialog spinner. In
 * the add dialog, a spinner choice calls getComponentUnitPrice and quantity clicks call calculate;
 * both write the shared unitPriceInt and totalComponentPrice fields that the Add button reads. A
 * radio click must come first, since selectedRadioButton is what wires the service amount watcher
 * and the submit button that leads to updateServiceDetails.
 */
package com.bribedor.floservice.bios.Activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.bribedor.floservice.bios.Adapter.ComponentsAdapter
import com.bribedor.floservice.bios.Adapter.ComponentsSwipeDeleteAdapter
import com.bribedor.floservice.bios.Model.ComponentsModel
import com.bribedor.floservice.bios.R
import com.bribedor.floservice.bios.Utils.URLs
import com.bribedor.floservice.bios.Utils.VolleySingleton
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_update_services.*

import org.json.JSONObject

import kotlin.math.roundToInt

class UpdateServicesActivity : AppCompatActivity() {
    /**
     * Built over billingComponentsList in onCreate; the swipe-delete callback gets this same
     * adapter and list, so rows added here and rows swiped away there change one shared list.
     */
    private lateinit var componentsAdapter: ComponentsAdapter
    /**
     * Parallel to componentsIDList: position i names the component whose id is at position i.
     * After getComponents succeeds, position 0 holds the placeholder "Select Component".
     */
    private lateinit var componentsNameList: ArrayList<String>
    /**
     * Position 0 is "-" once loaded; getComponentUnitPrice treats "-" as no selection and makes no
     * network call.
     */
    private lateinit var componentsIDList: ArrayList<String>
    /**
     * Rows added by the dialog's Add button; on submit Gson turns this list into the
     * component_data parameter.
     */
    private lateinit var billingComponentsList: ArrayList<ComponentsModel>
    /**
     * Stays the placeholder until the spinner reports a component, so Add refuses an empty list.
     */
    private var componentsNameSelected: String = "Select Component"
    /**
     * Assigned only in onItemSelected, together with componentsNameSelected, so Add can read it
     * only after a selection has set both.
     */
    private lateinit var componentsIDSelected: String
    /**
     * Line total for the dialog row being edited, unit price times count, written by calculate and
     * by the price response.
     */
    private var totalComponentPrice: Int = 0
    /**
     * Rounded unit price of the selected component; reset to 0 on each FAB press and each spinner
     * selection until the price response sets it.
     */
    private var unitPriceInt: Int = 0
    /**
     * Quantity in the dialog, kept between 1 and 5 by the button enabling in calculate.
     */
    private var count: Int = 1
    private var serProdId: String = ""
    /**
     * Empty string when the preference is absent.
     */
    private var apiKey: String = ""
    /**
     * "1" without components, "2" with components, "" until a radio button is clicked; with "" the
     * submit YES button sends nothing.
     */
    private var radioSelectedId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_services)
        supportActionBar?.title =
            Html.fromHtml("<font color='#FFFFFF'>Service Update</font>")
        // Sets the status bar color for the current day or night mode.
        getSystemTheme()
        // Preferences file named after the app_name string; api_key is sent with every request
        // below.
        val sharedPreferences = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        apiKey = sharedPreferences.getString("api_key", "").toString()
        componentsNameList = ArrayList()
        componentsIDList = ArrayList()
        billingComponentsList = ArrayList()
        // The adapter is not attached here; it is attached on the first Add or on a click of the
        // without-components radio.
        activity_update_services_component_recycler_view.layoutManager =
            LinearLayoutManager(this@UpdateServicesActivity)
        activity_update_services_component_recycler_view.setHasFixedSize(true)
        componentsAdapter = ComponentsAdapter(billingComponentsList)
        // Asynchronous: the spinner lists stay empty until the response arrives, so a dialog
        // opened earlier shows no components.
        getComponents(apiKey)


        //Getting the Intent extras with service details
        val extras = intent.extras
        //Assigning Values
        val customerName = extras?.getString("customerName").toString().capitalize()
        val customerPhone = extras?.getString("customerPhone").toString()
        val date = extras?.getString("date").toString()
        val productName = extras?.getString("productName").toString()
        val issues = extras?.getString("issue").toString().capitalize()
        val issueCategory = extras?.getString("issueCategory").toString()
        val issueCategoryCaps = issueCategory.toUpperCase()
        val serviceNo = extras?.getString("serviceNo").toString()
        // Sent as ser_prod_id in updateServiceDetails.
        serProdId = extras?.getString("ser_prod_id").toString()

        //Populating the Extra's into Respective widget
        activity_update_services_product_name.text = productName
        activity_update_services_issue.text = issues
        activity_update_services_category.text = issueCategoryCaps
        activity_update_services_customer_name.text = customerName
        activity_update_services_customer_phone_no.text = customerPhone

        //Radio Button selection of Components and Without Components
        activity_update_services_without_components.setOnClickListener {
            // Radio 1 hides the component panel and the FAB and empties the list.
            selectedRadioButton(1,activity_update_services_fab)
            radioSelectedId = "1"
        }
        activity_update_services_with_components.setOnClickListener {
            selectedRadioButton(2,activity_update_services_fab)
            radioSelectedId = "2"
        }

        //Floating Button to add the Components
        activity_update_services_fab.setOnClickListener {
            // Clears the previous dialog's unit price so it cannot leak into this one.
            unitPriceInt = 0
            val addComponentDialogBuilder = MaterialAlertDialogBuilder(this@UpdateServicesActivity)
            val curView =
                this@UpdateServicesActivity.layoutInflater.inflate(
                    R.layout.item_add_component_view,
                    null
                )
            with(addComponentDialogBuilder) {
                setView(curView)
                setTitle("Add Components")
                val unitPrice = curView.findViewById<MaterialTextView>(R.id.item_add_component_view_unit_price)
                val amount = curView.findViewById<MaterialTextView>(R.id.item_add_component_view_amount)
                val componentCount = curView.findViewById<MaterialTextView>(R.id.item_add_component_view_component_count)
                val addComponentViewAdd =
                    curView.findViewById<MaterialButton>(R.id.item_add_component_view_add)
                val addComponentViewMinus =
                    curView.findViewById<MaterialButton>(R.id.item_add_component_view_minus)
                // Both disabled until the spinner reports a selection, so the count cannot change
                // before a component is chosen.
                addComponentViewAdd.isEnabled = false
                addComponentViewMinus.isEnabled = false
                val componentsSpinner =
                    curView.findViewById<Spinner>(R.id.item_add_component_view_spinner)
                // Wraps componentsNameList itself, so the names loaded by getComponents appear
                // here.
                val componentsSpinnerAdapter = ArrayAdapter(
                    this@UpdateServicesActivity,
                    R.layout.custom_drop_down_view,
                    componentsNameList
                )
                componentsSpinner.adapter = componentsSpinnerAdapter
                // A Spinner reports its initial position 0 when it is laid out; that placeholder
                // goes to the "-" branch of getComponentUnitPrice and puts the placeholder name
                // back, so Add refuses it.
                componentsSpinner.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onNothingSelected(parent: AdapterView<*>) {

                        }

                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View,
                            position: Int,
                            id: Long
                        ) {
                            val componentID = componentsIDList[position]
                            // The price request finishes later. Its listener overwrites
                            // unitPriceInt and totalComponentPrice, so the copy on the next lines
                            // holds the 0 that getComponentUnitPrice set until the price arrives.
                            getComponentUnitPrice(componentID, apiKey, unitPrice, amount)
                            componentsNameSelected = componentsNameList[position]
                            componentsIDSelected = componentsIDList[position]
                            totalComponentPrice = unitPriceInt
                            // Add is enabled even while the price is pending; calculate then
                            // multiplies by the current unitPriceInt, which may still be 0.
                            addComponentViewAdd.isEnabled = true
                            addComponentViewMinus.isEnabled = false
                            // A new component always starts at quantity 1.
                            count = 1
                            componentCount.text = count.toString()
                            // Clearing the service amount makes its watcher reset the service and
                            // total labels to "0", so the user retypes after the component sum
                            // changes.
                            activity_update_services_component_service_amount_input_editText.text?.clear()
                        }

                    }
                addComponentViewAdd.setOnClickListener {
                    // calculate recomputes the row total. Example: unit 250 and count 3 give 750,
                    // with both buttons enabled.
                    count++
                    calculate(count, addComponentViewAdd, addComponentViewMinus, amount, componentCount)
                }
                addComponentViewMinus.setOnClickListener {
                    count--
                    calculate(count, addComponentViewAdd, addComponentViewMinus, amount, componentCount)
                }
                setNegativeButton("Cancel") { _, _ ->

                }
                // Needs a real component and a nonzero total, which holds only once a price has
                // arrived. Example: price 120, count 1 gives the row (name, id, "120", "1",
                // "120").
                setPositiveButton("Add") { _, _ ->
                    if (componentsNameSelected != "Select Component" && totalComponentPrice != 0) {
                        billingComponentsList.add(
                            ComponentsModel(
                                componentsNameSelected,
                                componentsIDSelected,
                                unitPriceInt.toString(),
                                count.toString(),
                                totalComponentPrice.toString()
                            )
                        )
                        // Attached here because onCreate did not attach it.
                        activity_update_services_component_recycler_view.adapter =
                            componentsAdapter
                        componentsAdapter.notifyDataSetChanged()
                        // Writes the summed component amount into the label that the service
                        // amount watcher and the submit check read.
                        componentsAdapter.getTotalComponentAmount(billingComponentsList,activity_update_services_component_amount)
                    } else {
                        Snackbar.make(findViewById(android.R.id.content),
                            "Please select the component", Snackbar.LENGTH_SHORT).show()
                    }
                }
            }
            addComponentDialogBuilder.show()
        }

        val totalAmount = findViewById<TextView>(R.id.activity_update_services_component_amount)
        val recyclerView = findViewById<RecyclerView>(R.id.activity_update_services_component_recycler_view)
        // The swipe callback gets the adapter, the shared list, the amount label and the recycler,
        // so a swiped row can be removed and the total refreshed.
        val itemTouchHelperCallback: ItemTouchHelper.Callback =
            ComponentsSwipeDeleteAdapter(this@UpdateServicesActivity,componentsAdapter,billingComponentsList,totalAmount,recyclerView)
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(activity_update_services_component_recycler_view)
    }

    /**
     * Radio 1 empties the component list, hides the panel and FAB and sets the component amount to
     * "0"; radio 2 shows the panel and FAB. Both clear the service amount input. After either
     * branch it registers the input watcher and the submit click listener, so neither works until
     * a radio button has been clicked.
     */
    private fun selectedRadioButton(radio: Int,fab:FloatingActionButton) {

        if(radio==1){
            // Cleared before notify and before the total is recomputed, so the recycler and the
            // amount label both show an empty list.
            billingComponentsList.clear()
            activity_update_services_component_recycler_view.adapter =
            componentsAdapter
            componentsAdapter.notifyDataSetChanged()
            componentsAdapter.getTotalComponentAmount(billingComponentsList,activity_update_services_component_amount)
            activity_update_services_component_service_amount_input_editText.text?.clear()
            activity_update_services_component_linear_layout.visibility = View.GONE
            activity_update_services_component_amount_layout.visibility = View.VISIBLE
            // An explicit "0" that the watcher parses and that submit compares against.
            activity_update_services_component_amount.text = "0"
            fab.visibility = View.GONE
        }else if(radio==2){
            activity_update_services_component_linear_layout.visibility = View.VISIBLE
            activity_update_services_component_amount_layout.visibility = View.VISIBLE
            fab.visibility = View.VISIBLE
            activity_update_services_component_service_amount_input_editText.text?.clear()
        }

        // Keeps the labels in step with the typed service amount: total = component amount +
        // service amount. Example: component amount 750 and input 200 give service 200 and total
        // 950; empty input sets both labels to "0".
        activity_update_services_component_service_amount_input_editText.addTextChangedListener(
            object :
                TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {

                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                    if (TextUtils.isEmpty(charSequence)) {
                        activity_update_services_component_service_amount.text = "0"
                        activity_update_services_component_total_est_amount.text = "0"
                    } else if (!TextUtils.isEmpty(charSequence) && charSequence.isNotEmpty()) {
                        // Reads the component amount label at typing time, so later changes to the
                        // component list show in the total only when the input changes again.
                        val amount =
                            activity_update_services_component_amount.text.toString().toInt()
                        activity_update_services_component_service_amount.text =
                            charSequence.toString()
                        val total = amount + charSequence.toString().toInt()
                        activity_update_services_component_total_est_amount.text =
                            total.toString()
                    }
                }

                override fun afterTextChanged(editable: Editable?) {}
            })

        // setOnClickListener replaces any listener set on an earlier radio click, so one submit
        // handler is active.
        activity_update_services_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val submitDialogBuilder = MaterialAlertDialogBuilder(this@UpdateServicesActivity)
                with(submitDialogBuilder) {
                    setTitle("Confirm")
                    setMessage("Are you sure to submit?")
                    setNegativeButton("NO") { dialog: DialogInterface?, which: Int -> }
                    // Sends the label texts, not recomputed numbers, so the values are whatever
                    // the watcher and the adapter last wrote.
                    setPositiveButton("YES") { dialog: DialogInterface, which: Int ->
                        val serviceAmount =
                            activity_update_services_component_service_amount.text.toString()
                        val estTotalAmount =
                            activity_update_services_component_total_est_amount.text.toString()
                        val componentAmount =
                            activity_update_services_component_amount.text.toString()
                        val gson = Gson()
                        val data = gson.toJson(billingComponentsList)
                        // Radio 1 emptied the list and hid the FAB, so data here is the JSON of an
                        // empty list and the component flag is "0".
                        if (radioSelectedId == "1") {
                            updateServiceDetails(
                                apiKey,
                                serProdId,
                                serviceAmount,
                                componentAmount,
                                estTotalAmount,
                                "0",
                                data
                            )
                        } else if (radioSelectedId == "2") {
                            // With components, at least one component amount is needed; a "0"
                            // label means nothing was added or every row was swiped away.
                            if (componentAmount != "0") {
                                updateServiceDetails(
                                    apiKey,
                                    serProdId,
                                    serviceAmount,
                                    componentAmount,
                                    estTotalAmount,
                                    "1",
                                    data
                                )
                            } else {
                                Snackbar.make(findViewById(android.R.id.content),
                                    "Please add components or Select without components",
                                    Snackbar.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }.show()
            }

        })
    }

    /**
     * Refuses a total of "0" locally. Otherwise it posts the form fields to updateServiceDetails.
     * On error false it shows the server message, opens NewServiceActivity and finishes this
     * screen. On error true, or when the response fails to parse, it asks the user to try again.
     */
    internal fun updateServiceDetails(
        apiKey: String,
        serProdId: String,
        serviceAmount: String,
        componentTotalCharge: String,
        estAmount: String,
        component: String,
        componentData: String
    ) {
        // String comparison: this matches only the exact text "0" that the watcher and radio
        // handlers write.
        if (estAmount != "0") {
            val stringRequest: StringRequest =
            object : StringRequest(Method.POST, URLs.updateServiceDetails,
                Response.Listener { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        val error = jsonObject.getBoolean("error")
                        // Read before the error check; a missing message field throws, and the
                        // catch shows "Please try again".
                        val message = jsonObject.getString("message")
                        if (error) {
                            Snackbar.make(findViewById(android.R.id.content),
                                "Please try again", Snackbar.LENGTH_SHORT).show()
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), message,
                                Snackbar.LENGTH_SHORT).show()
                            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                            // NewServiceActivity in the task, and finish removes this screen as
                            // well.
                            startActivity(
                                Intent(
                                    this@UpdateServicesActivity,
                                    NewServiceActivity::class.java
                                ).addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                )
                            )
                            finish()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Snackbar.make(findViewById(android.R.id.content),
                            "Please try again", Snackbar.LENGTH_SHORT).show()
                    }
                },
                Response.ErrorListener { error ->
                    Snackbar.make(findViewById(android.R.id.content), R.string.server_not_responding, Snackbar.LENGTH_SHORT).show()
                }) {
                // Volley sends these as a form-encoded POST body.
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> =
                        HashMap()
                    params["api_key"] = apiKey
                    params["ser_prod_id"] = serProdId
                    params["service_amount"] = serviceAmount
                    params["component_charge"] = componentTotalCharge
                    params["total_amount"] = estAmount
                    params["component"] = component
                    params["component_data"] = componentData
                    return params
                }
            }
            VolleySingleton.getInstance(this@UpdateServicesActivity)
                .addToRequestQueue(stringRequest)
        }else{
            Snackbar.make(findViewById(android.R.id.content),
                "Cant update for Total amount 0", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Derives the row total from unitPriceInt and the given count and sets the buttons so the
     * count stays between 1 and 5. Example: unit 40 and count 5 give 200, with Add disabled and
     * Minus enabled; count 1 disables Minus.
     */
    internal fun calculate(
        count: Int,
        addComponentViewAdd: MaterialButton?,
        addComponentViewMinus: MaterialButton?,
        amount: MaterialTextView,
        componentCount: MaterialTextView
    ) {
        // Uses the shared unit price, so before the price response arrives the total is 0 whatever
        // the count.
        totalComponentPrice = unitPriceInt * count
        amount.text = totalComponentPrice.toString()
        componentCount.text = count.toString()

        when (count) {
            1 -> {
                addComponentViewAdd?.isEnabled = true
                addComponentViewMinus?.isEnabled = false
            }
            5 -> {
                addComponentViewAdd?.isEnabled = false
                addComponentViewMinus?.isEnabled = true
            }
            else -> {
                addComponentViewAdd?.isEnabled = true
                addComponentViewMinus?.isEnabled = true
            }
        }
    }

    /**
     * Posts the API key and, on success with a non-empty result, rebuilds both spinner lists. An
     * empty result only shows a message and keeps the lists as they were. Parse failures are only
     * printed.
     */
    private fun getComponents(apiKey: String) {
        val stringRequest: StringRequest =
        object : StringRequest(Method.POST, URLs.getComponents,
            Response.Listener { response: String ->
                try {
                    val obj = JSONObject(response)
                    val error = obj.getBoolean("error")
                    if (error) {
                        Snackbar.make(findViewById(android.R.id.content),
                            "unable to get components please try again",
                            Snackbar.LENGTH_SHORT).show()
                    } else {
                        val resultArray = obj.getJSONArray("result")
                        if(resultArray.length()>0) {
                            // Both lists are cleared together so their positions stay aligned with
                            // the spinner.
                            componentsNameList.clear()
                            componentsIDList.clear()
                            // The placeholder pair sits at position 0, so the server's components
                            // start at position 1 in both lists.
                            componentsNameList.add("Select Component")
                            componentsIDList.add("-")
                            for (i in 0 until resultArray.length()) {
                                val curObj = resultArray.getJSONObject(i)
                                componentsNameList.add(curObj.getString("mat_code"))
                                componentsIDList.add(curObj.getString("mat_id"))
                            }
                        }else{
                            Snackbar.make(findViewById(android.R.id.content),
                                "No components available", Snackbar.LENGTH_SHORT).show()
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error: VolleyError? ->
                Snackbar.make(findViewById(android.R.id.content), R.string.server_not_responding, Snackbar.LENGTH_SHORT).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["api_key"] = apiKey
                return params
            }
        }
        VolleySingleton.getInstance(this@UpdateServicesActivity).addToRequestQueue(stringRequest)
    }

    /**
     * Zeroes the shared price fields first, so a price left over from an earlier component cannot
     * pass Add's nonzero check before the new price arrives.
     */
    internal fun getComponentUnitPrice(componentID: String, apiKey: String, unitPriceTV: MaterialTextView, amountTV:MaterialTextView) {
        totalComponentPrice = 0
        unitPriceInt = 0
        // "-" is the placeholder id, so no request is made for it.
        if(componentID != "-") {
            val stringRequest: StringRequest = object : StringRequest(Method.POST, URLs.getComponentPrice,
                Response.Listener { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        val error = jsonObject.getBoolean("error")
                        if (error) {
                            Snackbar.make(findViewById(android.R.id.content),
                                "component price not available", Snackbar.LENGTH_SHORT).show()
                        } else {
                            val result = jsonObject.getJSONObject("result")
                            val componentPrice = result.getString("mat_price")
                            // The price text is parsed as a float and rounded to an Int, with ties
                            // rounded up: "149.5" becomes 150. Text that does not parse throws,
                            // and the catch leaves the fields at 0 so Add refuses.
                            unitPriceInt = componentPrice.toFloat().roundToInt()
                            totalComponentPrice = unitPriceInt
                            unitPriceTV.text = componentPrice.toFloat().roundToInt().toString()
                            // The amount label starts equal to the unit price, which is the total
                            // for quantity 1.
                            amountTV.text = componentPrice.toFloat().roundToInt().toString()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error: VolleyError? ->
                    Snackbar.make(findViewById(android.R.id.content), R.string.server_not_responding, Snackbar.LENGTH_SHORT).show()
                }) {
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> =
                        HashMap()
                    params["api_key"] = apiKey
                    params["mat_id"] = componentID
                    return params
                }
            }
            VolleySingleton.getInstance(this@UpdateServicesActivity).addToRequestQueue(stringRequest)
        }else{
            Snackbar.make(findViewById(android.R.id.content),
                "Please select the component", Snackbar.LENGTH_SHORT).show()
            unitPriceTV.text = "0"
            amountTV.text = "0"
        }
    }

    /**
     * Sets a status bar color for day or night mode; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed
     * for statusBarColor to take effect, and an undefined night mode keeps the default color.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun getSystemTheme() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> window.statusBarColor = getColor(R.color.colorPrimary)
            Configuration.UI_MODE_NIGHT_YES -> window.statusBarColor = getColor(R.color.black)
        }
    }
}
