/*
 * Shows one carousel image: onCreateView inflates the page layout and sets the image view's
 * background to the drawable whose resource id is passed in the "IMG_ID" argument.
 */
package com.branero.caros.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branero.caros.R;

public class CarouselFragment extends Fragment{

	
	/**
	 * The empty public constructor lets the framework recreate the fragment; the image id survives
	 * in its arguments.
	 */
	public CarouselFragment() {
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.carousel_view, container, false);
		ImageView imgView = (ImageView) view.findViewById(R.id.img_view);
		Bundle bundle = getArguments();
		
		imgView.setBackground(getResources().getDrawable(bundle.getInt("IMG_ID")));
		return view;
	}
}
