/*
 * Lets the user pick a role before the web dashboard opens. If key_chkbox_user_role was saved
 * true, onCreate opens the dashboard and finishes at once. Otherwise it highlights the saved
 * role's row in blue, for role 0 or role 1. onclick stores the tapped role with the checkbox state
 * and opens the dashboard. It finishes this screen only when the box is ticked, so otherwise back
 * returns here.
 */
package com.branero.caros.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.branero.caros.R;
import com.branero.caros.helper.Utility;

public class UserTypesActivity extends Activity {

	SharedPreferences sp;

	private CheckBox chkbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setTitle("");
		getActionBar().hide();
		chkbox = (CheckBox) findViewById(R.id.chkbox_user_role);

		sp = getSharedPreferences("Settings", Activity.MODE_PRIVATE);

		boolean isCheckedBoolean = sp.getBoolean(
				getString(R.string.key_chkbox_user_role), false);
		if (isCheckedBoolean) {
			Utility.startWebActivity(getString(R.string.dashboard),
					UserTypesActivity.this);
			finish();
		}

		int userRole = Utility.getUserRole(this);

		if (userRole == 0) {
			findViewById(R.id.rl_users).setBackgroundColor(getResources()
					.getColor(R.color.blue));
		} else if (userRole == 1) {
			findViewById(R.id.rl_supporters).setBackgroundColor(getResources()
					.getColor(R.color.blue));
		}

	}

	public void onclick(View view) {

		boolean isChecked = chkbox.isChecked();

		Utility.setUserRole(this, view, isChecked);
		Utility.startWebActivity(getString(R.string.dashboard), this);

		if (isChecked) {
			finish();
		}

	}

}
