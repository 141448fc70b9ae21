/*
 * Collects every server address the app calls as string constants built from three base addresses:
 * the user-facing API, the admin server behind the agent and staff endpoints, and a static host
 * serving guide and cooperation pages. Two mutable settings sit alongside them: DEBUG_ENABLED,
 * which ApiCallback reads to decide whether to log response bodies, and PAGE_SIZE. All the
 * concatenation happens at compile time, so the constants are ready before any code runs.
 */
package com.yzq.rent.network;

public class ApiUrls {

    /**
     * Public and non-final, so any code can flip it at run time; ApiCallback checks it on every
     * response.
     */
    public static boolean DEBUG_ENABLED = false;
    /**
     * Also non-final; a change applies to whatever reads it afterwards, and nothing in this class
     * uses it.
     */
    public static int PAGE_SIZE = 10;

    /**
     * These lines name API_BASE_URL before its declaration. A qualified name of a static final
     * String set from a literal is a compile-time constant, so each sum is folded into a literal
     * and never sees null; an unqualified name here would not even compile.
     */
    public static final String DEVICE_URL = ApiUrls.API_BASE_URL + "/device";
    public static final String BUDGET_RENEW_URL = ApiUrls.API_BASE_URL + "/budget/renew";
    public static final String RENEW_URL = ApiUrls.API_BASE_URL + "/renew";
    public static final String NOTIFICATION_LIST_URL = ApiUrls.API_BASE_URL + "/notification_list";

    public static final String BIKE_URL = ApiUrls.API_BASE_URL + "/bike";
    public static final String BIKE_RPC_URL = ApiUrls.API_BASE_URL + "/bike/rpc";
    /**
     * The agent and staff endpoints use the admin base, while the four addresses above use the API
     * base.
     */
    public static final String ADMIN_SMS_CODE_URL = ApiUrls.ADMIN_BASE_URL + "/common/sms_code";
    public static final String AGENT_PASSWORD_URL = ApiUrls.ADMIN_BASE_URL + "/agent/password";
    public static final String AGENT_DEVICE_TOKEN_URL = ApiUrls.ADMIN_BASE_URL + "/agent/device_token";
    public static final String AGENT_USER_URL = ApiUrls.ADMIN_BASE_URL + "/agent/user";
    public static final String AGENT_BUDGET_URL = ApiUrls.ADMIN_BASE_URL + "/agent/budget";
    /**
     * AGENT_ORDER_URL, AGENT_ORDER_DETAIL_URL and AGENT_ORDER_STATUS_URL hold the same string, so
     * picking one over another changes nothing in the address.
     */
    public static final String AGENT_ORDER_URL = ApiUrls.ADMIN_BASE_URL + "/agent/order";
    public static final String AGENT_ORDER_DETAIL_URL = ApiUrls.ADMIN_BASE_URL + "/agent/order";
    public static final String AGENT_ORDER_STATUS_URL = ApiUrls.ADMIN_BASE_URL + "/agent/order";
    public static final String AGENT_UNIFIED_ORDER_LIST_URL = ApiUrls.ADMIN_BASE_URL + "/agent/unified_order_list";
    public static final String AGENT_LOGIN_URL = ApiUrls.ADMIN_BASE_URL + "/agent/login";
    public static final String AGENT_SELF_URL = ApiUrls.ADMIN_BASE_URL + "/agent/self";
    public static final String AGENT_BIKE_URL = ApiUrls.ADMIN_BASE_URL + "/agent/bike";
    public static final String AGENT_BIKE_BIND_URL = ApiUrls.ADMIN_BASE_URL + "/agent/bike/bind";
    public static final String AGENT_GUMI_BIND_URL = ApiUrls.ADMIN_BASE_URL + "/agent/gumi/bind";
    public static final String AGENT_ECU_URL = ApiUrls.ADMIN_BASE_URL + "/agent/ecu";
    public static final String AGENT_BATTERY_URL = ApiUrls.ADMIN_BASE_URL + "/agent/battery";
    public static final String AGENT_BIKE_RETURN_URL = ApiUrls.ADMIN_BASE_URL + "/agent/bike/return";
    public static final String AGENT_BATTERY_RETURN_URL = ApiUrls.ADMIN_BASE_URL + "/agent/battery/return";
    public static final String AGENT_BIKE_REFUND_URL = ApiUrls.ADMIN_BASE_URL + "/agent/bike/refund";
    public static final String AGENT_BATTERY_REFUND_URL = ApiUrls.ADMIN_BASE_URL + "/agent/battery/refund";

    public static final String STAFF_DEVICE_TOKEN_URL = ApiUrls.ADMIN_BASE_URL + "/staff/device_token";
    public static final String STAFF_LOGIN_URL = ApiUrls.ADMIN_BASE_URL + "/staff/login";
    public static final String STAFF_SELF_URL = ApiUrls.ADMIN_BASE_URL + "/staff/self";
    public static final String STAFF_PASSWORD_URL = ApiUrls.ADMIN_BASE_URL + "/staff/password";
    public static final String STAFF_ORDER_URL = ApiUrls.ADMIN_BASE_URL + "/staff/order";
    public static final String STAFF_SERVICE_LIST_URL = ApiUrls.ADMIN_BASE_URL + "/staff/service_list";
    public static final String STAFF_SERVICE_URL = ApiUrls.ADMIN_BASE_URL + "/staff/service";
    public static final String STAFF_SERVICE_PROCESS_URL = ApiUrls.ADMIN_BASE_URL + "/staff/service/process";
    /**
     * Same string as STAFF_ORDER_URL.
     */
    public static final String STAFF_ORDER_DETAIL_URL = ApiUrls.ADMIN_BASE_URL + "/staff/order";

    /**
     * Private, so only the derived constants leave this class. These three are the only places to
     * change when the servers move, and a full rebuild is needed because every use of a constant
     * is inlined.
     */
    private static final String API_BASE_URL = "https://api.rental.example/api";
    private static final String ADMIN_BASE_URL = "https://admin.rental.example";
    private static final String STATIC_BASE_URL = "https://api.rental.example/static/motorental";

    /**
     * The guide and cooperation addresses point at HTML pages on the static host rather than at
     * API endpoints.
     */
    public static final String GUIDE_REGISTER_URL = ApiUrls.STATIC_BASE_URL + "/guide/register.html";
    public static final String GUIDE_RENT_URL = ApiUrls.STATIC_BASE_URL + "/guide/rent.html";
    public static final String GUIDE_INDEX_URL = ApiUrls.STATIC_BASE_URL + "/guide/index.html";
    public static final String GUIDE_INSTRUCTION_URL = ApiUrls.STATIC_BASE_URL + "/guide/instruction.html";
    public static final String GUIDE_SERVICE_URL = ApiUrls.STATIC_BASE_URL + "/guide/service.html";

    public static final String COOPERATION_INDEX_URL = ApiUrls.STATIC_BASE_URL + "/cooperation/index.html";


    public static final String API_SMS_CODE_URL = ApiUrls.API_BASE_URL + "/sms_code";
    public static final String API_USER_URL = ApiUrls.API_BASE_URL + "/user";
    public static final String API_LOGIN_URL = ApiUrls.API_BASE_URL + "/login";
    public static final String API_USER_PASSWORD_URL = ApiUrls.API_BASE_URL + "/user/password";
    public static final String API_USER_PORTRAIT_URL = ApiUrls.API_BASE_URL + "/user/portrait";
    public static final String API_SELF_URL = ApiUrls.API_BASE_URL + "/self";
    public static final String API_ORDER_URL = ApiUrls.API_BASE_URL + "/order";
    /**
     * API_ORDER_DETAIL_URL equals API_ORDER_URL, and API_SERVICE_DETAIL_URL and
     * API_SERVICE_PROCESS_URL both equal API_SERVICE_URL.
     */
    public static final String API_ORDER_DETAIL_URL = ApiUrls.API_BASE_URL + "/order";
    public static final String API_ORDER_LIST_URL = ApiUrls.API_BASE_URL + "/order_list";
    public static final String API_SERVICE_LIST_URL = ApiUrls.API_BASE_URL + "/service_list";
    public static final String API_SERVICE_URL = ApiUrls.API_BASE_URL + "/service";
    public static final String API_SERVICE_DETAIL_URL = ApiUrls.API_BASE_URL + "/service";
    public static final String API_SERVICE_APPRAISAL_URL = ApiUrls.API_BASE_URL + "/service/appraisal";
    public static final String API_DEVICE_TOKEN_URL = ApiUrls.API_BASE_URL + "/device_token";
    public static final String API_PAY_URL = ApiUrls.API_BASE_URL + "/pay";
    public static final String API_USER_IDENTIFY_URL = ApiUrls.API_BASE_URL + "/user/identify";
    public static final String API_SERVICE_PROCESS_URL = ApiUrls.API_BASE_URL + "/service";
    public static final String API_GROUP_LIST_URL = ApiUrls.API_BASE_URL + "/group_list";

}
