/*
 * Checks that OMADownloadUtil.setProxy reads the proxy value from the omadownloadconfig
 * preferences and sets the client's default route proxy only for a host:port value.
 */
package com.motorola.android.omadownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OMADownloadUtilTest {

    private static Object proxyFor(String setting) {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so setProxy reads the new value.
        context.getSharedPreferences("omadownloadconfig", Context.MODE_PRIVATE).edit()
                .putString("proxy", setting).commit();
        AndroidHttpClient client = AndroidHttpClient.newInstance("agent");
        OMADownloadUtil.setProxy(client, context);
        client.close();
        // Reads the parameter after close, which in this client only shuts down its connection
        // manager and leaves the parameters in place.
        return client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
    }

    @Test
    public void proxyIsHostColonPortAndUnknownOrMalformedSetsNone() {
        assertEquals(new HttpHost("proxy.host", 8080, "http"), proxyFor("proxy.host:8080"));
        // An unknown word, a missing port and a non-numeric port all leave no proxy set.
        assertNull(proxyFor("unknown"));
        assertNull(proxyFor("proxy.host"));
        assertNull(proxyFor("proxy.host:port"));
    }
}
