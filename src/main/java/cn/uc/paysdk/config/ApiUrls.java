/*
 * Holds the two fixed HTTPS endpoint addresses the SDK uses, one for log uploads and one for API
 * calls.
 */
package cn.uc.paysdk.config;

/**
 * API地址常量.
 */
public class ApiUrls {

    public static final String LOG_URL = "https://gateway.payments.example/game/psdk/log.htm";

    public static final String API_URL = "https://payments.example/game/psdk/api.htm";
}
