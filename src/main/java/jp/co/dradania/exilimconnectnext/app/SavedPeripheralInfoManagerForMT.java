/*
 * Keeps the saved MT pairings as an in-memory set that load() fills from AppPreferences and the
 * private save() writes back in full after each add or successful remove. The set stays null until
 * load() runs. hasPairingMT, findWithAddress, removeWithAddress and clear handle that state, while
 * the list getters and add need load() first. clear deletes the stored list before emptying the
 * set.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SavedPeripheralInfoManagerForMT {
    private static final String TAG = SavedPeripheralInfoManagerForMT.class.getSimpleName();

    public static final String MT_PERIPHERAL_ID = "CMT";

    private Context mContext = null;

    /**
     * Duplicates are decided by PeripheralInfoForMT's equals and hashCode, and iteration order is
     * unspecified.
     */
    private HashSet<PeripheralInfoForMT> mPeripheralInfos = null;

    public SavedPeripheralInfoManagerForMT(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    public void load() {
        // Discards the current set and any unsaved changes, rebuilding it from the stored MT list.
        mPeripheralInfos = new HashSet<>(AppPreferences.getMTBleDeviceInfos(getContext()));
        for(PeripheralInfoForMT pair : mPeripheralInfos) {
            Log.d(TAG, "Loaded " + pair);
        }
    }

    public boolean hasPairingMT() {
        if(mPeripheralInfos == null) {
            return false;
        }

        return !mPeripheralInfos.isEmpty();
    }

    public List<String> getAddressList() {
        List<String> addressList = new ArrayList<>(mPeripheralInfos.size());
        for(PeripheralInfoForMT pair : mPeripheralInfos) {
            addressList.add(pair.getDeviceAddress());
        }

        return addressList;
    }

    public List<String> getDisplayNameList() {
        List<String> displayNameList = new ArrayList<>(mPeripheralInfos.size());
        for(PeripheralInfoForMT pair : mPeripheralInfos) {
            displayNameList.add(pair.getDisplayName());
        }

        return displayNameList;
    }

    /**
     * Returns the first entry with an equal address, or null when there is no match or load() has
     * not run.
     */
    public PeripheralInfoForMT findWithAddress(String address) {
        if(mPeripheralInfos != null) {
            for (PeripheralInfoForMT pair : mPeripheralInfos) {
                if (pair.getDeviceAddress().equals(address)) {
                    return pair;
                }
            }
        }

        return null;
    }

    /**
     * An unknown address is a no-op, since remove ignores the null that findWithAddress returns.
     */
    public void removeWithAddress(String address) {
        PeripheralInfoForMT pair = findWithAddress(address);
        remove(pair);
    }

    /**
     * Saves even when an equal entry was already present and the set did not change.
     */
    public void add(PeripheralInfoForMT pair) {
        if(pair != null) {
            Log.d(TAG, "Will add: " + pair);
            mPeripheralInfos.add(pair);
            save();
        }
    }

    public void remove(PeripheralInfoForMT pair) {
        if(pair != null) {
            Log.d(TAG, "Will remove: " + pair);
            // Storage is rewritten only if the entry was really removed.
            if (mPeripheralInfos.remove(pair)) {
                save();
            }
        }
    }

    public void clear() {
        // The stored list is cleared even if load() never ran.
        AppPreferences.clearMTBleDeviceInfos(getContext());
        if(mPeripheralInfos != null) {
            mPeripheralInfos.clear();
        }
    }

    /**
     * Every save passes the entire current set, copied into a list.
     */
    private void save() {
        List<PeripheralInfoForMT> list = new ArrayList<>(mPeripheralInfos.size());
        list.addAll(mPeripheralInfos);
        AppPreferences.setMTBleDeviceInfos(list, getContext());
    }
}
