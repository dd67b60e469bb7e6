/*
 * Wraps an Apache HttpClient hostname verifier so that a host it rejects gets a second try against
 * certificate common names starting with "*.". createHttpClient builds a DefaultHttpClient and
 * wraps the existing verifier of its https socket factory. verify asks the wrapped verifier first
 * and then retries each wildcard name with its leading "*." removed.
 */
package cn.uc.paysdk.http;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <ol>
 * <li>创建HttpClient时，先检查是否已经装了支持通配符验证的验证器；</li>
 * <li>如果没有，采用旧验证器验证域名，如果域名不匹配，就再用支持通配符的验证器验证域名是否合法，如果支持通配符验证的验证器也验证失败，
 * 就抛出SSLException；</li>
 * </ol>
 * 
 * 一个集成Https SSL证书验证的wildcard HostnameVerifier.
 * 
 */
public class WildcardHostnameVerifier extends AbstractVerifier {

    /** Holds the actual HostnameVerifier to wrap */
    private final X509HostnameVerifier delegate;

    /**
     * The delegate does all the actual matching; this wrapper only changes which names it is
     * given.
     */
    public WildcardHostnameVerifier(X509HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    /**
     * 创建 支持通配符验证的 HttpClient.
     * 
     * @return DefaultHttpClient
     */
    public DefaultHttpClient createHttpClient() {
        // create default HttpClient
        DefaultHttpClient client = new DefaultHttpClient();

        // retrieve HostnameVerifier
        SSLSocketFactory sslSocketFactory = (SSLSocketFactory) client.getConnectionManager()
                .getSchemeRegistry().getScheme("https").getSocketFactory();
        // A factory that already holds a WildcardHostnameVerifier keeps it, so wrappers never
        // nest.
        X509HostnameVerifier oldVerifier = sslSocketFactory.getHostnameVerifier();

        // override and set customized HostnameVerifier when needed
        if (!(oldVerifier instanceof WildcardHostnameVerifier)) {
            sslSocketFactory.setHostnameVerifier(new WildcardHostnameVerifier(oldVerifier));
        }
        return client;
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        try {
            // 采用原处理器进行验证，如果域名匹配，直接退出。
            this.delegate.verify(host, cns, subjectAlts);
        } catch (SSLException sse) {
            // 域名验证不通过，再采用新验证器验证
            boolean succeeded = false;
            for (String cn : cns) {
                // 证书名称以"*."开头时，去掉"*."后再用原处理器验证一次
                if (cn.startsWith("*.")) {
                    try {
                        // "*.example.org" is retried as "example.org" with subjectAlts unchanged;
                        // one success is enough, and each failed retry is ignored.
                        this.delegate.verify(host, new String[] { cn.substring(2) }, subjectAlts);
                        succeeded = true;
                    } catch (Exception ignored) {

                    }
                }
            }
            // 如果支持通配符的处理器也验证失败，抛出SSLException。
            if (!succeeded) {
                // Rethrows the delegate's first exception, so callers see the original rejection.
                throw sse;
            }
        }
    }
}
