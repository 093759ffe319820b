package com.branero.caros.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branero.caros.R;

/**
 * First page of the blood pressure pairing: the monitor keeps two users. Its Next button calls
 * PairProcessActivity.bpNextButtonListener.
 */
public class PairFragmentZero extends Fragment {

	public PairFragmentZero() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pair_fragment_zero, container, false);
	}
}
