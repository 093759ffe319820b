/*
 * Loads the page named by the intent's "url" extra into a WebView and shows an indeterminate
 * loading dialog while progress is below 100. The chrome client keeps one dialog at a time: it
 * builds a new one whenever progress below 100 arrives and none is showing, and dismisses it at
 * 100.
 */
package com.branero.caros.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.branero.caros.R;

public class CookiePolicyActivity extends MenuActivity {

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cookie_policy);
		webView = (WebView)findViewById(R.id.webView);
		
		webView.loadUrl(getIntent().getStringExtra("url"));
		webView.setWebChromeClient(new WebChromeClient() {
			
			// Starts out not showing, so the first progress below 100 replaces it with a
			// configured dialog.
			ProgressDialog dialog = new ProgressDialog(CookiePolicyActivity.this);
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Example: progress 10 then 50 keeps one dialog, since it is already showing; 100
				// dismisses it; a later 30 on the next page builds a fresh one.
				if (newProgress == 100) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}else{
					if (dialog == null || !dialog.isShowing()) {
						dialog = new ProgressDialog(CookiePolicyActivity.this);
						dialog.setTitle("Loading...");
						dialog.setMessage("Loading...");
						dialog.setIndeterminate(true);
						dialog.setCancelable(true);
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface di, int i) {
						    	// Stops the page load as well as closing the dialog, as Back does.
						    	webView.stopLoading();
						        di.dismiss();
						    }  
						});

						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						   @Override
						   public void onCancel(DialogInterface arg0) {
							   // Back stops the load too, so no later progress brings the dialog
							   // back.
							   webView.stopLoading();
						   }
						});
						// Not shown while the activity is finishing, because showing a dialog on a
						// closing window can fail.
						if(!isFinishing())
				            dialog.show();
					}
				}
			}
		});
	}
}
