/*
 * Finds the follow-on URL in a WML page that sends the browser forward on entry. getWmlRedirectUrl
 * accepts only status 200 responses whose Content-Type contains the WML type, then passes the body
 * to extractRedirectUrl. extractRedirectUrl pulls the href from an onenterforward go element. Both
 * methods return an empty string when nothing usable is found.
 */
package cn.uc.paysdk.http;

import android.util.Log;

import cn.uc.paysdk.config.SdkConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * WAP WML重定向.
 * 
 */
public class WmlRedirectParser {

    /**
     * WML的ContentType定义.
     */
    private static final String WML_CONTENT_TYPE = "text/vnd.wap.wml";

    /**
     * 在响应头中找到ContentType的name.
     */
    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * 从WML返回结果中获取重定向的url.
     * 
     * @param content 返回结果
     * @return 重定向地址，找不到时为空串
     */
    public static String extractRedirectUrl(String content) {
        String locationUrl = "";
        // Requires an exact CRLF between the onevent and go tags and one whitespace character
        // inside each tag. The greedy group runs to the last quote followed by "></go></onevent>
        // on that line.
        Pattern pattern = Pattern
                .compile("<onevent\\stype=\\\"onenterforward\\\">\r\n<go\\shref=\\\"(.*)\\\"><\\/go><\\/onevent>");
        Matcher matcher = pattern.matcher(content);
        boolean result = matcher.find();
        if (result && (matcher.groupCount() >= 1)) {
            locationUrl = matcher.group(1);
            // Turns &amp; back into '&' so query parameters survive; a?x=1&amp;y=2 becomes
            // a?x=1&y=2.
            locationUrl = locationUrl.replace("&amp;", "&");
            // Only absolute http or https URLs are returned; relative hrefs become an empty
            // string.
            if (!locationUrl.startsWith("http://") && !locationUrl.startsWith("https://")) {
                locationUrl = "";
            }
        }
        return locationUrl;
    }

    /**
     * WML重定向.
     * 
     * @param content http返回结果
     * @param response httpResponse对象
     * @param locationUrl 未使用
     * @return 重定向地址，非WML响应时为空串
     */
    public static String getWmlRedirectUrl(String content, HttpResponse response,
            String locationUrl) {
        // Non-200 responses skip the body check entirely.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            Header header = response.getFirstHeader(CONTENT_TYPE_HEADER);
            // This is a substring test, so a value such as "text/vnd.wap.wml; charset=utf-8" still
            // matches.
            if ((header != null) && (header.getValue().indexOf(WML_CONTENT_TYPE) > -1)) {
                if (!SdkConfig.quietLog) {
                    Log.d("getWmlRedirectURL", "wml content type");
                }
                // The incoming locationUrl is overwritten before it is read, so the value passed
                // in never matters.
                locationUrl = WmlRedirectParser.extractRedirectUrl(content);
                if (!SdkConfig.quietLog) {
                    Log.d("getWmlRedirectURL", "wml redirect url:" + locationUrl);
                }
                return locationUrl;
            }
        }
        return "";
    }
}
