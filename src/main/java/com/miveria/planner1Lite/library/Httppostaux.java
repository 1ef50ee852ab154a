/*
 * Posts name-value pairs as a UTF-8 form body with Apache HttpClient and parses the whole reply as
 * a JSON array.
 */
package com.miveria.planner1Lite.library;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Posts form fields to a server script and reads its reply as a JSON array.
 */
public class Httppostaux {

    /**
     * Blocks on the network, so call it off the main thread. Returns null on any failure.
     */
    public JSONArray getserverdata(ArrayList<NameValuePair> parameters, String urlwebserver) {
        // try-with-resources closes the client after the return and after the catch alike.
        try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {
            HttpPost httppost = new HttpPost(urlwebserver);
            httppost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            // The body is read whatever the status code, so an error page is parsed too and ends
            // in null.
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            Log.e("getserverdata", result);
            // The reply must be a top-level array: "[{...}]" parses, while an object such as
            // {"ok":1} throws JSONException and the method returns null.
            return new JSONArray(result);
        } catch (Exception e) {
            Log.e("getserverdata", "Error " + e.toString());
            return null;
        }
    }
}
