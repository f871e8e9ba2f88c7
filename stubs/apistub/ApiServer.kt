/*
 * Stand-in for the service centre's HTTP API server, which can't be had here. It serves the
 * endpoints that the app calls (POST with form fields, JSON replies) from records that it loads
 * from a data file (stubs/api-data.json) and changes as the app updates them. From the command
 * line it takes a port and, optionally, the data file; tests start it in-process.
 */
package apistub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

private const val SERVICE_API = "/bios/api/ServiceApi/"

class ApiServer(private val dataFile: File) {
    private class User(val user_id: String, val password: String, val user_name: String, val user_privilage: String)
    private class Material(val mat_id: String, val mat_code: String, val mat_price: String)
    private class Service(
        val service_no: String, val ser_prod_id: String, var status: String, val service_date: String,
        val cust_name: String, val cust_ph_no: String, val category: String, val brand_name: String,
        val model_name: String, val issue_category: String, val estimated_amount: String
    )
    /** One row of put_service_details' component_data, as the app sends it. */
    private class BilledComponent(val mat_code: String, val mat_id: String, val mat_amount: String, val mat_qty: String, val mat_total: String)
    private class Bill(
        val service_amount: String, val component_charge: String, val total_amount: String,
        val component: String, val component_data: List<BilledComponent>
    )
    private class Data(
        val qr_code: String, val users: List<User>, val components: List<Material>,
        val services: List<Service>, val bills: MutableMap<String, Bill>
    )

    private val gson = Gson()
    private lateinit var data: Data
    private val apiKeys = HashMap<String, String>()
    private val remarks = HashMap<String, String>()

    /** Loads the records afresh from the data file and forgets the keys and remarks given so far. */
    @Synchronized
    fun load() {
        data = gson.fromJson(dataFile.readText(), Data::class.java)
        apiKeys.clear()
        remarks.clear()
    }

    /** Loads the records and serves them on 127.0.0.1; returns the port (0 picks a free one). */
    fun start(port: Int): Int {
        load()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/bios/") { handle(it) }
        server.start()
        return server.address.port
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/bios/Authentication/ForgotPassword") {
            reply(exchange, 200, "text/html; charset=utf-8",
                "<html><body><h1>Forgot password</h1><p>Ask the service centre to reset your password.</p></body></html>")
            return
        }
        val form = String(exchange.requestBody.readBytes(), Charsets.UTF_8).split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val answer = synchronized(this) { answer(path, form) }
        if (answer == null) reply(exchange, 404, "text/plain", "Not found")
        else reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer))
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, form: Map<String, String>): Any? {
        if (path == "/bios/api/AuthenticationController/login") return logIn(form)
        if (!path.startsWith(SERVICE_API)) return null
        val userId = apiKeys[form["api_key"]] ?: return error("Invalid API key")
        val id = form["ser_prod_id"]
        return when (path.removePrefix(SERVICE_API)) {
            "Verify_qr_code" ->
                if (form["qr_code"] == data.qr_code && form["user_id"] == userId) done("QR code verified")
                else error("Invalid QR code")
            "get_count_of_services" -> mapOf("error" to false, "result" to listOf(mapOf(
                "new_services" to count("Received"),
                "ongoing_services" to count("Serviceable", "Approved"),
                "completed_services" to count("Completed"),
                "retunred_services" to count("NotServiceable", "Returned")
            )))
            "get_new_service_list" -> mapOf("error" to false, "new_services" to withStatus("Received"))
            "get_pending_service_list" -> mapOf("error" to false, "result" to withStatus("Serviceable", "Approved"))
            "get_retunred_service_list" -> mapOf("error" to false, "result" to withStatus("NotServiceable", "Returned"))
            "get_component_list" -> mapOf("error" to false,
                "result" to data.components.map { mapOf("mat_code" to it.mat_code, "mat_id" to it.mat_id) })
            "calclaute_component_price" -> material(form["mat_id"])
                ?.let { mapOf("error" to false, "result" to mapOf("mat_price" to it.mat_price)) }
                ?: error("Unknown mat_id")
            "put_service_details" -> {
                val components = gson.fromJson(form["component_data"] ?: "[]", Array<BilledComponent>::class.java).toList()
                if (components.any { material(it.mat_id) == null }) error("Unknown mat_id")
                else update(id, "Serviceable", "Service details updated") {
                    data.bills[it] = Bill(form["service_amount"] ?: "0", form["component_charge"] ?: "0",
                        form["total_amount"] ?: "0", form["component"] ?: "0", components)
                }
            }
            "get_component_list_for_service" -> if (service(id) == null) error("Unknown ser_prod_id") else
                mapOf("error" to false, "result" to data.bills[id]?.component_data.orEmpty().map {
                    mapOf("mat_price" to material(it.mat_id)?.mat_price, "mat_qty" to it.mat_qty, "mat_code" to it.mat_code)
                })
            "update_service_to_notservicable" ->
                update(id, "NotServiceable", "Service marked as not serviceable") { remarks[it] = form["remarks"] ?: "" }
            "aprove_customer_service" -> update(id, "Approved", "Service approved") {}
            "update_rfd_status" -> update(id, "Completed", "Service is ready for delivery") {}
            else -> null
        }
    }

    private fun logIn(form: Map<String, String>): Any {
        val user = data.users.find { it.user_id == form["user_id"] && it.password == form["user_pwd"] }
            ?: return mapOf("result" to "fail", "message" to "Invalid User ID or Password")
        val apiKey = UUID.randomUUID().toString()
        apiKeys[apiKey] = user.user_id
        return mapOf("result" to "success", "message" to "Logged in", "user_id" to user.user_id,
            "user_name" to user.user_name, "user_privilage" to user.user_privilage, "api_key" to apiKey)
    }

    private fun update(id: String?, status: String, message: String, record: (String) -> Unit): Any {
        val service = service(id) ?: return error("Unknown ser_prod_id")
        record(service.ser_prod_id)
        service.status = status
        return done(message)
    }

    private fun service(id: String?) = data.services.find { it.ser_prod_id == id }
    private fun material(id: String?) = data.components.find { it.mat_id == id }
    private fun withStatus(vararg statuses: String) = data.services.filter { it.status in statuses }
    private fun count(vararg statuses: String) = withStatus(*statuses).size.toString()
    private fun done(message: String) = mapOf("error" to false, "message" to message)
    private fun error(message: String) = mapOf("error" to true, "message" to message)
}

fun main(args: Array<String>) {
    val server = ApiServer(File(args.getOrElse(1) { "stubs/api-data.json" }))
    println("API stand-in serving on http://127.0.0.1:" + server.start(args.getOrElse(0) { "8090" }.toInt()))
}
