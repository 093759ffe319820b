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
 * The result page: the error page with Retry and the device list when
 * PairProcessActivity.showErrorView is set, else success. After the first blood pressure user the
 * second can be paired; a blood pressure monitor then leads to its readings, the other devices to
 * the dashboard or the device list.
 */
public class PairFragmentThree extends Fragment {

	public PairFragmentThree() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pair_fragment_three, container, false);
		Bundle args = getArguments();
		boolean isError = ((PairProcessActivity) getActivity()).showErrorView;
		boolean isBloodPressure = args.containsKey("sensorType");
		int userNumber = args.getInt("userNumber", 0);

		TextView result = (TextView) view.findViewById(R.id.tv_result);
		if (isError) {
			result.setText(R.string.pair_error);
		} else {
			result.setText(R.string.pair_success);
			((ImageView) view.findViewById(R.id.img_device)).setBackgroundResource(args.getInt("image_id"));
		}
		show(view, R.id.btn_retry, isError);
		show(view, R.id.btn_devices, isError || !isBloodPressure);
		show(view, R.id.btn_second_user, !isError && isBloodPressure && userNumber == 1);
		show(view, R.id.btn_readings, !isError && isBloodPressure);
		show(view, R.id.btn_dashboard, !isError && !isBloodPressure);
		show(view, R.id.btn_done, !isError);
		return view;
	}

	private void show(View page, int id, boolean visible) {
		page.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
