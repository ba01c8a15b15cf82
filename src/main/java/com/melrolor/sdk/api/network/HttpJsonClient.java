/*
 * Performs a blocking HTTP GET and parses the reply as JSON. The parameters are joined into a
 * query URL, ConnectionSetup.prepare runs before the connection opens, and both timeouts are 15
 * seconds. Only an HTTP 200 response is read, as UTF-8 text. Any other status, an empty body,
 * invalid JSON or an IOException all return null. Because it blocks, it must not be called on the
 * Android main thread.
 */
package com.melrolor.sdk.api.network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonClient {
    /**
     * Joins the entries as "key=value&" and then drops the last character. For example, {a=1}
     * gives "path?a=1", and an empty map gives "path". Nothing is URL-encoded.
     */
    private static String buildQueryUrl(String path, Map<String, String> params) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(path).append("?");
        for (String key : params.keySet()) {
            stringBuffer.append(key).append("=").append(params.get(key)).append("&");
        }
        return stringBuffer.toString().substring(0, stringBuffer.toString().length() - 1);
    }

    public static JSONObject fetchJson(String path, Map<String, String> params) {
        InputStream is = null;
        try {
            try {
                ConnectionSetup.prepare();
                URL url = new URL(buildQueryUrl(path, params));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                    String cResult = readStreamToString(is);
                    if (!TextUtils.isEmpty(cResult)) {
                        try {
                            return new JSONObject(cResult);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // Closes only the stream that was opened on a 200 response, and a failure while
            // closing is swallowed.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads 1024-byte chunks until read returns -1 and decodes the collected bytes as UTF-8. It
     * returns null on an IOException and does not close the stream, so the caller must close it.
     */
    public static String readStreamToString(InputStream is) {
        String cResult = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                baos.write(buffer, 0, len);
            }
            baos.flush();
            baos.close();
            cResult = new String(baos.toByteArray(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cResult;
    }
}
