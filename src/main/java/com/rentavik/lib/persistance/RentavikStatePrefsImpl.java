/*
 * Keeps a view's publisher id, zone id, refresh intervals, pause flag and last server response in
 * memory, mirrored into a SharedPreferences file named by the view id. Each setter updates its
 * field, stages the value on one shared Editor and marks the state dirty; nothing reaches storage
 * until saveState or clearState commits. restoreState fills the fields from that file, so until it
 * is called they hold default values. The last response is not kept in preferences but loaded and
 * saved through ResponseSaver.
 */
package com.rentavik.lib.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

final class RentavikStatePrefsImpl implements IRentavikState {
    private final static String TAG = "Preferences";
    private final static LoggerExt LOG = LoggerExt.getInstance();

    private final static String PUB_KEY = "pub_key";
    private final static String ZONE_KEY = "zone_key";
    private final static String REFRESH_INTERVAL_KEY = "refresh_interval_key";
    private final static String PAUSED_KEY = "paused_key";
    private final static String SS_REFRESH_INTERVAL_KEY = "ss_refresh_interval_key";

    private final SharedPreferences mPrefs;
    /**
     * Held for the object's whole life, so values staged by separate setter calls accumulate and
     * go out together on the next commit.
     */
    private final SharedPreferences.Editor mPrefsEditor;
    private final String mId;

    // ---- State fields section ----
    private String mPublisherId;
    private String mZoneId;
    private int mRefreshInterval;

    private boolean mIsPaused;
    /**
     * Set by every setter and cleared only when a commit succeeds.
     */
    private boolean mIsDirty;
    private ResponseBean mLastResponse;

    /**
     * Server side refresh interval.
     */
    private int mServerSideRefreshInterval;

    private ResponseSaver mResponseSaver;

    // ---- Logic section ----
    RentavikStatePrefsImpl(final String id, final Context context) {
        mId = id;
        // Mode 0 is Context.MODE_PRIVATE; the file name is the view id, so each view gets its own
        // preference file.
        mPrefs = context.getApplicationContext().getSharedPreferences(id, 0);
        mPrefsEditor = mPrefs.edit();
        mResponseSaver = new ResponseSaver(context, mId);
    }

    @Override
    public String getPublisherId() {
        return mPublisherId;
    }

    @Override
    public void setPublisherId(final String pubId) {
        mPublisherId = pubId;
        mIsDirty = true;
        mPrefsEditor.putString(PUB_KEY, mPublisherId);
    }

    @Override
    public String getZoneId() {
        return mZoneId;
    }

    @Override
    public void setZoneId(final String zoneId) {
        mZoneId = zoneId;
        mIsDirty = true;
        mPrefsEditor.putString(ZONE_KEY, mZoneId);
    }

    @Override
    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * A usable state needs both ids; the refresh interval and pause flag may stay at their
     * defaults.
     */
    private boolean isValidState()
    {
        return mPublisherId != null && mZoneId != null;
    }

    @Override
    public void restoreState() {
        // Absent keys fall back to null ids, 0 intervals and not paused; the dirty flag and staged
        // edits are left untouched.
        mPublisherId = mPrefs.getString(PUB_KEY, null);
        mZoneId = mPrefs.getString(ZONE_KEY, null);
        mRefreshInterval = mPrefs.getInt(REFRESH_INTERVAL_KEY, 0);
        mIsPaused = mPrefs.getBoolean(PAUSED_KEY, false);
        mLastResponse = mResponseSaver.loadLastResponse();

        mServerSideRefreshInterval = mPrefs.getInt(SS_REFRESH_INTERVAL_KEY, 0);

        // Missing ids are only logged, and restoring still completes with null ids.
        if (!isValidState()) {
            LOG.logInfo(TAG, "No saved preferences for rentavik view with id ''{0}''.", mId);
        }
        if (mLastResponse != null) {
            LOG.logDebug(TAG, "Loaded last response for ''{0}'':  ''{1}''.", mId, Utils.toJson(mLastResponse));
        }
    }

    @Override
    public void setPaused(final boolean value) {
        mIsPaused = value;
        mIsDirty = true;
        mPrefsEditor.putBoolean(PAUSED_KEY, mIsPaused);
    }

    @Override
    public void setRefreshInterval(final int refreshInterval) {
        mRefreshInterval = refreshInterval;
        mIsDirty = true;
        mPrefsEditor.putInt(REFRESH_INTERVAL_KEY, mRefreshInterval);
    }

    @Override
    public void saveState() {
        // Skips the write when no setter ran since the last successful commit.
        if (mIsDirty) {
            executeCommit();
        }
    }

    private void executeCommit() {
        // commit writes synchronously and returns false on failure; the flag then stays true so
        // the next saveState tries again.
        mIsDirty = !mPrefsEditor.commit();
        if (mIsDirty) {
            LOG.logInfo(TAG, "Failed to save state of ''{0}'' Rentavik view", mId);
        }
        // Runs whether or not the preference commit succeeded, and is the only place the last
        // response is written.
        mResponseSaver.saveLastResponse(mLastResponse);
    }

    @Override
    public void clearState() {
        LOG.logDebug(TAG, "Cleared all preferences for ''{0}'' Rentavik view", mId);
        // The staged clear empties the whole file at commit; the fields are reset to the same
        // defaults restoreState uses, and the commit runs even when nothing is dirty.
        mPrefsEditor.clear();
        mPublisherId = null;
        mZoneId = null;
        mRefreshInterval = 0;
        mIsPaused = false;
        mLastResponse = null;
        mServerSideRefreshInterval = 0;
        executeCommit();
    }

    /**
     * Returns the saved last server response for the Rentavik view.
     */
    @Override
    public ResponseBean getLastResponseBean() {
        return mLastResponse;
    }

    @Override
    public void setLastResponseBean(final ResponseBean lastResponse) {
        mLastResponse = lastResponse;
        // No preference key is staged here; marking dirty is what makes the next saveState write
        // the response through ResponseSaver.
        mIsDirty = true;
    }

    @Override
    public int getServerSideRefreshInterval() {
        return mServerSideRefreshInterval;
    }

    @Override
    public void setServerSideRefreshInterval(final int sInterval) {
        mServerSideRefreshInterval = sInterval;
        mIsDirty = true;
        mPrefsEditor.putInt(SS_REFRESH_INTERVAL_KEY, mServerSideRefreshInterval);
    }
}
