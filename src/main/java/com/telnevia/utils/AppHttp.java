/*
 * Builds and opens HttpURLConnection objects with fixed timeouts and optional request headers, and
 * pulls the host name out of a URL string. createHttpConn first configures the connection, then
 * tries to connect a bounded number of times. The caller gets back either a connected connection
 * or null, never an unconnected one. For POST the connection is left ready for the caller to write
 * its body after this returns.
 */
package com.telnevia.utils;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.conn.ConnectTimeoutException;

public class AppHttp {
    private static final String TAG = "App Http";

    /**
     * Timeouts in milliseconds: 15 s to establish the connection, 10 s for each read.
     */
    public static final int           CONNTIMEOUTMILLIS             = 15000;
    public static final int           READTIMEOUTMILLIS             = 10000;
    /**
     * Total connect attempts, not retries: with 2, a timeout is retried once.
     */
    public static final int           CONNATTEMPTCOUNT              = 2;
    /**
     * Chunk size for chunked streaming mode, so a POST body can be sent without knowing its length
     * up front.
     */
    public static final int           STREAMBUFFSIZE                = 4096;
    public static final String METHOD_POST                    = "POST";
    public static final String METHOD_GET                     = "GET";
    public static final String HTTP_USERAGENT                 = "Mozilla/5.0 (Linux; U; Android 2.2; en-us) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    public static  HttpURLConnection createHttpConn(URL url, String methodType, Map<String, String> headParameter) {
        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection)url.openConnection();
            // Redirect responses are handed to the caller as they are rather than followed.
            httpUrlConnection.setInstanceFollowRedirects(false);
            httpUrlConnection.setConnectTimeout(CONNTIMEOUTMILLIS);
            httpUrlConnection.setReadTimeout(READTIMEOUTMILLIS);
            // An unsupported method string throws here, and the catch below turns that into a null
            // result.
            httpUrlConnection.setRequestMethod(methodType);
            if (METHOD_POST.equals(methodType)) {
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setChunkedStreamingMode(STREAMBUFFSIZE);
            }
            if (headParameter != null) {
                Iterator<Entry<String, String>> it = headParameter.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<String, String> setChildEntry = it.next();
                    httpUrlConnection.setRequestProperty(setChildEntry.getKey(),
                                                         setChildEntry.getValue());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            // A null here skips the connect loop entirely, so any setup failure returns null.
            httpUrlConnection = null;
        }
        boolean isConnectioned = false;
        int attemptCount = CONNATTEMPTCOUNT;
        if (httpUrlConnection != null) {
            // Example: attemptCount starts at 2; two timeouts in a row take it to 1 and then 0,
            // and the loop ends unconnected.
            while (isConnectioned == false && attemptCount > 0) {
                attemptCount--;
                try {

                    httpUrlConnection.connect();
                    // Reading the code would send a POST empty, before the caller writes its body.
                    if (!METHOD_POST.equals(methodType)) {
                        Log.i(TAG, "HttpUrlConnection connected,code:"
                                              + httpUrlConnection.getResponseCode());
                    }
                    isConnectioned = true;
                    Log.i(TAG, "create connection success!!");
                } catch (ConnectTimeoutException e) {
                    Log.e(TAG, "Connect timeout error when create a HttpUrlConnection");
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "Socket timeout error when create a HttpUrlConnection");

                } catch (Exception e) {
                    // Any failure other than a timeout is treated as final: zeroing the count ends
                    // the loop without another attempt.
                    attemptCount = 0;
                    Log.e(TAG, "Other error when create a HttpUrlConnection");


                }

            }
            // Releases the unconnected object, so callers see only null or a connected connection.
            if (isConnectioned == false && httpUrlConnection != null) {
                httpUrlConnection.disconnect();
                httpUrlConnection = null;
            }

        }
        return httpUrlConnection;

    }

    /**
     * Returns only the host name, dropping scheme, port and path; a malformed string gives null
     * instead of throwing.
     */
    public static  String getHost(String strURL) {
        URL url;
        String host = null;
        try {

            url = new URL(strURL);
            host = url.getHost();
        } catch (MalformedURLException e) {
            return null;
        }
        return host;
    }
}
