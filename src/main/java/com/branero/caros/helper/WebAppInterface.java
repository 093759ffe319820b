/*
 * Serves as a JavaScript bridge for the web view of a WebActivity, so every method casts the
 * stored context to that activity. Each exposed method first returns without effect unless the
 * activity reports the current page as a web-app page. The login callback stores the member's
 * fields in a private preferences file and commits them. It then fetches the profile picture once,
 * refreshes the options menu and may start a pending upload. It also opens the pairing guide on
 * the first login and asks for terms consent when the status is "0". Dialog and upload work is
 * posted to the UI thread with runOnUiThread.
 */
package com.branero.caros.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.branero.caros.R;
import com.branero.caros.activity.HowToPairDeviceActivity;
import com.branero.caros.activity.WebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebAppInterface {
    /**
     * Shared by every method and cast to WebActivity, so any other Context type makes the first
     * bridge call throw ClassCastException.
     */
    Context mContext;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Called by the web page after login; stores the member's data
     */
    @JavascriptInterface
    public void showToast(String usrID, String userID, String createdDate, String tc_status) {
        // Only the web app's own pages may use the bridge; the view shows third-party pages too.
        if (!((WebActivity) mContext).isWebAppPage()) {
            return;
        }

        // Every key read and written below lives in this one private file, whose name comes from a
        // string resource.
        SharedPreferences settings = mContext.getSharedPreferences(mContext.getResources().getString(R.string.pref_key_MyPrefsFile), Context.MODE_PRIVATE);

        // Stored values are read first so that each field below is written only when it differs,
        // with "" as the default when the key is absent.
        String temp = settings.getString("usrID", "");
        String tempUserId = settings.getString("usrMemID", "");
        String userName = settings.getString("userName", "");
        String accountCreatedDate = settings.getString("accountCreatedDate", "");
        String tcStatus = settings.getString("tcStatus", "");

        SharedPreferences.Editor editor = settings.edit();

        //saving memberId in shared preferences
        if (!temp.equals(usrID)) {
            editor.putString("usrID", usrID);
        }

        // The two ids go to different keys: usrID under "usrID" and userID under "usrMemID"; a
        // null argument differs from any stored string and is therefore put as null.
        if (!tempUserId.equals(userID)) {
            editor.putString("usrMemID", userID);
        }
        if (!userName.equals("")) {
            editor.putString("userName", "");
        }
        if (!accountCreatedDate.equals(createdDate)) {
            editor.putString("accountCreatedDate", createdDate);
        }
        if (!tcStatus.equals(tc_status)) {
            editor.putString("tcStatus", tc_status);
        }
        // Set on every accepted call, whether or not any field changed.
        editor.putBoolean("memLoggedIn", true);
        // The picture download and the upload below read the member from the preferences.
        editor.commit();
        // getFileStreamPath resolves in the same files directory that savePicture writes to, so
        // the download runs only while no saved picture exists; a failed download leaves no file
        // and is retried on the next login.
        File pictureFile = mContext.getFileStreamPath("user_profile_picture");
        if (!pictureFile.exists()) {
            AsyncDownloadPicture picture = new AsyncDownloadPicture();
            picture.execute();
        }


        ((WebActivity) mContext).invalidateOptionsMenu();

        // The static flag is cleared before the upload is posted, so another login callback that
        // arrives before the runnable runs does not queue a second upload.
        if (Utility.SHOULD_UPLOAD_DATA) {
            Utility.SHOULD_UPLOAD_DATA = false;
            // The bridge runs on a thread of the web view's; the upload's dialogs need the UI thread.
            ((WebActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utility.sendReadingToServer(mContext, true);
                }
            });
        }

        // The default of true means the pairing guide opens on the very first login; the flag is
        // committed as false before the activity starts, so it opens only once.
        if (settings.getBoolean("START_SPLASHSCREEN_ACTIVITY", true)) {
            editor.putBoolean("START_SPLASHSCREEN_ACTIVITY", false);
            editor.commit();
            Intent intent = new Intent(mContext, HowToPairDeviceActivity.class);
            mContext.startActivity(intent);
        } else {
            editor.commit();
        }

        // tc_status must be non-null because equals is called on it; only the exact string "0"
        // brings up the terms dialog.
        if (tc_status.equals("0")) {
            ((WebActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTermsConditionsAlertBox();
                }
            });
        }
    }

    @JavascriptInterface
    public void finishCurrentActivity() {
        // Closes the hosting activity, and with it the web view that called this method.
        if (!((WebActivity) mContext).isWebAppPage()) {
            return;
        }
        ((WebActivity) mContext).finish();
    }

    @JavascriptInterface
    public void showDialog(final String text) {
        // The dialog is built on the UI thread; only the text is passed, and every other argument
        // is null, false or 0f.
        if (!((WebActivity) mContext).isWebAppPage()) {
            return;
        }
        ((WebActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utility.showAlertDialogBox(null, text, false,
                        null, null, false, null,
                        null, false, null,
                        null, mContext,
                        0f);
            }
        });
    }

    @JavascriptInterface
    public void openMailClient() {
        if (!((WebActivity) mContext).isWebAppPage()) {
            return;
        }
        try {
            List<String> appsNames = new ArrayList<String>();
            final List<String> packageNames = new ArrayList<String>();
            // The mailto URI only serves to find the apps that handle ACTION_SENDTO; the chosen
            // app is later started through its launch intent, so no address is passed on.
            Uri uri = Uri.fromParts("mailto", "someone@example.com", null);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            final PackageManager packageManager = mContext.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

            // When no app matches, no dialog is shown and the call ends silently.
            if (list.isEmpty() == false) {
                // Labels and package names are appended in the same order, so the index that the
                // dialog reports picks the matching package.
                for (ResolveInfo rI : list) {
                    String packageN = rI.activityInfo.packageName;
                    CharSequence appName = rI.loadLabel(packageManager);
                    appsNames.add(appName.toString());
                    packageNames.add(packageN);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Select email client");

                builder.setItems(appsNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    // The item index from the list dialog is used directly to look up the package
                    // name.
                    public void onClick(DialogInterface dialog, int item) {
                        //get package name of chosen app
                        Intent intent = packageManager.getLaunchIntentForPackage(packageNames.get(item));
                        //start chosen app
                        mContext.startActivity(intent);
                    }
                });

                // The chooser is made and shown on the UI thread, not on the bridge's.
                ((WebActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 85 into the app's files directory and replaces any
     * earlier file of that name. Errors are printed and swallowed, and the finally block closes
     * the stream even when compress fails.
     */
    private void savePicture(Bitmap bmp, String fileName) {
        File profilePicture = new File(mContext.getFilesDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(profilePicture);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

    }

    /**
     * Shows a non-cancelable consent dialog built from an inflated layout, so it closes only
     * through one of its two buttons. "Read Later" only dismisses it.
     */
    private void showTermsConditionsAlertBox() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        // Get the layout inflater
        LayoutInflater inflator = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.cookie_policy_popup, null);
        alertDialog.setView(view);

        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("I Agree",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the first element of the returned array is checked; when it is
                        // false, "I Agree" just closes the dialog and no status update is sent.
                        boolean isNetworkAvailable[] = Utility.isInternetAvailable(mContext);
                        if (isNetworkAvailable[0]) {
                            Utility.updateTCStatusTask task = new Utility.updateTCStatusTask(mContext);
                            task.execute();
                        }
                    }
                });
        alertDialog.setNegativeButton("Read Later",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alertDialog.show();
    }

    /**
     * Downloads the profile picture off the UI thread. The result type is unused, because
     * doInBackground always returns null and the task defines no onPostExecute.
     */
    private class AsyncDownloadPicture extends AsyncTask<Void, Void, Drawable> {
        @Override
        protected Drawable doInBackground(Void... params) {
            String memberId = Utility.getMemberId(mContext);
            // For example, with a member id of "42" the URL is the resource base followed by
            // "member/42/Image_64x64.jpg".
            String pictureURL = mContext.getResources().getString(R.string.caros_web_resources_url) + "member/" + memberId + "/Image_64x64.jpg";
            InputStream is = null;
            try {
                is = new URL(pictureURL).openStream();
                Bitmap bPic = BitmapFactory.decodeStream(is);

                // decodeStream yields null when the bytes are not a decodable image; then nothing
                // is saved.
                if (bPic != null) {
                    savePicture(bPic, "user_profile_picture");
                }

            } catch (IOException ie) {
                ie.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            return null;
        }
    }
}
