/* Small working replacement for part of the Rentavik ad SDK: keeps a view's last ad reply, and makes the view states. */
package com.rentavik.lib.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.Utils;

public final class ResponseSaver {
    private static final String LAST_RESPONSE_KEY = "last_response";

    private final SharedPreferences mPrefs;

    ResponseSaver(Context aContext, String aId) {
        mPrefs = aContext.getApplicationContext().getSharedPreferences(aId + "_response", 0);
    }

    /**
     * @return a state kept under the view id; {@link IRentavikState#restoreState()} reads the saved one.
     */
    public static IRentavikState newState(Context aContext, String aId) {
        return new RentavikStatePrefsImpl(aId, aContext);
    }

    ResponseBean loadLastResponse() {
        String json = mPrefs.getString(LAST_RESPONSE_KEY, null);
        return json == null ? null : new ResponseBean(Utils.fromJson(json).getMap());
    }

    void saveLastResponse(ResponseBean aResponse) {
        mPrefs.edit().putString(LAST_RESPONSE_KEY,
                        aResponse == null ? null : Utils.toJson(aResponse)).commit();
    }
}
