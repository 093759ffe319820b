/*
 * Supplies the pages of a pairing flow. getItem maps a page position to one of three static
 * fragment factories, and each factory picks resource ids for the given sensor type and sets them
 * as the fragment's arguments. The factories are static so that PairAdapterForBP can reuse them
 * with its pages shifted by one.
 */
package com.branero.caros.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.branero.caros.R;
import com.branero.caros.activity.PairFragmentOne;
import com.branero.caros.activity.PairFragmentThree;
import com.branero.caros.activity.PairFragmentTwo;
import com.branero.caros.helper.TypeConversion;

public class PairAdapter extends BasePairAdapter {

	private String deviceSensorType;

	public PairAdapter(FragmentManager fm, String deviceSensorType) {
		super(fm);
		this.deviceSensorType = deviceSensorType;
		// The pager asks only for positions below the count, so with 2 only positions 0 and 1 are
		// requested until setCount raises it.
		setCount(2);
	}

	@Override
	public Fragment getItem(int position) {
		// Any position outside 0 to 2 returns null.
		Fragment fragment = null;
		switch (position) {
		case 0:
			// userNumber is the static field from BasePairAdapter, read when the page is built, so
			// the fragment gets the value it holds at that moment.
			fragment = getPairFragmentOne(deviceSensorType, userNumber);
			break;
		case 1:
			fragment = getPairFragmentTwo(deviceSensorType, userNumber);
			break;
		case 2:
			fragment = getPairFragmentThree(deviceSensorType, userNumber);
			break;
		}
		return fragment;
	}

	public static PairFragmentOne getPairFragmentOne(String sensorType,
			int userNumber) {
		PairFragmentOne fragOne = new PairFragmentOne();

		Bundle args = new Bundle();
		// Type matching ignores case. A type matching none of the three leaves the Bundle empty,
		// and only the blood pressure branch adds sensorType and userNumber.
		if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)) {
			// The fragment receives five resource ids in this order: top text, unpaired image,
			// bottom text, pair symbol and last text; the other branches keep the same order.
			args.putIntArray("array", new int[] {
					R.string.bp_tv_top,
					R.drawable.bp_unpaired,
					R.string.bp_tv_bottom,
					R.drawable.bp_pair_symbol,
					R.string.bp_tv_last,
			});
			args.putString("sensorType", sensorType);
			args.putInt("userNumber", userNumber);
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_WEIGHT_SCALE)) {
			args.putIntArray("array", new int[] {
					R.string.text_1,
					R.drawable.ws_unpaired,
					R.string.ws_tv_bottom,
					R.drawable.at_pair_symbol,
					R.string.ws_tv_last,
			});
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_PEDOMETER)) {
			args.putIntArray("array", new int[] {
					R.string.text_2,
					R.drawable.at_unpaired,
					R.string.at_tv_bottom,
					R.drawable.at_pair_symbol,
					R.string.at_tv_last,
			});
		}
		fragOne.setArguments(args);
		return fragOne;
	}

	public static PairFragmentTwo getPairFragmentTwo(String sensorType,
			int userNumber) {
		PairFragmentTwo fragTwo = new PairFragmentTwo();

		Bundle args = new Bundle();
		if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)) {
			// Each type gets one image id, and blood pressure also gets the same sensorType and
			// userNumber keys as in the first fragment.
			args.putInt("image_id", R.drawable.bp_green_circle);
			args.putString("sensorType", sensorType);
			args.putInt("userNumber", userNumber);
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_WEIGHT_SCALE)) {
			args.putInt("image_id", R.drawable.weightscale);
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_PEDOMETER)) {
			args.putInt("image_id", R.drawable.at_green_circle);
		}
		fragTwo.setArguments(args);
		return fragTwo;
	}

	public static PairFragmentThree getPairFragmentThree(String sensorType,
			int userNumber) {
		PairFragmentThree fragThree = new PairFragmentThree();

		Bundle args = new Bundle();
		if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)) {
			// The third fragment uses the same keys as the second, with a green-circle image for
			// each type.
			args.putInt("image_id", R.drawable.bp_green_circle);
			args.putString("sensorType", sensorType);
			args.putInt("userNumber", userNumber);
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_WEIGHT_SCALE)) {
			args.putInt("image_id", R.drawable.ws_green_circle);
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_PEDOMETER)) {
			args.putInt("image_id", R.drawable.at_green_circle);
		}
		fragThree.setArguments(args);
		return fragThree;
	}

}
