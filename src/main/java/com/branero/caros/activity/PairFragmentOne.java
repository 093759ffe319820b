package com.branero.caros.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.caros.R;

/**
 * The pairing step: "array" holds the top text, the device image, the bottom text, the pair symbol
 * and the last text (see PairAdapter). A blood pressure page also names the user being paired. Its
 * Next button calls PairProcessActivity.nextButtonListener.
 */
public class PairFragmentOne extends Fragment {

	public PairFragmentOne() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pair_fragment_one, container, false);
		Bundle args = getArguments();
		int[] ids = args.getIntArray("array");
		if (ids != null) {
			String top = getString(ids[0]);
			if (args.containsKey("userNumber")) {
				top = "User " + args.getInt("userNumber") + ": " + top;
			}
			((TextView) view.findViewById(R.id.tv_top)).setText(top);
			((ImageView) view.findViewById(R.id.img_device)).setBackgroundResource(ids[1]);
			((TextView) view.findViewById(R.id.tv_bottom)).setText(ids[2]);
			((ImageView) view.findViewById(R.id.img_pair_symbol)).setBackgroundResource(ids[3]);
			((TextView) view.findViewById(R.id.tv_last)).setText(ids[4]);
		}
		return view;
	}
}
