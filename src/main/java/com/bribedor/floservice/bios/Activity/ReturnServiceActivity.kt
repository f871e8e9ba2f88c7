/*
 * Loads the list of return services from the server and shows it in a RecyclerView, with
 * pull-to-refresh and a search box that filters it. getReturnServices sends a POST with the stored
 * api_key and parses the JSON reply into dataList. It then copies dataList into dataListFilter,
 * which is the list the adapter is given. The search listener later clears and refills
 * dataListFilter in place from dataList and notifies the adapter. The adapter exists only after a
 * successful non-empty reply, so code that runs earlier reaches it through the RecyclerView's
 * nullable adapter.
 */
package com.bribedor.floservice.bios.Activity

import android.app.ProgressDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bribedor.floservice.bios.Adapter.OnClickReturnServiceCard
import com.bribedor.floservice.bios.Adapter.ReturnServiceAdapter
import com.bribedor.floservice.bios.Model.ReturnServiceModel
import com.bribedor.floservice.bios.R
import com.bribedor.floservice.bios.Utils.URLs
import com.bribedor.floservice.bios.Utils.VolleySingleton
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_return_service.*
import org.json.JSONObject

/**
 * Implements OnClickReturnServiceCard so that it can be passed to ReturnServiceAdapter as the card
 * click callback.
 */
class ReturnServiceActivity : AppCompatActivity(), OnClickReturnServiceCard {

    /**
     * Holds every row from the latest reply; search reads it but never changes it.
     */
    private lateinit var dataList: ArrayList<ReturnServiceModel>
    /**
     * Backing list of the adapter; it is changed in place rather than replaced, so a notify call
     * is enough to show new contents.
     */
    private lateinit var dataListFilter: ArrayList<ReturnServiceModel>
    /**
     * Assigned only in the non-empty success branch; other code uses the RecyclerView's adapter
     * with a safe call instead of touching this lateinit field.
     */
    private lateinit var adapter: ReturnServiceAdapter
    private lateinit var apiKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_return_service)

        supportActionBar?.title = Html.fromHtml("<font color='#FFFFFF'>Return Services</font>")

        getSystemTheme()

        val sharedPreferences = getSharedPreferences(resources.getString(R.string.app_name), Context.MODE_PRIVATE)
        // Read once here, so every later refresh sends the same key.
        apiKey = sharedPreferences.getString("api_key", "").toString()

        // Both lists must exist before the first request and before the menu is built, because the
        // response listener and the search listener use them.
        dataList = ArrayList()
        dataListFilter = ArrayList()

        activity_service_return_recycler_view.setHasFixedSize(true)
        activity_service_return_recycler_view.layoutManager = LinearLayoutManager(this)

        // The swipe-refresh listener repeats this same load.
        getReturnServices(apiKey)
        activity_service_return_swipe_refresh.setOnRefreshListener {
            getReturnServices(apiKey)
        }
    }

    /**
     * Shows a progress dialog and queues the request. Each of the five outcomes (server error
     * flag, empty result, rows, unreadable reply, Volley error) stops the refresh spinner and
     * dismisses the dialog.
     */
    private fun getReturnServices(apiKey: String) {
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Please wait...")
        progressDialog.setTitle("Getting data")
        progressDialog.setIcon(R.mipmap.ic_launcher)
        // A touch outside the dialog does not close it while the request runs.
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        val stringRequest = object : StringRequest(Request.Method.POST, URLs.getReturnService, Response.Listener<String> { response ->
            // Any reply replaces the old rows, and the shown adapter is told.
            dataList.clear()
            dataListFilter.clear()
            // Before the first successful load there is no adapter, so this safe call does
            // nothing.
            activity_service_return_recycler_view.adapter?.notifyDataSetChanged()
            try {
                val jsonObject = JSONObject(response)

                // When the reply sets "error", the lists stay empty and the no-data view is shown.
                if (jsonObject.getBoolean("error")) {
                    // error
                    activity_service_return_no_data.visibility = View.VISIBLE
                    activity_service_return_swipe_refresh.isRefreshing = false
                    Snackbar.make(findViewById(android.R.id.content), "No Data Found", Snackbar.LENGTH_LONG).show()
                    progressDialog.dismiss()
                } else {
                    // Throws if "result" is missing, which sends the reply to the catch block.
                    val jsonArray = jsonObject.getJSONArray("result")
                    if (jsonArray.length() > 0) {
                        // no error
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)

                            // Each getString throws if its key is absent, so one incomplete row
                            // sends the whole reply to the catch block and no adapter is built for
                            // it.
                            dataList.add(ReturnServiceModel(obj.getString("service_no"),
                                    obj.getString("ser_prod_id"), obj.getString("status"), obj.getString("service_date"),
                                    obj.getString("cust_name"), obj.getString("cust_ph_no"), obj.getString("category"),
                                    obj.getString("brand_name"), obj.getString("model_name"), obj.getString("issue_category"),
                                    obj.getString("estimated_amount")))
                        }

                        dataListFilter.addAll(dataList)
                        // A fresh adapter is made on each successful load, holding a reference to
                        // dataListFilter.
                        adapter = ReturnServiceAdapter(dataListFilter, this@ReturnServiceActivity)
                        adapter.notifyDataSetChanged()
                        // After this assignment the safe-call notifies in the search listener
                        // reach this adapter.
                        activity_service_return_recycler_view.adapter = adapter

                        activity_service_return_swipe_refresh.isRefreshing = false
                        activity_service_return_no_data.visibility = View.GONE
                        progressDialog.dismiss()
                    } else {
                        activity_service_return_no_data.visibility = View.VISIBLE
                        activity_service_return_swipe_refresh.isRefreshing = false
                        Snackbar.make(findViewById(android.R.id.content), "No Data Found", Snackbar.LENGTH_LONG).show()
                        progressDialog.dismiss()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A reply that can't be read is handled as no reply.
                Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()
                activity_service_return_swipe_refresh.isRefreshing = false
                progressDialog.dismiss()
            }
        }, Response.ErrorListener {
            Snackbar.make(findViewById(android.R.id.content), resources.getString(R.string.server_not_responding), Snackbar.LENGTH_LONG).show()
            activity_service_return_swipe_refresh.isRefreshing = false
            progressDialog.dismiss()
        }) {
            // Sends the key as a form field in the POST body.
            override fun getParams(): Map<String, String> {
                val param = HashMap<String, String>()
                param["api_key"] = apiKey

                return param
            }
        }

        // Volley delivers both listeners on the main thread, so they can touch views directly.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val menuItem = menu?.findItem(R.id.menu_search_view)

        if (dataList.size >= 0) {
            menuItem?.isVisible = true

            if (menuItem != null) {
                val searchView = menuItem.actionView as SearchView
                // The inner text field of the appcompat SearchView is looked up by its id so that
                // its hint can be set.
                val searchEditText: EditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text)
                searchEditText.hint = "Search... service id, name, issue, product, ph no"

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Returns true because filtering already happens on every keystroke in
                    // onQueryTextChange.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // The match is a case-insensitive substring test on service_no, cust_name,
                        // cust_ph_no, model_name and issue_category; brand_name and category are
                        // not searched. For example, the query "98" keeps a row whose cust_ph_no
                        // is "9876543210".
                        if (newText.length > 0) {
                            dataListFilter.clear()

                            for (model in dataList) {
                                if (model.service_no.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault())) || model.cust_name.lowercase(
                                        Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))
                                        || model.cust_ph_no.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))
                                        || model.model_name.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))
                                        || model.issue_category.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))
                                )
                                    dataListFilter.add(model)
                            }

                            activity_service_return_recycler_view.adapter?.notifyDataSetChanged()
                        } else {
                            dataListFilter.clear()
                            dataListFilter.addAll(dataList)
                            activity_service_return_recycler_view.adapter?.notifyDataSetChanged()
                        }

                        return true
                    }
                })
            }
        } else {
            menuItem?.isVisible = false
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun getSystemTheme() {
        // This flag is needed for the statusBarColor set below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Only the night bits of uiMode are compared; if neither case matches, the status bar
        // keeps its current color.
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                window.statusBarColor = getColor(R.color.black)
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                window.statusBarColor = getColor(R.color.colorPrimary)
            }
        }
    }

    override fun onClick(model: ReturnServiceModel, position: Int) {
    }
}
