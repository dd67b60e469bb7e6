/*
 * POSTs a JSON array as UTF-8 text with a client built by the parent HttpUtil class. The
 * constructor is private and is used only by post to reach the parent's newClient.
 */
package cn.uc.paysdk.config.util;

import android.content.Context;

import cn.uc.paysdk.config.SdkConfig;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * 日志上报: 以{@link cn.uc.paysdk.http.HttpUtil}的HttpClient把JSON数组POST给服务端.
 */
public class HttpUtil extends cn.uc.paysdk.http.HttpUtil {

    private HttpUtil(Context context) {
        super(context);
    }

    /**
     * 以SdkConfig.appContext的网络设置POST data.toString()(UTF-8).
     */
    public static void post(String url, JSONArray data) throws IOException {
        // The client is built from SdkConfig.appContext, so that field must be set before post is
        // called.
        DefaultHttpClient client = new HttpUtil(SdkConfig.appContext).newClient();
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(data.toString(), "UTF-8"));
            // The response body is read to the end and discarded; failures surface as IOException.
            EntityUtils.toByteArray(client.execute(post).getEntity());
        } finally {
            // Shutting down in finally releases the client's connections whether the request
            // succeeded or threw.
            client.getConnectionManager().shutdown();
        }
    }
}
