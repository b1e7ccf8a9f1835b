/*
 * Sends one blocking form POST per call over HttpURLConnection and reads the whole reply into a
 * string. Callers therefore run it off the main thread, such as inside a CommonAsyncTask
 * listener's onTaskExecuting.
 */
package com.pelratra.iptv.netutil;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class WebServiceClient {
    public WebServiceClient(Context context) {
    }

    /**
     * POSTs the pairs form-encoded to url and returns the answer's body; a failed request throws.
     */
    public String sendDataToServer(String url, ArrayList<NameValuePair> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is sent as name=value pairs joined by ampersands and percent-encoded in
            // UTF-8 by URLEncodedUtils.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
            out.close();

            // HttpURLConnection throws here on a refused connection or an error status, so only a
            // successful reply is read.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                body.write(buffer, 0, length);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // The finally block releases the connection both when the body was read and when an
            // exception is on its way out.
            connection.disconnect();
        }
    }
}
