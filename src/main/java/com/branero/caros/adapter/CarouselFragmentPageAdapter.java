/*
 * Pager adapter that shows one CarouselFragment per drawable in imagesArray and hands each
 * fragment its image id under "IMG_ID". The page count is the array length, so with one entry
 * there is one page.
 */
package com.branero.caros.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.branero.caros.R;
import com.branero.caros.activity.CarouselFragment;

public class CarouselFragmentPageAdapter extends FragmentPagerAdapter{
	
	private int[] imagesArray = new int[]{R.drawable.pic1};

	public CarouselFragmentPageAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment pageFragment = new CarouselFragment();
	    Bundle args = new Bundle();
	    // The position indexes the array directly, so getCount has to stay equal to the array
	    // length.
	    args.putInt("IMG_ID",imagesArray[position]);
	    pageFragment.setArguments(args);
	    return pageFragment;
	}

	@Override
	public int getCount() {
		return imagesArray.length;
	}

}
