package com.BrabeFen;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.GalbeBex.SharedPreferencesHelper;

import java.util.UUID;

public class DeviceId {

    protected static final String PREFS_DEVICE_ID = "device_id";
    private SharedPreferencesHelper system = null;
    private Context context;

    public DeviceId(Context mcontext) {
        this.context = mcontext;
        this.system = new SharedPreferencesHelper(context, "system");
    }

    /**
     * Returns the stored ID if there is one. Otherwise it takes the first non-null of ANDROID_ID,
     * the telephony device ID or a new random UUID.
     */
    public String getDeviceId() {
        // try read from shared preferences
        String mDeviceID = system.getValue(PREFS_DEVICE_ID);
        // The chosen value is saved, so later calls return it and a random UUID is created only
        // while no ID is stored.
        if (mDeviceID == null) {
            // try and retrieve the 'ANDROID_ID'
            mDeviceID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (mDeviceID == null) {
                // try and retrieve the 'DeviceId'
                mDeviceID = ((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE))
                        .getDeviceId();
                if (mDeviceID == null) {
                    // otherwise generate a random UUID
                    mDeviceID = UUID.randomUUID().toString();
                }
            }
            // Save the device ID in shared preferences
            system.putValue(PREFS_DEVICE_ID, mDeviceID);
        }

        return mDeviceID;
    }
}
