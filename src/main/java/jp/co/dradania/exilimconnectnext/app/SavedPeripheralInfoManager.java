/*
 * Keeps the saved camera pairings as an in-memory set that load() fills from AppPreferences and
 * the private save() writes back in full after each change. The set is null until load() runs.
 * hasPairingCamera, findWithAddress, removeWithAddress and clear tolerate that state; the list
 * getters, isExistsWithSSID with a non-null SSID, add and updatePassword do not. clear wipes the
 * stored list before emptying the set.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SavedPeripheralInfoManager {
    private static final String TAG = SavedPeripheralInfoManager.class.getSimpleName();

    private Context mContext = null;

    /**
     * Being a HashSet, duplicates are decided by PeripheralInfo's equals and hashCode, and the
     * order of the returned lists is unspecified.
     */
    private HashSet<PeripheralInfo> mPeripheralInfos = null;

    public SavedPeripheralInfoManager(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    public void load() {
        // Replaces any earlier set with a fresh copy of the stored list. In-memory changes that
        // were never saved are dropped, and stored entries that are equal collapse into one.
        mPeripheralInfos = new HashSet<>(AppPreferences.getBleDeviceInfos(getContext()));
        for(PeripheralInfo pair : mPeripheralInfos) {
            Log.d(TAG, "Loaded " + pair);
        }
    }

    public boolean hasPairingCamera() {
        if(mPeripheralInfos == null) {
            return false;
        }

        return !mPeripheralInfos.isEmpty();
    }

    /**
     * Requires load() to have run; an empty set gives an empty list.
     */
    public List<String> getAddressList() {
        List<String> addressList = new ArrayList<>(mPeripheralInfos.size());
        for(PeripheralInfo pair : mPeripheralInfos) {
            addressList.add(pair.getDeviceAddress());
        }

        return addressList;
    }

    public List<String> getDisplayNameList() {
        List<String> displayNameList = new ArrayList<>(mPeripheralInfos.size());
        for(PeripheralInfo pair : mPeripheralInfos) {
            displayNameList.add(pair.getDisplayName());
        }

        return displayNameList;
    }

    /**
     * Linear scan that returns the first entry whose address matches. It returns null when nothing
     * matches or load() has not run, and a null address never matches.
     */
    public PeripheralInfo findWithAddress(String address) {
        if(mPeripheralInfos != null) {
            for (PeripheralInfo pair : mPeripheralInfos) {
                if (pair.getDeviceAddress().equals(address)) {
                    return pair;
                }
            }
        }

        return null;
    }

    /**
     * A null ssid returns false without reading the set.
     */
    public boolean isExistsWithSSID(String ssid) {
        if(ssid != null) {
            for(PeripheralInfo info : mPeripheralInfos) {
                if(info.getSSID().equals(ssid)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An unknown address does nothing, because findWithAddress returns null and remove ignores
     * null.
     */
    public void removeWithAddress(String address) {
        PeripheralInfo pair = findWithAddress(address);
        remove(pair);
    }

    /**
     * Adding a pair equal to one already present leaves the set unchanged but still saves.
     */
    public void add(PeripheralInfo pair) {
        if(pair != null) {
            Log.d(TAG, "Will add: " + pair);
            mPeripheralInfos.add(pair);
            save();
        }
    }

    public void remove(PeripheralInfo pair) {
        if(pair != null) {
            Log.d(TAG, "Will remove: " + pair);
            // Saves only when the pair was actually in the set, so removing an absent entry leaves
            // storage untouched.
            if (mPeripheralInfos.remove(pair)) {
                save();
            }
        }
    }

    /**
     * Changes the stored object in place and then persists it; an empty set or an unknown address
     * changes nothing.
     */
    public void updatePassword(String address, String password) {
        if(mPeripheralInfos.size() > 0) {
            PeripheralInfo pair = findWithAddress(address);
            if(pair != null) {
                pair.setPassword(password);
                save();
            }
        }
    }

    public void clear() {
        AppPreferences.clearBleDeviceInfos(getContext());
        if(mPeripheralInfos != null) {
            mPeripheralInfos.clear();
        }
    }

    /**
     * Hands the whole current set to AppPreferences as a list on every save, not just the changed
     * entry.
     */
    private void save() {
        List<PeripheralInfo> list = new ArrayList<>(mPeripheralInfos.size());
        list.addAll(mPeripheralInfos);
        AppPreferences.setBleDeviceInfos(list, getContext());
    }
}
