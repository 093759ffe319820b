package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;

public abstract class SearchCallback {

    /**
     * A device of a searched type that broadcasts the searched type.
     */
    public void onSearchResults(LsDeviceInfo lsDevice) {
    }
}
