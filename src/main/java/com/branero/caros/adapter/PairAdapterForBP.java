/*
 * Pairing pager that puts a PairFragmentZero page ahead of the shared PairAdapter pages, so
 * PairAdapter's first and second fragments appear at positions 1 and 2.
 */
package com.branero.caros.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.branero.caros.activity.PairFragmentZero;

public class PairAdapterForBP extends BasePairAdapter {

    private String deviceSensorType;

    public PairAdapterForBP(FragmentManager fm, String deviceSensorType) {
        super(fm);
        this.deviceSensorType = deviceSensorType;
        // A count of 3 covers positions 0 to 2; position 3 is requested only if setCount raises
        // the count, and any other position returns null.
        setCount(3);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new PairFragmentZero();
                break;
            case 1:
                fragment = PairAdapter.getPairFragmentOne(deviceSensorType, userNumber);
                break;
            case 2:
                fragment = PairAdapter.getPairFragmentTwo(deviceSensorType, userNumber);
                break;
            case 3:
                fragment = PairAdapter.getPairFragmentThree(deviceSensorType, userNumber);
                break;
        }
        return fragment;
    }

}
