/*
 * Builds the service API's endpoint addresses once, when the object is first read; each is the
 * server root or baseUrl joined with a fixed path.
 */
package com.bribedor.floservice.bios.Utils

object URLs {
    // The centre's server (scheme, host and port); the bios.server JVM system property points it
    // elsewhere, such as the API stand-in on this machine.
    private val server = System.getProperty("bios.server", "http://203.0.113.10:8090")
    /**
     * The entries below copy baseUrl's value at initialization, so reassigning baseUrl later
     * leaves them unchanged; e.g. qrLogIn stays <server>/bios/api/ServiceApi/Verify_qr_code.
     */
    var baseUrl = "$server/bios/api/ServiceApi/"
    /**
     * Login and password reset live outside ServiceApi, so they join server directly.
     */
    var logInUrl = "$server/bios/api/AuthenticationController/login"
    var forgotPassword = "$server/bios/Authentication/ForgotPassword"
    var qrLogIn = baseUrl + "Verify_qr_code"
    var getPendingServiceList = baseUrl + "get_pending_service_list"
    var getDashBoardDetails = baseUrl + "get_count_of_services"
    var getComponents = baseUrl + "get_component_list"
    var getComponentPrice = baseUrl + "calclaute_component_price"
    var updateServiceDetails = baseUrl + "put_service_details"
    var readyToDelivery = baseUrl + "update_rfd_status"
    var getReturnService = baseUrl + "get_retunred_service_list"
    var getNewService = baseUrl + "get_new_service_list"
    var updateNonServiceable = baseUrl + "update_service_to_notservicable"
    var serviceApproval = baseUrl + "aprove_customer_service"
    var getDeliveryComponentList = baseUrl + "get_component_list_for_service"
}
