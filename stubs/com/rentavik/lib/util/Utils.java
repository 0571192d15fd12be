/* Small working replacement for part of the Rentavik ad SDK: its helpers (JSON, HTTP, SD card). */
package com.rentavik.lib.util;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.rentavik.lib.network.ResponseObject;
import com.rentavik.lib.network.TimeoutManager;
import com.rentavik.lib.network.beans.CreativeDataType;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class Utils {
    private static final String TAG = "Utils";
    private static final LoggerExt LOG = LoggerExt.getInstance();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Utils() {/* hide constructor */}

    public static String toJson(Object aObject) {
        return GSON.toJson(aObject);
    }

    /**
     * Parses a reply of the ad network into nested maps.
     */
    public static ResponseObject fromJson(String aJson) throws JsonParseException {
        return ResponseDeserializer.fromJson(aJson);
    }

    public static byte[] getParamsBytes(String aParams) {
        try {
            return aParams.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void checkNotNull(Object aObject, String aMessage) throws IllegalArgumentException {
        if (aObject == null) {
            throw new IllegalArgumentException(aMessage);
        }
    }

    /**
     * @return the creative data type with the given code, null for an unknown code.
     */
    public static CreativeDataType getDataTypeByCode(Integer aCode) {
        for (CreativeDataType type : CreativeDataType.values()) {
            if (aCode != null && type.getCode() == aCode.intValue()) {
                return type;
            }
        }
        return null;
    }

    public static boolean canWriteToSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static HttpClient getClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TimeoutManager.getConnectTimeout());
        HttpConnectionParams.setSoTimeout(params, TimeoutManager.getConnectTimeout());
        return new DefaultHttpClient(params);
    }

    public static void closeStream(Closeable aStream) {
        if (aStream != null) {
            try {
                aStream.close();
            } catch (IOException e) {
                LOG.logWarning(TAG, "Could not close stream: {0}", e.getMessage());
            }
        }
    }

    /**
     * Sends a request: a POST of the JSON body, or a GET when the body is null.
     * @return the body of a successful reply, null when the request failed.
     */
    public static String request(String aUrl, String aBody) {
        try {
            HttpUriRequest request;
            if (aBody == null) {
                request = new HttpGet(aUrl);
            } else {
                HttpPost post = new HttpPost(aUrl);
                post.setEntity(new StringEntity(aBody, "UTF-8"));
                post.setHeader("Content-Type", "application/json");
                request = post;
            }
            HttpResponse response = getClient().execute(request);
            String result = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                LOG.logError(TAG, "{0} answered {1}", aUrl, response.getStatusLine());
                return null;
            }
            return result;
        } catch (IOException e) {
            LOG.logError(TAG, "Request to {0} failed: {1}", aUrl, e.toString());
            return null;
        }
    }
}
