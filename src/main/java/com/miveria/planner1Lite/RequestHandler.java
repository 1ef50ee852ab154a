/*
 * Encodes a map of fields as a UTF-8 form body, posts it over HttpURLConnection and returns the
 * reply body as one string. sendPostRequest builds the body through getPostDataString and writes
 * it. It reads the reply only when the status is 200. Any other status or any exception leaves the
 * builder empty, so a caller can't tell a failure from an empty reply.
 */
package com.miveria.planner1Lite;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to a server script and returns its reply as text.
 */
public class RequestHandler {

    /**
     * Blocks on the network, so call it off the main thread. Returns the reply body, or "" when
     * the request fails.
     */
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        StringBuilder sb = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // Both limits are 15 seconds; a timeout throws inside the try, and the method returns
            // "".
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(getPostDataString(postDataParams).getBytes("UTF-8"));
            os.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String response;
                // readLine drops line endings, so a two-line reply "a" then "b" comes back as
                // "ab".
                while ((response = br.readLine()) != null) {
                    sb.append(response);
                }
                br.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Joins URL-encoded pairs with "&". For {"n": "a b", "c": null} it gives "n=a+b&c=" or
     * "c=&n=a+b", since HashMap iteration order is not fixed. A null value is sent as an empty
     * value.
     */
    private String getPostDataString(HashMap<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The "&" goes before every pair but the first, so an empty map yields "".
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
