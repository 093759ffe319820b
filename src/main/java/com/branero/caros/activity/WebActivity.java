/*
 * Hosts the web app in a WebView. onCreate picks a layout by login state, turns on JavaScript,
 * shows a progress dialog while pages load, records each page URL in pageUrl and exposes
 * WebAppInterface as "Android". Its last step is handleIntent, which loads EXTRA_PARAM_URL.
 * onStart sets orientation and footer from that same extra and, when auto delete is on, removes
 * old readings on a background task. onNewIntent replaces the stored intent before loading, so
 * onStart and handleIntent always read the same URL.
 */
package com.branero.caros.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.branero.caros.R;
import com.branero.caros.dao.DeviceReadingDAO;
import com.branero.caros.helper.Utility;
import com.branero.caros.helper.WebAppInterface;

import java.util.Calendar;
import java.util.Date;

public class WebActivity extends MenuActivity {

	private WebView webView;
	/**
	 * Holds the last route extra from a non-video intent; doClick reopens it after a load error.
	 */
	private String parameter = "";
	/**
	 * Filled in onCreate before any override, so pages whose URL contains "facebook" can be loaded
	 * with the WebView's own agent.
	 */
	private String defaultUserAgent = "";
	private String androidUserAgent = "Android Caros App v 1.0";
	private WebSettings webSettings;
	private LinearLayout reloadView;
	private LinearLayout footerMenu;
	private Button btnExit;
	public ProgressDialog scanProgressDialog;
	/**
	 * The page the web view shows, which is not always the web app's: the social login's pages
	 * load in the same view. The bridge answers the web app's own pages only.
	 */
	private volatile String pageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Only the logged-in layout has the footer and exit button. In the other layout btnExit
		// and footerMenu stay null, which is why later code checks btnExit first.
		if (Utility.isUserLoggedIn(getApplicationContext())) {
			setContentView(R.layout.activity_web);
			btnExit = (Button) findViewById(R.id.btn_exit);
			footerMenu = (LinearLayout) findViewById(R.id.footer_menu);
		} else {
			setContentView(R.layout.activity_web_2);
			findViewById(R.id.tv_signin).setVisibility(View.INVISIBLE);
			findViewById(R.id.tv_create_profile).setVisibility(View.INVISIBLE);
			getActionBar().hide();
		}
		setTitle("");
		webView = (WebView) findViewById(R.id.webView);
		reloadView = (LinearLayout) findViewById(R.id.reload_view);
		webSettings = webView.getSettings();
		defaultUserAgent = webSettings.getUserAgentString();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Below 100% a dialog is built and shown only if none is already showing, so one
				// dialog covers a whole load. At 100% it is dismissed.
				if (progress == 100) {
					if ((scanProgressDialog != null)
							&& (scanProgressDialog.isShowing())) {
						scanProgressDialog.dismiss();
					}
				} else {
					if ((scanProgressDialog == null)
							|| (!scanProgressDialog.isShowing())) {
						scanProgressDialog = new ProgressDialog(WebActivity.this);
						scanProgressDialog.setTitle("Loading...");
						scanProgressDialog.setMessage("Loading...");
						scanProgressDialog.setIndeterminate(true);
						scanProgressDialog.setCancelable(true);
						// The positive button is labelled Cancel; it stops the load as well as
						// closing the dialog.
						scanProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialogInterface, int i) {

										webView.stopLoading();
										scanProgressDialog.dismiss();
									}
								});
						scanProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

									public void onCancel(DialogInterface dialog) {

										// Back stops the load too, so no later progress brings the
										// dialog back.
										webView.stopLoading();
									}
								});
						// Showing a dialog on a finishing activity would attach it to a window
						// that is going away.
						if (!isFinishing()) {
							scanProgressDialog.show();
						}
					}
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Updated at every page start, including redirects and social-login pages, so
				// isWebAppPage reflects what is on screen now.
				pageUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// Flushes cookies after each page, so the web app's session survives the app being
				// closed.
				CookieSyncManager.getInstance().sync();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// doClick reverses this swap when the user asks to reload.
				view.setVisibility(View.GONE);
				reloadView.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					String url) {

				// A URL containing "facebook" is loaded with the default agent. Any other URL
				// returns false so the WebView loads it with the current agent. The app agent
				// comes back only when handleIntent next runs.
				if (url != null && url.contains("facebook")) {
					webSettings.setUserAgentString(defaultUserAgent);
					view.loadUrl(url);
					return true;
				} else {

					return false;
				}
			}
		});

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Exposed to page scripts as window.Android.
		webView.addJavascriptInterface(new WebAppInterface(this), "Android");
		// Created before handleIntent starts the first load, so onPageFinished's getInstance call
		// finds an instance.
		CookieSyncManager.createInstance(this);

		handleIntent(getIntent());

	}

	public void exit(View v) {
		finish();
	}

	public boolean isWebAppPage() {
		return getString(R.string.caros_web_host).equals(Uri.parse(pageUrl).getAuthority());
	}

	@Override
	protected void onStart() {

		super.onStart();

		String url = getIntent().getStringExtra("EXTRA_PARAM_URL");
		if (url.indexOf("vimeo") > 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// The footer and exit button only exist in the logged-in layout
			if (btnExit != null) {
				footerMenu.setVisibility(View.GONE);
				btnExit.setVisibility(View.VISIBLE);
			}
		} else {
			if (btnExit != null) {
				btnExit.setVisibility(View.GONE);
				footerMenu.setVisibility(View.VISIBLE);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		SharedPreferences sharedPreferences = getSharedPreferences(
				"Settings", MODE_PRIVATE);

		boolean isAutoDeleteEnabled = sharedPreferences.getBoolean(
				getString(R.string.pref_key_auto_delete), false);

		if (isAutoDeleteEnabled) {

			// Calculate time
			Calendar calendar = Calendar.getInstance();
			int daysToSubtract;
			try {
				// The saved days string becomes the cutoff. For example, "30" moves today back 30
				// days, that date is formatted in ISO 8601, and the task deletes readings older
				// than it. This runs on every start while auto delete is on.
				daysToSubtract = Integer.valueOf(sharedPreferences.getString(
						getString(R.string.pref_key_day_auto_delete),
						getString(R.string.default_days)));
			} catch (NumberFormatException e) {
				// Settings takes digits only, so these are more days than an int holds: no reading
				// is that old.
				return;
			}

			calendar.add(Calendar.DATE, -daysToSubtract);
			String olderDate = Utility.formatDateInISO8601Format(new Date(
					calendar.getTimeInMillis()));

			// Start task to delete data auto matically
			new AsyncAutoDeleteTask().execute(olderDate);
		}

	}

	@Override
	protected void onStop() {

		super.onStop();
		// The video-mode changes are undone when the screen stops, so the next visit starts from
		// the footer layout.
		if (btnExit != null) {
			btnExit.setVisibility(View.GONE);
			footerMenu.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// onStart reads the screen's intent for the orientation and the footer.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {

		String url = intent.getStringExtra("EXTRA_PARAM_URL");

		// Video URLs get the player query string, and pageUrl is set to the bare video URL, so the
		// bridge does not treat the video as a web app page.
		if (url.indexOf("vimeo") > 0) {

			pageUrl = url;
			webView.loadUrl(url
					+ "?player_id=player&autoplay=1&title=0&byline=0&portrait=0&api=1&maxheight=480&maxwidth=800");
		} else {

			// Any other extra is a route: "x" becomes "r=x", and an empty or null extra falls back
			// to "r=" plus the login resource.
			String defaultParam = "r=" + getString(R.string.login);

			if (!parameter.equals("")) {
				parameter = "";
			}
			parameter = url;

			if (url != null && !url.equals("")) {

				url = "r=" + url;
			} else {
				url = defaultParam;
			}

			// Restores the app's own agent for web app pages, undoing the default agent set for
			// social-login pages.
			webView.getSettings().setUserAgentString(androidUserAgent);
			// pageUrl is set before loading, so the bridge sees the new page even before
			// onPageStarted fires.
			pageUrl = Utility.getCompleteUrl(getApplicationContext(), url);
			webView.loadUrl(pageUrl);

		}

	}

	public void doClick(View view) {
		// Clears history and swaps the error view back for the web view before reopening the last
		// route through startWebActivity.
		webView.clearHistory();
		reloadView.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		Utility.startWebActivity(parameter, this);
	}

	public void showPolicies(View v) {
		// The page is chosen by the clicked view's resource name. A name containing "privacy"
		// opens privacy-policy/, "terms" opens terms-of-use/, and any other name opens
		// cookie-policy/. Each is appended to url_caros_connect and passed as the "url" extra.
		if (v.getResources().getResourceName(v.getId()).contains("privacy")) {

			Intent myIntent = new Intent(
					WebActivity.this,
					CookiePolicyActivity.class);
			myIntent.putExtra(
					"url",
					getResources()
							.getString(R.string.url_caros_connect)
							+ "privacy-policy/");
			startActivity(myIntent);
		} else if (v.getResources().getResourceName(v.getId()).contains("terms")) {
			Intent myIntent = new Intent(
					WebActivity.this,
					CookiePolicyActivity.class);
			myIntent.putExtra(
					"url",
					getResources()
							.getString(R.string.url_caros_connect)
							+ "terms-of-use/");
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(
					WebActivity.this,
					CookiePolicyActivity.class);
			myIntent.putExtra(
					"url",
					getResources()
							.getString(R.string.url_caros_connect)
							+ "cookie-policy/");
			startActivity(myIntent);
		}

	}

	public void goToDevicesPage(View v) {
		Utility.openBrowser(this, getString(R.string.kinetik_url));
	}

	/**
	 * The Class AsyncAutoDeleteTask deletes data from database automatically
	 * i.e. on every webview start.
	 */
	private class AsyncAutoDeleteTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// params[0] is the ISO 8601 cutoff date built in onStart, and the result is the count
			// the DAO returns.
			return DeviceReadingDAO.deleteReadingsAutmatically(
					WebActivity.this, params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The toast appears only when something was removed. For example, 3 shows "3 old
			// entries have been deleted".
			if (result > 0) {
				Utility.showToast(getApplicationContext(), result + " "
						+ "old entries have been deleted");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the web history while there is any. On a page whose URL contains "facebook",
		// history is cleared before goBack.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

			if (webView.getUrl().contains("facebook")) {
				webView.clearHistory();
			}
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			// On the dashboard, home is left to MenuActivity; on any other page it opens the
			// dashboard route.
			if (webView.getUrl().contains(getString(R.string.dashboard))) {
				return super.onOptionsItemSelected(item);
			}
			Utility.startWebActivity(getString(R.string.dashboard), this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (scanProgressDialog != null) {
			scanProgressDialog.dismiss();
		}
	}
}
