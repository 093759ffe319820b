/*
 * Inflates the search page and, when the arguments carry an image_id, shows that drawable as the
 * device image.
 */
package com.branero.caros.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branero.caros.R;

/**
 * The search page, shown while PairProcessActivity looks for the device.
 */
public class PairFragmentTwo extends Fragment {

	public PairFragmentTwo() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pair_fragment_two, container, false);
		// getInt gives 0 when the key is absent, so without an id the layout's own image stays.
		int imageId = getArguments().getInt("image_id");
		if (imageId != 0) {
			((ImageView) view.findViewById(R.id.img_device)).setBackgroundResource(imageId);
		}
		return view;
	}
}
