/*
 * Sends a byte payload by HTTP POST to a base URL plus path and query string, and turns the reply
 * into a status code and a string. The constructor builds one client with fixed timeouts, an
 * optional proxy taken from Util and a keep-alive fallback, then stores the base URL and query
 * parameters. postData builds the URL through buildUrl and buildQuery, sets headers that depend on
 * whether a proxy is present, executes the request and decodes the body according to a response
 * header. close must come last: it shuts down the connection manager and nulls the client and
 * other fields that postData reads.
 */
package com.tencent.mid.http;

import com.cm.game.bai.u794;
import com.tencent.mid.util.Logger2;
import com.tencent.mid.util.Util;
import com.tencent.mid.util.ZipUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpSender {

    /**
     * Used for both the connect timeout and the socket read timeout, in milliseconds, so a stalled
     * server makes a call fail after 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    public HttpSender(String baseUrl, Map<String, String> params) {
        logger = Util.getLogger();
        // Read once per instance; null means a direct connection, and postData branches on it for
        // every request.
        proxy = Util.getHttpProxy();

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT_MS);

        httpClient = new DefaultHttpClient(httpParams);

        logger.debug(u794.֏("FxoAHBxESA==", "ghodeyuk*8") + (proxy == null ? u794.֏("CR0DCA==", "ghodeyuk*8") : proxy.getHostName()));
        if (null != proxy) {
            // Installed as a client-level parameter so every request goes through the proxy;
            // postData removes the same parameter when proxy is null.
            httpClient.getParams().setParameter(u794.֏("DxwbFEsLGh5eXUkMCgIEDBkfB0gVBxcd", "ghodeyuk*8"), proxy);
        }

        // Credentials are registered only when the proxy host equals one fixed name; AuthScope.ANY
        // applies them to any host and realm.
        if (proxy != null && proxy.getHostName().equals(u794.֏("VlhBVEtJW1kaCA==", "ghodeyuk*8"))) {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(u794.֏("BBvVZDT2GCDFLSkKRUrV", "ghodeyuk*8"), u794.֏("EQYKEEsUGglD", "ghodeyuk*8"));
            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
        }

        // Logger levels and system properties are process-wide, so these lines affect other code
        // in the same JVM, not just this client.
        Logger.getLogger(u794.֏("CBoISgQJFAhCXUkAGxAVVwICWF0=", "ghodeyuk*8")).setLevel(Level.FINEST);
        Logger.getLogger(u794.֏("CBoISgQJFAhCXUkAGxAVVx0OS1wCGhw=", "ghodeyuk*8")).setLevel(Level.FINEST);
        System.setProperty(u794.֏("CBoISgQJFAhCXUkLAAkIFhsYBFQIDwgNCx5bJ0Vf", "ghodeyuk*8"), u794.֏("CBoISgQJFAhCXUkLAAkIFhsYBFQIDwgNCx5bAkdIC0Y8DQgJGQ5mVwA=", "ghodeyuk*8"));
        System.setProperty(u794.֏("CBoISgQJFAhCXUkLAAkIFhsYBFQIDwgNCx5bGENVFwQKCAoeWxhCVxAMDhAADRwGTw==", "ghodeyuk*8"), u794.֏("ExoaAQ==", "ghodeyuk*8"));
        System.setProperty(u794.֏("CBoISgQJFAhCXUkLAAkIFhsYBFQIDwgNCx5bGENVFwQKCAoeWwdFX0kAGxAVGhkCT1YTRhgNFxw=", "ghodeyuk*8"), u794.֏("Aw0NEQI=", "ghodeyuk*8"));
        System.setProperty(u794.֏("CBoISgQJFAhCXUkLAAkIFhsYBFQIDwgNCx5bGENVFwQKCAoeWwdFX0kHHQNLGAUKSVACRgcQEQk=", "ghodeyuk*8"), u794.֏("Aw0NEQI=", "ghodeyuk*8"));
        System.setProperty(u794.֏("CBoISgQJFAhCXUkLAAkIFhsYBFQIDwgNCx5bGENVFwQKCAoeWwdFX0kHHQNLGAUKSVACRgcQEQlbA09ZAw0dFw==", "ghodeyuk*8"), u794.֏("Aw0NEQI=", "ghodeyuk*8"));

        httpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // The parent returns the server's Keep-Alive timeout in milliseconds, e.g.
                // timeout=5 gives 5000, or -1 when the header is absent.
                long keepAliveDuration = super.getKeepAliveDuration(response, context);
                // Fall back to 20 seconds when the server gives no keep-alive timeout
                if (keepAliveDuration == -1) {
                    keepAliveDuration = 20 * 1000;
                }
                return keepAliveDuration;
            }
        });

        this.baseUrl = baseUrl;
        this.params = params;
    }

    public String buildUrl(String path) {
        // No separator is inserted between baseUrl and path, so the caller must supply the slash;
        // the query part is empty when there are no params.
        return baseUrl + path + buildQuery();
    }

    private String buildQuery() {
        StringBuilder query = new StringBuilder();

        // A null or empty map yields an empty string, so buildUrl appends nothing.
        if (null == params || 0 == params.size()) {
            return query.toString();
        }

        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The first entry gets one separator and each later entry another; keys and values are
            // appended without URL encoding, in the map's iteration order.
            query.append(first ? u794.֏("WA==", "ghodeyuk*8") : u794.֏("QQ==", "ghodeyuk*8"));
            first = false;
            query.append(entry.getKey());
            query.append(u794.֏("Wg==", "ghodeyuk*8"));
            query.append(entry.getValue());
        }
        return query.toString();
    }

    public HttpResponse2 postData(String path, byte[] data, String encoding, int version) throws Exception {
        String url = buildUrl(path);

        logger.debug(u794.֏("PA==", "ghodeyuk*8") + url + u794.֏("OjsKCgFZBw5bTQIbG0w=", "ghodeyuk*8") + data.length + u794.֏("BREbARZQTw==", "ghodeyuk*8") + data);

        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader(u794.֏("JAcBCgAaAQJFVg==", "ghodeyuk*8"), u794.֏("LA0KFEg4GQJcXQ==", "ghodeyuk*8"));
        httpPost.removeHeaders(u794.֏("JAkMDABUNgRETBUHAw==", "ghodeyuk*8"));
        httpPost.removeHeaders(u794.֏("MhsKFkg4Eg5ETA==", "ghodeyuk*8"));

        // With a proxy, three extra headers are added, one carrying baseUrl; without one, the
        // client-level proxy parameter is cleared.
        if (null != proxy) {
            httpPost.addHeader(u794.֏("P0UgCgkQGw4HcAgbGw==", "ghodeyuk*8"), baseUrl);
            httpPost.addHeader(u794.֏("JgsMARUN", "ghodeyuk*8"), u794.֏("TUdF", "ghodeyuk*8"));
            httpPost.addHeader(u794.֏("JAcBEAAXAUZ+QRcN", "ghodeyuk*8"), u794.֏("DRsACg==", "ghodeyuk*8"));
        } else {
            httpClient.getParams().removeParameter(u794.֏("DxwbFEsLGh5eXUkMCgIEDBkfB0gVBxcd", "ghodeyuk*8"));
        }
        // The encoding argument goes into one of two different headers depending on whether a
        // proxy is used.
        httpPost.addHeader(proxy == null ? u794.֏("JAcBEAAXAUZvVgQHCw0LHg==", "ghodeyuk*8") : u794.֏("P0UsCwsNEAVeFSIGDAsBEBsM", "ghodeyuk*8"), encoding);

        ByteArrayEntity entity = new ByteArrayEntity(data);
        httpPost.setEntity(entity);

        // Blocks until the response arrives or a timeout expires; any failure propagates to the
        // caller.
        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity responseEntity = response.getEntity();
        int statusCode = response.getStatusLine().getStatusCode();
        // May be -1 when the length is unknown; it is only logged.
        long contentLen = responseEntity.getContentLength();

        logger.debug(u794.֏("FQ0MEkULEBhaVwkbCkQWDRQfX0tHCwAAAEM=", "ghodeyuk*8") + statusCode + u794.֏("S0gMCwsNEAVeGAsNAQMREU8=", "ghodeyuk*8") + contentLen);

        // Reading the whole body consumes the entity before the header checks run.
        byte[] responseData = EntityUtils.toByteArray(responseEntity);
        String responseStr = "";

        // The three checks are independent ifs, so when the header value matches several, the last
        // match wins; a missing or unmatched header leaves responseStr empty.
        Header header = response.getFirstHeader(u794.֏("JAcBEAAXAUZvVgQHCw0LHg==", "ghodeyuk*8"));
        if (null != header) {
            if (header.getValue().toUpperCase().contains(u794.֏("Ji08", "ghodeyuk*8"))) {
                // Decoding uses the encryptor selected by the caller's version argument.
                byte[] decodedData = MidReporter.getInstance(MidReporter.getAppContext()).getEncryptor(version).decode(responseData);
                responseStr = new String(decodedData, u794.֏("MjwpSV0=", "ghodeyuk*8"));
            }
            if (header.getValue().toUpperCase().contains(u794.֏("NTsu", "ghodeyuk*8"))) {
                responseStr = ZipUtil.decompress(responseData);
            }
            if (header.getValue().toUpperCase().contains(u794.֏("LiwqKjEwITI=", "ghodeyuk*8"))) {
                responseStr = new String(responseData, u794.֏("MjwpSV0=", "ghodeyuk*8"));
            }
        }

        logger.debug(u794.֏("FQ0MEkULEBhaVwkbCkQWDRQfX0tHCwAAAEM=", "ghodeyuk*8") + statusCode + u794.֏("S0gMCwsNEAVeGF0=", "ghodeyuk*8") + responseStr);
        return new HttpResponse2(statusCode, responseStr);
    }

    public void close() {
        // The null check makes a second close call do nothing.
        if (null != httpClient) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
            baseUrl = null;
            params = null;
            proxy = null;
        }
    }

    private HttpHost proxy = null;
    private DefaultHttpClient httpClient = null;
    private String baseUrl = null;
    private Map<String, String> params = null;
    private Logger2 logger = null;
}
