/*
 * Drives the web screen, its policy page and the options menu under Robolectric, with helpers
 * inherited from AppTest (app, logIn, settings, addReading, count, idle). Each test builds an
 * activity through its full lifecycle and acts on it with clicks, key events or client callbacks.
 * It then reads the outcome from shadows: the loaded address, view visibility, or the intent the
 * screen started next. Most navigation starts a new screen instead of changing the current one, so
 * many assertions read extras from started intents. The readings test writes the database and
 * preferences before the screen starts, because the clean-up it checks shows up only after that
 * start and an idle.
 */
package com.branero.caros;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.branero.caros.activity.CookiePolicyActivity;
import com.branero.caros.activity.ReadingsActivity;
import com.branero.caros.activity.SettingsActivity;
import com.branero.caros.activity.WebActivity;
import com.branero.caros.helper.Utility;
import com.branero.caros.helper.WebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web app screen, its policy page and the options menu. */
public class WebScreensTest extends AppTest {

	/**
	 * Puts the route or address in EXTRA_PARAM_URL, the same extra the screen's own links fill in.
	 * setup runs create, start and resume, so the first page has already been requested when the
	 * activity is returned.
	 */
	private WebActivity startWeb(String url) {
		Intent intent = new Intent(app, WebActivity.class).putExtra("EXTRA_PARAM_URL", url);
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	private static ShadowWebView webOf(android.app.Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView));
	}

	@Test
	public void webScreenLoadsThePageWithTheBridgeAndItsFooter() {
		logIn("7", "2026-01-01");
		WebActivity web = startWeb("Schedule/Index");
		ShadowWebView webView = webOf(web);
		// A bare route is sent to the server's index.php as the r parameter, while a full address
		// keeps its own host, as the video test shows.
		assertEquals("https://localhost:8443/index.php?r=Schedule/Index", webView.getLastLoadedUrl());
		assertTrue(webView.getJavascriptInterface("Android") instanceof WebAppInterface);
		assertEquals(View.VISIBLE, web.findViewById(R.id.footer_menu).getVisibility());
		// On an app page the footer menu shows and the exit button is gone, and the video test
		// checks the reverse.
		assertEquals(View.GONE, web.findViewById(R.id.btn_exit).getVisibility());

		web.findViewById(R.id.imgv_messages).performClick();
		// The messages icon does not load in place: it starts a new web screen whose intent
		// carries the route Message/Index.
		assertEquals("Message/Index", shadowOf(web).getNextStartedActivity().getStringExtra("EXTRA_PARAM_URL"));

		web.findViewById(R.id.tv_terms).performClick();
		// The terms link opens the policy screen, which takes a full address in a "url" extra
		// rather than a route.
		Intent policy = shadowOf(web).getNextStartedActivity();
		assertEquals(CookiePolicyActivity.class.getName(), policy.getComponent().getClassName());
		assertEquals("https://localhost:8443/connect/terms-of-use/", policy.getStringExtra("url"));

		// Back walks the web history before it leaves the screen.
		webView.setCanGoBack(true);
		webView.pushEntryToHistory("https://localhost:8443/index.php?r=Schedule/Index");
		// Returning true means the screen consumed the key instead of finishing, and the shadow
		// counts exactly one goBack call.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, webView.getGoBackInvocations());

		// Up on a web screen starts a Dashboard web screen, and the menu test checks that the
		// Dashboard itself finishes on Up.
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertEquals("User/Dashboard", shadowOf(web).getNextStartedActivity().getStringExtra("EXTRA_PARAM_URL"));
	}

	@Test
	public void webScreenOffersReloadAfterAnError() {
		logIn("7", "2026-01-01");
		WebActivity web = startWeb("User/Overview");
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// Calls the client's error callback directly with a code, a description and the failing
		// address, and the screen answers by swapping its WebView for the reload view.
		webOf(web).getWebViewClient().onReceivedError(webView, -2, "offline", "https://localhost:8443/");
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.VISIBLE, web.findViewById(R.id.reload_view).getVisibility());

		// Reload shows the WebView again and starts a fresh screen for the same route,
		// User/Overview, instead of reloading in place.
		web.findViewById(R.id.btn_reload).performClick();
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals("User/Overview", shadowOf(web).getNextStartedActivity().getStringExtra("EXTRA_PARAM_URL"));
	}

	@Test
	public void videoPlaysWithAnExitInsteadOfTheFooter() {
		logIn("7", "2026-01-01");
		WebActivity web = startWeb("http://vimeo.example/video/1001");
		// The screen appends a player_id parameter, and only the prefix is compared, so any later
		// parameters do not matter.
		assertTrue(webOf(web).getLastLoadedUrl().startsWith("http://vimeo.example/video/1001?player_id=player"));
		assertEquals(View.VISIBLE, web.findViewById(R.id.btn_exit).getVisibility());
		assertEquals(View.GONE, web.findViewById(R.id.footer_menu).getVisibility());
		web.findViewById(R.id.btn_exit).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void loggedOutWebScreenHidesItsBarAndSignInLinks() {
		// There is no logIn here, so the screen runs logged out.
		WebActivity web = startWeb("Site/Login");
		assertFalse(web.getActionBar().isShowing());
		// INVISIBLE, not GONE: the hidden sign-in link keeps its space in the layout.
		assertEquals(View.INVISIBLE, web.findViewById(R.id.tv_signin).getVisibility());
		assertEquals("https://localhost:8443/index.php?r=Site/Login", webOf(web).getLastLoadedUrl());
	}

	@Test
	public void webScreenDeletesOldUploadedReadingsWhenAutoDeleteIsOn() {
		logIn("7", "2026-01-01");
		// Turns auto delete on with a 10-day limit, stored as a string the way the settings screen
		// keeps it.
		settings().edit().putBoolean(app.getString(R.string.pref_key_auto_delete), true)
				.putString(app.getString(R.string.pref_key_day_auto_delete), "10").commit();
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DATE, -20);
		String oldDate = Utility.formatDateInISO8601Format(old.getTime());
		long oldUploaded = addReading("WeightScale", oldDate, false, 70.0);
		addReading("Sphygmometer", oldDate, false, 120.0, 80.0, 60.0);
		long recentUploaded = addReading("Sphygmometer", Utility.formatDateInISO8601Format(new Date()), false, 121.0, 81.0, 61.0);
		// Only the ids passed to updateReadings count as uploaded here: the old weight and the
		// recent pressure. The old pressure reading is left out, so age alone must not get it
		// deleted.
		com.branero.caros.dao.DeviceReadingDAO.updateReadings(app, "" + oldUploaded);
		com.branero.caros.dao.DeviceReadingDAO.updateReadings(app, "" + recentUploaded);

		startWeb("User/Dashboard");
		idle();
		// Worked through: of three rows only the old weight is both older than 10 days and
		// uploaded, which leaves 2 rows and a toast reporting 1.
		assertEquals(2, count("SELECT COUNT(*) FROM tbl_readings"));
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_readings WHERE _id = ?", "" + oldUploaded));
		assertEquals("1 old entries have been deleted", ShadowToast.getTextOfLatestToast());

		// More days than an int holds, as the settings screen takes them: no reading is that old.
		settings().edit().putString(app.getString(R.string.pref_key_day_auto_delete), "99999999999").commit();
		// 99999999999 is beyond Integer.MAX_VALUE (2147483647). With it, a fresh start deletes
		// neither the old unuploaded row nor the recent one.
		startWeb("User/Dashboard");
		idle();
		assertEquals(2, count("SELECT COUNT(*) FROM tbl_readings"));
	}

	@Test
	public void policyPageLoadsItsAddressWithAProgressDialog() {
		Intent intent = new Intent(app, CookiePolicyActivity.class).putExtra("url", "https://localhost:8443/connect/cookie-policy/");
		CookiePolicyActivity policy = Robolectric.buildActivity(CookiePolicyActivity.class, intent).setup().get();
		WebView webView = (WebView) policy.findViewById(R.id.webView);
		assertEquals("https://localhost:8443/connect/cookie-policy/", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void menuFollowsLoginAndRoleAndLeadsToItsScreens() {
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Menu menu = new RoboMenu(screen);
		// The menu is created and prepared by hand on a RoboMenu so each item's visibility can be
		// read. onPrepareOptionsMenu is called again after every login or role change.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_devices).isVisible());
		assertFalse(menu.findItem(R.id.action_settings).isVisible());

		logIn("7", "2026-01-01");
		settings().edit().putInt(app.getString(R.string.key_user_role_value), 0).commit();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_devices).isVisible());
		assertTrue(menu.findItem(R.id.action_readings).isVisible());

		settings().edit().putInt(app.getString(R.string.key_user_role_value), 1).commit();
		screen.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_readings).isVisible());
		assertTrue(menu.findItem(R.id.action_settings).isVisible());

		// clickMenuItem hands the item id to the activity without consulting this menu, so the
		// readings screen still starts although role 1 hid the item.
		shadowOf(screen).clickMenuItem(R.id.action_readings);
		assertEquals(ReadingsActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Up: Settings opens the Dashboard; the policy page and the Dashboard go back.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals("User/Dashboard", shadowOf(screen).getNextStartedActivity().getStringExtra("EXTRA_PARAM_URL"));
		// Up from Settings starts a Dashboard screen and leaves Settings open.
		assertFalse(screen.isFinishing());
		WebActivity dashboard = startWeb("User/Dashboard");
		dashboard.findViewById(R.id.tv_privacy).performClick();
		Intent privacy = shadowOf(dashboard).getNextStartedActivity();
		// The privacy link's own intent builds the policy screen, so the extra it carries must be
		// the one that screen reads.
		CookiePolicyActivity policy = Robolectric.buildActivity(CookiePolicyActivity.class, privacy).setup().get();
		shadowOf(policy).clickMenuItem(android.R.id.home);
		assertTrue(policy.isFinishing());
		assertFalse(dashboard.isFinishing());
		shadowOf(dashboard).clickMenuItem(android.R.id.home);
		assertTrue(dashboard.isFinishing());
	}
}
