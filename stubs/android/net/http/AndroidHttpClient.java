/*
 * Stand-in for the platform's legacy android.net.http.AndroidHttpClient, which the SDK 35 runtime
 * no longer has. It keeps only what this app calls (newInstance, the HttpClient calls, close) and
 * hands the work on to Apache HttpClient 4.5.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
    }

    /**
     * A new client that sends the given User-Agent with every request.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    /**
     * Releases the client's connections.
     */
    public void close() {
        getConnectionManager().shutdown();
    }
}
