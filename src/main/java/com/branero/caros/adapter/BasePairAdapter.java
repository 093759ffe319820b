/*
 * Fragment pager base whose page count is set at runtime: setCount stores the count and tells the
 * pager to refresh, and getCount reports that stored value.
 */
package com.branero.caros.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class BasePairAdapter extends FragmentPagerAdapter {

    private int mCount = 0;
    public static int userNumber = 1;

    public BasePairAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setCount(int count) {
        mCount = count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCount;
    }

}
