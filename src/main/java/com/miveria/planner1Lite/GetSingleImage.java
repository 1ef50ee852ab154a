/*
 * Parses a JSON object holding a result array of url entries and downloads each image in turn,
 * filling the static arrays imageURLs and bitmaps with one slot per entry. Because both arrays are
 * static, every call to getAllImages replaces the results for all readers.
 */
package com.miveria.planner1Lite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lee la lista de imágenes de huella que devuelve getHuella.php ({"result":[{"url":...}]}) y
 * descarga cada imagen en bitmaps, en el mismo orden que imageURLs.
 */
public class GetSingleImage {
    /**
     * Indexed in step with bitmaps: bitmaps[i] is the image downloaded from imageURLs[i].
     */
    public static String[] imageURLs;
    public static Bitmap[] bitmaps;

    private static final String TAG_RESULTS = "result";
    private static final String TAG_URL = "url";
    private String json;

    public GetSingleImage(String json) {
        this.json = json;
    }

    // Hace peticiones de red: llamar fuera del hilo principal
    public void getAllImages() throws JSONException {
        JSONArray urls = new JSONObject(json).getJSONArray(TAG_RESULTS);
        imageURLs = new String[urls.length()];
        bitmaps = new Bitmap[urls.length()];
        for (int i = 0; i < urls.length(); i++) {
            imageURLs[i] = urls.getJSONObject(i).getString(TAG_URL);
            // A failed download leaves null in that slot, so the array keeps the same length as
            // the url list.
            bitmaps[i] = getImage(imageURLs[i]);
        }
    }

    // Descarga una imagen; null si no se pudo
    private Bitmap getImage(String url) {
        Bitmap image = null;
        try {
            InputStream in = new URL(url).openConnection().getInputStream();
            image = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("GetSingleImage", "Error " + e.toString());
        }
        return image;
    }
}
