/*
 * Performs HTTP GET, HEAD and form-encoded POST requests for an Android client. It uses either an
 * Apache HttpClient built by createHttpClient or an HttpsURLConnection, and post chooses between
 * them by platform API level and proxy state. Each request first asks ChannelInfo whether a
 * network is available. It then records the outcome in statusCode, which holds the HTTP code or a
 * negative sentinel; lastStatusCode is set only when a real response code arrived. The volatile
 * connection and httpClient fields hold the in-flight POST so cancel can see and tear it down.
 * Both POST paths clear those fields and the cancelled flag in their finally blocks. The GET
 * methods follow redirects by calling themselves with the new URL and empty parameters.
 */
package cn.uc.paysdk.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.config.network.ChannelInfo;
import cn.uc.paysdk.config.util.FormEncoder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    /**
     * Negative sentinels stored in statusCode when no HTTP status was obtained; real HTTP codes
     * are positive, so callers can tell the two apart by sign.
     */
    public static final int STATUS_NO_NETWORK = -1;
    public static final int STATUS_NO_RESPONSE = -2;
    public static final int STATUS_ERROR = -3;
    public static final int STATUS_CANCELLED = -4;

    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String HEADER_CONTENT_TYPE = "content-type";
    protected static final String ENCODING_GZIP = "gzip";
    protected static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * 40000 ms, chosen by getTimeout whenever ChannelInfo reports a proxy in use.
     */
    private static final int LONG_TIMEOUT = DEFAULT_TIMEOUT * 2;
    private static final String CHARSET_UTF8 = HTTP.UTF_8;
    private static final String HEADER_LOCATION = "location";

    /**
     * Outcome of the most recent request on this instance. Every request method overwrites it, on
     * failure too, so read it right after the call it belongs to.
     */
    protected int statusCode;
    protected String userAgent = "";
    protected HttpHost proxy = null;
    protected Context context = null;
    /**
     * Written only by the 3xx branch of getBodyWithRedirect from a Location header; hasRedirect
     * just tests it against null, and no shown method sets it back to null.
     */
    private String redirectUrl = null;
    /**
     * Unlike statusCode, this is updated only when a response code was actually read. It keeps the
     * last real HTTP status across later failures and starts as STATUS_NO_NETWORK before any
     * response.
     */
    private int lastStatusCode = STATUS_NO_NETWORK;

    // http url connection
    private volatile HttpsURLConnection connection = null;
    // http client
    private volatile HttpClient httpClient = null;

    /**
     * Set by cancel and read and cleared only by the two POST paths; the GET and HEAD methods
     * neither check nor reset it.
     */
    private volatile boolean cancelled = false;

    /**
     * Reads the proxy host once here. The GET and HEAD methods apply this cached value on top of
     * whatever proxy createHttpClient sets from ChannelInfo on each call.
     */
    public HttpUtil(Context context) {
        this.context = context;
        proxy = ChannelInfo.getProxyHttpHost(this.context);
    }

    /**
     * userAgent must not be null: createHttpClient and the GET/HEAD methods call length() on it.
     * An empty string means no User-Agent parameter is set.
     */
    public HttpUtil(Context context, String userAgent) {
        this(context);
        this.userAgent = userAgent;
    }

    /**
     * Used for both connect and read timeouts; for example, with a proxy enabled both become 40000
     * ms, otherwise 20000 ms.
     */
    public static int getTimeout(Context context) {
        return ChannelInfo.isProxyEnabled(context) ? LONG_TIMEOUT
                : DEFAULT_TIMEOUT;
    }

    /**
     * Builds a new client on every call: plain http on port 80, and https on port 443 through
     * TlsSocketFactory. If creating the keystore or factory throws, the exception is only printed
     * and the registry is left without an https scheme. The client then gets the User-Agent,
     * timeouts and proxy, and interceptors that request gzip and unwrap gzip responses.
     */
    protected static DefaultHttpClient createHttpClient(Context context,
            String userAgent) {

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));

        try {

            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // A KeyStore must be loaded before use; loading with null stream and password creates
            // an empty store.
            trustStore.load(null, null);

            SSLSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", sf, 443));

        } catch (Exception e) {

            e.printStackTrace();
        }

        HttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, schemeRegistry);

        // The User-Agent parameter is added only for a non-empty agent string; a null agent throws
        // NullPointerException here.
        if (userAgent.length() > 0) {

            params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }

        HttpConnectionParams.setConnectionTimeout(params,
                HttpUtil.getTimeout(context));
        HttpConnectionParams.setSoTimeout(params, HttpUtil.getTimeout(context));

        DefaultHttpClient client = new DefaultHttpClient(manager, params);

        applyProxy(client, context);
        // Adds Accept-Encoding: gzip to each outgoing request unless the caller already set that
        // header.
        client.addRequestInterceptor(new HttpRequestInterceptor() {

            public void process(HttpRequest request, HttpContext context)
                    throws HttpException, IOException {

                if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {

                    request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
                }
            }
        });
        // Checks each element of the response's Content-Encoding header, and on the first gzip
        // match wraps the entity in GzipEntity so readers get decompressed bytes.
        client.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(HttpResponse response, HttpContext context)
                    throws HttpException, IOException {

                HttpEntity entity = response.getEntity();
                if (entity != null) {

                    Header ceheader = entity.getContentEncoding();
                    if (ceheader != null) {

                        HeaderElement[] codecs = ceheader.getElements();
                        for (int i = 0; i < codecs.length; i++) {

                            if (codecs[i].getName()
                                    .equalsIgnoreCase(ENCODING_GZIP)) {

                                response.setEntity(new GzipEntity(response
                                        .getEntity()));
                                // Returning after the first match wraps the entity only once, even
                                // if gzip is listed more than once.
                                return;
                            }
                        }
                    }
                }
            }
        });

        return client;
    }

    /**
     * Sets the client's default proxy only when ChannelInfo reports a proxy enabled and returns a
     * non-null host. Otherwise the client keeps connecting directly unless a caller sets a proxy
     * afterwards.
     */
    private static void applyProxy(DefaultHttpClient client, Context context) {

        if (ChannelInfo.isProxyEnabled(context)) {
            String proxyaddr = ChannelInfo.getProxyHost(context);
            if (proxyaddr != null) {

                HttpHost proxy = new HttpHost(proxyaddr,
                        ChannelInfo.getProxyPort(context));
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        proxy);
            }
        }
    }

    /**
     * Apache SSLSocketFactory whose sockets come from a TLS SSLContext initialised with the
     * platform's default key and trust managers. For layered sockets it checks the hostname
     * against the factory's verifier before returning the socket.
     */
    private static class TlsSocketFactory extends SSLSocketFactory {

        /**
         * This initializer runs after super(truststore) and before the constructor body, so
         * sslContext exists when init is called; getInstance can throw NoSuchAlgorithmException,
         * which the constructor declares.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // default trust managers validate the server certificate chain
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket; the connection manager connects it later.
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
            // verify throws an IOException when the certificate does not match host, so a
            // mismatched socket is never handed back to the caller.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }
    }

    /**
     * Entity wrapper that exposes the wrapped gzip-compressed body as plain bytes; installed by
     * the response interceptor in createHttpClient.
     */
    public static class GzipEntity extends HttpEntityWrapper {

        public GzipEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {
            // Each call opens a new GZIPInputStream over a fresh call to the wrapped entity's
            // getContent, so the data is decompressed as it is read.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The decompressed size cannot be known in advance, so -1, meaning unknown, is
            // reported instead of the compressed length.
            return -1;
        }

    }

    /**
     * Shared by TlsSocketFactory and by postByUrlConnection, which wraps it in
     * WildcardHostnameVerifier for the connection.
     */
    private static X509HostnameVerifier HOSTNAME_VERIFIER = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    /**
     * Copies the stream until end of stream in 1024-byte chunks and returns the bytes; an empty
     * stream yields an empty array. The stream is not closed here.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int bufSize = 1024;
        byte[] buffer = new byte[bufSize];
        int rLen = -1;
        while ((rLen = in.read(buffer, 0, bufSize)) != -1) {
            out.write(buffer, 0, rLen);
        }
        return out.toByteArray();
    }

    // posts the body through HttpsURLConnection
    private byte[] postByUrlConnection(String urlstr, byte[] bodydata)
            throws ClientProtocolException, IOException {

        // Stays null when there is no network, when the request is cancelled, or when building the
        // SSL context fails.
        byte[] result = null;

        // With no network, no connection is attempted: statusCode becomes STATUS_NO_NETWORK and
        // null is returned.
        boolean isNetWorkAvailable = ChannelInfo
                .isNetworkAvailable(this.context);
        if (!isNetWorkAvailable) {

            statusCode = HttpUtil.STATUS_NO_NETWORK;
        } else {

            try {

                URL url = new URL(urlstr);
                // The URL must be https: the cast throws ClassCastException for an http
                // connection, and none of the catch blocks below handle it. Storing the connection
                // in the field lets cancel disconnect it from another thread.
                connection = (HttpsURLConnection) url.openConnection();

                // connect and read timeouts, in milliseconds
                connection.setConnectTimeout(HttpUtil.getTimeout(context));
                // Both timeouts come from getTimeout, so they double when a proxy is enabled.
                connection.setReadTimeout(HttpUtil.getTimeout(context));
                // allow output
                connection.setDoOutput(true);
                // enable input
                connection.setDoInput(true);
                // use post mode
                connection.setRequestMethod("POST");
                // disable cached
                connection.setUseCaches(false);
                // automatic handle redirection
                connection.setInstanceFollowRedirects(true);
                // The body is sent as an already-encoded form string, so the content type must
                // match what FormEncoder produced in post.
                connection.setRequestProperty("Content-Type",
                        FORM_CONTENT_TYPE);
                // System properties are process-wide, so this and the proxy settings below affect
                // other URL connections opened in the same process.
                System.setProperty("http.keepAlive", "false");

                // The proxy is passed through the http.proxyHost and http.proxyPort system
                // properties. They are cleared when no proxy applies, so a value left by an
                // earlier call is not reused.
                if (ChannelInfo.isProxyEnabled(this.context)) {
                    String proxyaddress = ChannelInfo.getProxyHost(this.context);

                    if (proxyaddress != null) {
                        System.setProperty("http.proxyHost",
                                proxyaddress);
                        System.setProperty("http.proxyPort", String
                                .valueOf(ChannelInfo.getProxyPort(this.context)));
                    } else {

                        System.clearProperty("http.proxyHost");
                        System.clearProperty("http.proxyPort");
                    }
                } else {
                    System.clearProperty("http.proxyHost");
                    System.clearProperty("http.proxyPort");
                }

                // The socket factory and hostname verifier must be installed before connect(),
                // because the TLS handshake happens during connect.
                SSLContext sslContext = createSslContext();
                javax.net.ssl.SSLSocketFactory sf = sslContext.getSocketFactory();
                connection.setSSLSocketFactory(sf);
                connection.setHostnameVerifier(new WildcardHostnameVerifier(HOSTNAME_VERIFIER));
                // connect
                connection.connect();

                // Cancellation is checked once, after connecting. A cancel arriving before this
                // point skips the write, and the finally block then reports STATUS_CANCELLED.
                if (!cancelled) {
                    DataOutputStream out = new DataOutputStream(connection
                            .getOutputStream());

                    out.write(bodydata);
                    out.flush();

                    // Reading the response code sends the body and waits for the reply. It is
                    // stored in lastStatusCode here, because the finally block does not touch
                    // lastStatusCode on this path.
                    statusCode = connection.getResponseCode();
                    lastStatusCode = statusCode;

                    out.close();

                    // HttpURLConnection throws IOException from getInputStream for error statuses
                    // such as 404. The status code is already recorded, and the exception
                    // propagates unless the request was cancelled.
                    result = readAllBytes(connection.getInputStream());

                    // disconnect
                    connection.disconnect();
                }

            } catch (ClientProtocolException e) {

                // Exceptions are swallowed only when cancel caused them, for example a disconnect
                // during the write. Any other failure is rethrown after the finally block has
                // cleaned up.
                if (cancelled) {

                    statusCode = HttpUtil.STATUS_CANCELLED;
                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByPostHttpUrlConnection", "主动断开HTTP连接");
                    }
                } else {

                    throw e;
                }

            } catch (IOException e) {

                if (cancelled) {

                    statusCode = HttpUtil.STATUS_CANCELLED;
                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByPostHttpUrlConnection", "主动断开HTTP连接");
                    }
                } else {

                    throw e;
                }

            } catch (KeyManagementException e) {

                // SSL setup failures are only printed and null is returned. statusCode is not
                // assigned on this path, so it keeps the value from the previous request.
                e.printStackTrace();

            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();

            } finally {

                // A cancel overrides any outcome, even a fully read body: the caller gets null and
                // STATUS_CANCELLED.
                if (cancelled) {
                    statusCode = HttpUtil.STATUS_CANCELLED;
                    result = null;
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // Clearing the flag and both fields means the next request on this instance starts
                // uncancelled, and cancel no longer reaches this finished connection.
                cancelled = false;
                connection = null;
                httpClient = null;
            }
        }

        return result;
    }

    private String getCookie(String url) {

        // Returns the WebView cookie header for the URL, or null when it holds none; getBody adds
        // it as the Cookie header.
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * Posts params as a UTF-8 form body through a new HttpClient; a null map sends an empty form.
     * It returns the response bytes, or null when there is no network or the request is cancelled.
     * Errors not caused by cancel are rethrown.
     */
    private byte[] postByHttpClient(String url, Map<String, String> params)
            throws ClientProtocolException, IOException {

        byte[] byteArray = null;
        boolean isNetWorkAvailable = ChannelInfo
                .isNetworkAvailable(this.context);
        if (!isNetWorkAvailable) {

            statusCode = HttpUtil.STATUS_NO_NETWORK;
        } else {

            HttpResponse response = null;

            try {

                // Kept in the field before executing so cancel can shut down this client's
                // connection manager and abort the request.
                httpClient = createHttpClient(this.context, this.userAgent);

                HttpPost post = new HttpPost(url);
                post.setHeader(HttpUtil.HEADER_CONTENT_TYPE,
                        HttpUtil.FORM_CONTENT_TYPE);
                List<NameValuePair> parameterslist = new ArrayList<NameValuePair>();
                if (params != null) {

                    // Pairs follow the map's iteration order; a null value becomes a pair with a
                    // null value, which UrlEncodedFormEntity encodes as the bare name.
                    for (String name : params.keySet()) {

                        parameterslist.add(new BasicNameValuePair(name, params
                                .get(name)));
                    }
                }
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
                        parameterslist, CHARSET_UTF8);
                post.setEntity(formEntity);

                // A cancel that arrived while the entity was built skips the request entirely.
                if (!cancelled) {

                    response = httpClient.execute(post);
                    // Because of the response interceptor, a gzip body is read here already
                    // decompressed.
                    byteArray = EntityUtils.toByteArray(response.getEntity());

                    // Shut down the connection manager to ensure
                    // immediate deallocation of all system resources
                    httpClient.getConnectionManager().shutdown();
                }

            } catch (ClientProtocolException e) {

                if (cancelled) {

                    statusCode = HttpUtil.STATUS_CANCELLED;
                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
                    }
                } else {

                    throw e;
                }

            } catch (IOException e) {

                if (cancelled) {

                    statusCode = HttpUtil.STATUS_CANCELLED;
                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
                    }
                } else {

                    throw e;
                }

            } finally {

                // statusCode comes from the response when execute returned. Otherwise, for example
                // on a timeout, it is STATUS_NO_RESPONSE, and a cancel then overrides either
                // value.
                if (response != null) {

                    statusCode = response.getStatusLine().getStatusCode();
                    this.lastStatusCode = statusCode;
                } else {

                    statusCode = HttpUtil.STATUS_NO_RESPONSE;
                }

                if (cancelled) {

                    statusCode = HttpUtil.STATUS_CANCELLED;
                    byteArray = null;
                }
                if (httpClient != null) {
                    // Shut down on every path so pooled connections are released even when execute
                    // threw.
                    httpClient.getConnectionManager().shutdown();
                }
                cancelled = false;
                connection = null;
                httpClient = null;
            }
        }

        return byteArray;
    }

    /**
     * Returns a new "SSL" protocol context on each call, initialised with the platform's default
     * key and trust managers and a fresh SecureRandom.
     */
    public static SSLContext createSslContext()
            throws KeyManagementException, NoSuchAlgorithmException {
        // SSL context using the platform's default trust managers
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, null, new SecureRandom());

        return sslContext;
    }

    public int getStatusCode2() {
        // May be negative: one of the STATUS_ constants when no HTTP status was obtained.
        return statusCode;
    }

    /**
     * @param urlStr
     *            请求URL, 参数拼接在其后; 有页面跳转地址时优先请求跳转地址(URL参数丢弃)
     * @return 页面包体
     */
    public String getBody(String urlStr, HashMap<String, String> params) {

        // This local shadows the field, so getBody never changes hasRedirect or getRedirectUrl.
        String redirectUrl = "";
        HttpClient httpclient = null;
        HttpResponse response = null;
        BufferedReader reader = null;
        // Without a network, only statusCode is set and "" is returned at the end.
        boolean isNetWorkAvailable = ChannelInfo.isNetworkAvailable(context);
        if (!isNetWorkAvailable) {

            statusCode = HttpUtil.STATUS_NO_NETWORK;
        } else {

            StringBuilder builder = new StringBuilder();
            // Appends the URL-encoded params to the URL, and adds :443 to https URLs that have no
            // explicit port.
            String encodeUrlStr = this.buildUrlWithParams(urlStr,
                    params);

            if (!SdkConfig.quietLog) {
                Log.d("getBodyStrByGet", encodeUrlStr);
            }

            try {

                // A new client per call, shut down in the finally block, so no connections are
                // shared between calls.
                httpclient = createHttpClient(context, userAgent);

                HttpParams httpClientParams = httpclient.getParams();

                // The proxy cached by the constructor overrides any proxy createHttpClient set
                // from ChannelInfo.
                if (this.proxy != null) {

                    httpClientParams.setParameter(
                            ConnRoutePNames.DEFAULT_PROXY, this.proxy);
                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByGet",
                                this.proxy.getHostName() + ","
                                        + this.proxy.getPort());
                    }
                } else {

                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByGet", "proxy is null");
                    }
                }

                if (this.userAgent.length() > 0) {

                    httpClientParams.setParameter(CoreProtocolPNames.USER_AGENT,
                            this.userAgent);
                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByGet", "User-agent :"
                                + this.userAgent);
                    }
                } else {

                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrByGet", "User-agent null");
                    }
                }

                HttpGet httpGet = new HttpGet(encodeUrlStr);
                httpGet.addHeader("Accept", "*/*");

                httpGet.setHeader(HEADER_CONTENT_TYPE,
                        HttpUtil.FORM_CONTENT_TYPE);
                // Cookies from the WebView store go out with the request; syncCookies below copies
                // cookies the server set back into that store.
                String cookie = getCookie(encodeUrlStr);
                if (cookie != null && cookie.length() > 0)
                    httpGet.setHeader("Cookie", cookie);

                response = httpclient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                // No charset is given, so the body is decoded with the platform default charset.
                reader = new BufferedReader(new InputStreamReader(
                        entity.getContent()), 1024);
                String strLine = "";
                // Lines are rejoined with CRLF. For example, a body "a\nb" becomes "a\r\nb\r\n":
                // line endings are normalised and a trailing CRLF is always added.
                while ((strLine = reader.readLine()) != null) {

                    builder.append(strLine);
                    builder.append("\r\n");
                }

                // 更新cookie的缓存
                syncCookies(encodeUrlStr, (DefaultHttpClient) httpclient);

                // A non-empty result makes getBody fetch that URL instead and return its body.
                redirectUrl = WmlRedirectParser.getWmlRedirectUrl(
                        builder.toString(), response, encodeUrlStr);

            } catch (ClientProtocolException e) {

                // On any failure no redirect is followed; whatever body was read so far, possibly
                // empty, is returned.
                redirectUrl = "";
            } catch (IOException e) {

                redirectUrl = "";
            } catch (IllegalStateException e) {

                redirectUrl = "";
            } catch (Exception e) {

                redirectUrl = "";
            } finally {

                // Runs on every path: the HTTP status when execute returned, otherwise
                // STATUS_NO_RESPONSE.
                if (response != null) {

                    statusCode = response.getStatusLine().getStatusCode();
                    this.lastStatusCode = statusCode;
                } else {

                    statusCode = HttpUtil.STATUS_NO_RESPONSE;
                }

                try {

                    if (null != reader) {

                        reader.close();
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                }

                if (httpclient != null) {

                    httpclient.getConnectionManager().shutdown();
                }
            }

            if (!SdkConfig.quietLog) {

                Log.d("getBodyStrByGet", builder.toString());
            }

            // Each hop is a new request with empty params, and its body replaces this one.
            // Recursion continues for as long as each page yields another redirect.
            if (redirectUrl != null && redirectUrl.length() > 0) {

                return getBody(redirectUrl, new HashMap<String, String>());
            }

            return builder.toString();
        }

        // Reached only when no network was available.
        return "";
    }

    /**
     * 根据URL获取头信息
     */
    public HttpResponse getHead(String urlStr) {

        // Unlike the other methods, this one does not return early: the request is still
        // attempted, and the finally block overwrites this statusCode.
        boolean isNetWorkAvailable = ChannelInfo.isNetworkAvailable(context);
        if (!isNetWorkAvailable) {

            statusCode = HttpUtil.STATUS_NO_NETWORK;
        }

        if (urlStr != null) {
            urlStr = toHttpsDefaultPort(urlStr);
        }

        StringBuilder builder = new StringBuilder();
        HttpClient httpclient = null;
        HttpResponse response = null;

        if (!SdkConfig.quietLog) {
            Log.d("getResponseByHead", urlStr);
        }

        try {

            httpclient = createHttpClient(context, this.userAgent);

            HttpParams httpClientParams = httpclient.getParams();

            if (this.proxy != null) {

                httpClientParams.setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        this.proxy);
                if (!SdkConfig.quietLog) {
                    Log.d("getResponseByHead", this.proxy.getHostName()
                            + "," + this.proxy.getPort());
                }
            } else {

                if (!SdkConfig.quietLog) {

                    Log.d("getResponseByHead", "proxy is null");
                }
            }

            if (this.userAgent.length() > 0) {

                httpClientParams.setParameter(CoreProtocolPNames.USER_AGENT,
                        this.userAgent);
                if (!SdkConfig.quietLog) {
                    Log.d("getResponseByHead",
                            "User-agent :" + this.userAgent);
                }
            } else {

                if (!SdkConfig.quietLog) {
                    Log.d("getResponseByHead", "User-agent null");
                }
            }

            HttpHead httpHead = new HttpHead(urlStr);
            httpHead.setHeader(HEADER_CONTENT_TYPE, HttpUtil.FORM_CONTENT_TYPE);

            // Every exception is swallowed, so a failed request shows up only as a null return and
            // STATUS_NO_RESPONSE.
            response = httpclient.execute(httpHead);

        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        } catch (IllegalStateException e) {

        } catch (Exception e) {

        } finally {

            if (response != null) {

                statusCode = response.getStatusLine().getStatusCode();
                this.lastStatusCode = statusCode;
            } else {

                statusCode = HttpUtil.STATUS_NO_RESPONSE;
            }

            if (httpclient != null) {

                // The connection manager is shut down before the response is returned, so callers
                // should rely only on its status line and headers.
                httpclient.getConnectionManager().shutdown();
            }
        }

        if (!SdkConfig.quietLog) {

            Log.d("getResponseByHead", builder.toString());
        }

        // Null when the request failed.
        return response;
    }

    /**
     * Once HttpClient has set a cookie, it has to be copied to the WebView cookie
     * store.
     * @param url
     *            URL the cookies are stored for
     */
    public void syncCookies(String url, DefaultHttpClient httpClient) {
        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
        // been called first, which is why it is called on every sync.
        CookieSyncManager.createInstance(this.context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Ensure that cookies are enabled
        cookieManager.setAcceptCookie(true);

        String cookieStr = "";
        List<Cookie> cookies = httpClient
                .getCookieStore().getCookies();
        // Each cookie is formatted like a Set-Cookie value. For example, name sid, value abc and
        // path / give "sid=abc; Path=/", with Domain and Expires added only when present.
        for (Cookie cookie : cookies) {
            cookieStr = cookie.getName()
                    + "="
                    + cookie.getValue();
            if (cookie.getDomain() != null) {
                cookieStr += "; Domain=" + cookie.getDomain();

            }
            if (cookie.getPath() != null) {
                cookieStr += "; Path=" + cookie.getPath();
            }
            if (cookie.getExpiryDate() != null)
                cookieStr += "; Expires=" + cookie.getExpiryDate().toGMTString();

            // The ";" appended here is removed again by the substring below, so the stored string
            // has no trailing semicolon.
            cookieStr += ";";
            // Remove trailing ;
            if (cookieStr.length() > 0) {
                cookieStr = cookieStr.substring(0, cookieStr.length() - 1);
            }
            // Every cookie is stored against the request URL; the sync runs once per cookie, so a
            // store with no cookies writes nothing.
            cookieManager.setCookie(url, cookieStr);
            cookieManager.removeExpiredCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Chooses the transport by API level. At 9 or above, the body is encoded with FormEncoder and
     * sent over HttpsURLConnection. Below 9, HttpClient is used when a proxy is enabled or the
     * level is 7 or lower; otherwise, as at level 8 without a proxy, the connection path is used.
     */
    public byte[] post(String urlstr, Map<String, String> params) throws ClientProtocolException, IOException {

        // Build.VERSION.SDK is a string, so it is parsed before comparing.
        if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
            return postByUrlConnection(urlstr,
                    FormEncoder.encode(params).getBytes());
        } else {

            // 代理启用，使用HttpClient提交请求
            if (ChannelInfo.isProxyEnabled(context)) {

                return postByHttpClient(urlstr, params);
            }

            if (Integer.parseInt(Build.VERSION.SDK) <= 7) {

                return postByHttpClient(urlstr, params);
            } else {

                return postByUrlConnection(urlstr,
                        FormEncoder.encode(params).getBytes());
            }
        }
    }

    public int getLastStatusCode() {
        // Last real HTTP status; failures since then leave it unchanged.
        return this.lastStatusCode;
    }

    public String toHttpsDefaultPort(String url) {
        String resultUrl = url;
        if (URLUtil.isHttpsUrl(url)) {
            try {
                URL urlTemp = new URL(url);
                if (urlTemp.getPort() == -1) {
                    resultUrl = urlTemp.getProtocol() + "://" + urlTemp.getHost() + ":443"
                            + urlTemp.getPath()
                            + (urlTemp.getQuery() != null ? "?" + urlTemp.getQuery() : "");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        return resultUrl;
    }

    /**
     * 获取页面槽体
     * @param urlStr
     *            页面的URL
     * @return 页面槽体
     */
    public String getBodyWithRedirect(String urlStr, HashMap<String, String> params) {

        // Handles redirects itself rather than letting HttpClient follow them. 301, 302, 303 and
        // 307 responses are followed through the Location header, and other responses through the
        // parsed body redirect. Each hop calls this method again with empty params.
        HttpClient httpclient = null;
        HttpResponse response = null;
        BufferedReader reader = null;
        boolean isNetWorkAvailable = ChannelInfo.isNetworkAvailable(context);
        if (!isNetWorkAvailable) {

            statusCode = HttpUtil.STATUS_NO_NETWORK;
        } else {

            StringBuilder builder = new StringBuilder();
            String encodeUrlString = this.buildUrlWithParams(urlStr,
                    params);
            // Local body-redirect target; the field of the same name is set only from Location
            // headers below.
            String redirectUrl = "";

            if (!SdkConfig.quietLog) {

                Log.d("getBodyStrWithRedirect", encodeUrlString);
            }

            try {

                httpclient = createHttpClient(context, this.userAgent);

                HttpParams httpClientParams = httpclient.getParams();

                // 屏蔽HttpClient的跳转机制
                HttpClientParams.setRedirecting(httpClientParams, false);

                if (this.proxy != null) {

                    httpClientParams.setParameter(
                            ConnRoutePNames.DEFAULT_PROXY, this.proxy);
                    if (!SdkConfig.quietLog) {

                        Log.d("getBodyStrWithRedirect", this.proxy
                                .getHostName()
                                + ","
                                + this.proxy.getPort());
                    }
                } else {

                    if (!SdkConfig.quietLog) {

                        Log.d("getBodyStrWithRedirect", "proxy is null");
                    }
                }

                if (this.userAgent.length() > 0) {

                    httpClientParams.setParameter(CoreProtocolPNames.USER_AGENT,
                            this.userAgent);
                    if (!SdkConfig.quietLog) {

                        Log.d("getBodyStrWithRedirect", "User-agent :"
                                + this.userAgent);
                    }
                } else {

                    if (!SdkConfig.quietLog) {
                        Log.d("getBodyStrWithRedirect", "User-agent null");
                    }
                }

                HttpGet httpGet = new HttpGet(encodeUrlString);
                httpGet.addHeader("Accept", "*/*");
                httpGet.setHeader(HEADER_CONTENT_TYPE, HttpUtil.FORM_CONTENT_TYPE);

                // With automatic redirects turned off, a 3xx response comes back here, and the
                // switch below handles it.
                response = httpclient.execute(httpGet);

                if (!SdkConfig.quietLog) {
                    Log.d("getBodyStrWithRedirect",
                            "getStatusLine = "
                                    + response.getStatusLine().toString());
                }

                HttpEntity entity = response.getEntity();
                reader = new BufferedReader(new InputStreamReader(entity
                        .getContent()), 1024);
                String strLine = "";
                while ((strLine = reader.readLine()) != null) {

                    builder.append(strLine);
                    builder.append("\r\n");
                }

                // Computed even for 3xx responses, but used only when the status is not a redirect
                // code.
                redirectUrl = WmlRedirectParser.getWmlRedirectUrl(
                        builder.toString(), response, encodeUrlString);

            } catch (ClientProtocolException e) {
                // the status code below decides the result
            } catch (IOException e) {

            } catch (IllegalStateException e) {

            } catch (Exception e) {

            } finally {

                if (response != null) {

                    statusCode = response.getStatusLine().getStatusCode();
                    this.lastStatusCode = statusCode;
                } else {

                    statusCode = HttpUtil.STATUS_NO_RESPONSE;
                }

                if (null != reader) {

                    try {

                        reader.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }

                if (httpclient != null) {

                    httpclient.getConnectionManager().shutdown();
                }
            }
            if (!SdkConfig.quietLog) {

                Log.d("getBodyStrWithRedirect", builder.toString());
            }

            // A 3xx value is possible only when response was non-null, because a null response
            // sets STATUS_NO_RESPONSE, so response is safe to use in these cases.
            switch (statusCode) {

            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_SEE_OTHER:
            case HttpStatus.SC_TEMPORARY_REDIRECT:
                // If several Location headers are present, the last one wins, since each
                // overwrites the field.
                Header[] headers = response.getHeaders(HttpUtil.HEADER_LOCATION);
                for (Header header : headers) {

                    this.redirectUrl = header.getValue();
                    if (!SdkConfig.quietLog) {

                        Log.d("getBodyStrWithRedirect", "redirectUrl = " + this.redirectUrl);
                    }
                }
                // Recurses with the stored redirect field and empty params; the body of the 3xx
                // response itself is discarded.
                return getBodyWithRedirect(this.redirectUrl,
                        new HashMap<String, String>());

            default:

                // For non-redirect statuses, including failures, a body-based redirect is still
                // followed when one was found.
                if (redirectUrl != null && redirectUrl.length() > 0) {

                    return getBodyWithRedirect(redirectUrl,
                            new HashMap<String, String>());
                }

                return builder.toString();
            }
        }

        return "";
    }

    public byte[] postBytes(String url, Map<String, String> params) throws ClientProtocolException, IOException {
        // Always uses HttpClient, whatever the API level or proxy state.
        return postByHttpClient(url, params);
    }

    public String buildUrlWithParams(String urlStr,
            HashMap<String, String> params) {

        // Port normalisation happens even when there are no params; null or empty params return
        // only this.
        String encodeUrlStr = toHttpsDefaultPort(urlStr);
        StringBuilder builder = new StringBuilder("");
        if (null != params) {

            if (params.size() > 0) {

                // Keys are appended as given; only values are URL-encoded, in UTF-8 form encoding.
                // For example, {q: "a b"} gives "q=a+b&".
                for (Map.Entry<String, String> entry : params.entrySet()) {

                    try {

                        builder.append(entry.getKey());
                        builder.append("=");
                        String value = entry.getValue();
                        // A null value is sent as an empty value, for example "q=".
                        if (entry.getValue() == null) {
                            value = "";
                        }
                        builder.append(URLEncoder.encode(value, CHARSET_UTF8));
                        builder.append("&");

                    } catch (UnsupportedEncodingException e) {

                        if (!SdkConfig.quietLog) {
                            Log.w("encodeUrlWithParams", e.getMessage());
                        }
                    } catch (Exception e) {
                        if (!SdkConfig.quietLog) {
                            Log.w("encodeUrlWithParams", e.getMessage());
                        }
                    }
                }
                // Drops the trailing "&" left by the loop, for example "a=1&b=2&" becomes
                // "a=1&b=2".
                String paramStr = builder.toString();
                /*
                 * 去掉最后一个"&"
                 */
                paramStr = (paramStr.length() > 0 ? paramStr.substring(0,
                        builder.length() - "&".length()) : paramStr);
                encodeUrlStr = encodeUrlStr + (encodeUrlStr.indexOf('?') < 0 ? "?" : "&") + paramStr;
            }
        }
        return encodeUrlStr;
    }

    public boolean hasRedirect() {
        // True once getBodyWithRedirect has stored a Location value; it tracks no other request
        // type.
        return this.redirectUrl != null;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public boolean isNetworkConnected() {

        // Queries ConnectivityManager directly; the request methods use
        // ChannelInfo.isNetworkAvailable instead.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // Null active network info, as in airplane mode, counts as not connected.
        return ((networkInfo != null) && (networkInfo.getState()
                .equals(NetworkInfo.State.CONNECTED)));
    }

    protected DefaultHttpClient newClient() {
        // New client with the same User-Agent, timeouts, proxy and gzip handling as the request
        // methods use.
        return createHttpClient(context, userAgent);
    }

    public void cancel() {
        // The flag is set before tearing down, so the exception the disconnect causes in the POST
        // thread is seen as a cancel, not rethrown.
        cancelled = true;
        // Copying the volatile fields into locals keeps the null check and the call on the same
        // object, even if the POST's finally block clears the fields in between.
        HttpsURLConnection connection = this.connection;
        HttpClient httpClient = this.httpClient;
        if (connection != null) {
            connection.disconnect();
        }

        if (httpClient != null) {
            // Shutting down the manager aborts an HttpClient POST in progress; the GET and HEAD
            // methods keep their clients in locals, so cancel cannot reach them.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
