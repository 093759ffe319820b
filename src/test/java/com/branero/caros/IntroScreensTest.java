/*
 * Drives the intro screens under Robolectric and checks where each tap leads: the carousel, the
 * welcome screen, the role choice and the pairing guide. Each test builds an activity with
 * setup(), clicks views by id, and reads the intent the shadow recorded with
 * getNextStartedActivity. This shows the started screen's class and extras without running that
 * screen. Login state and preferences come from the inherited logIn and settings helpers. A stored
 * flag changes what the next build of the same activity does, such as skipping itself and
 * finishing at once.
 */
package com.branero.caros;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branero.caros.activity.CarouselActivity;
import com.branero.caros.activity.HowToPairDeviceActivity;
import com.branero.caros.activity.SplashActivity;
import com.branero.caros.activity.UserTypesActivity;
import com.branero.caros.activity.WebActivity;
import com.branero.caros.helper.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Carousel, welcome, role choice and the pairing guide. */
public class IntroScreensTest extends AppTest {

	@Test
	public void carouselOffersProfileSignInAndDevicesWhileLoggedOut() {
		CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(carousel);
		// Logged out, the pager holds a single page. The count is read through the adapter,
		// because the ViewPager itself has no item count.
		assertEquals(1, ((ViewPager) carousel.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, carousel.findViewById(R.id.tv_create_profile).getVisibility());

		TextView signIn = (TextView) carousel.findViewById(R.id.tv_signin);
		assertEquals("Sign in", signIn.getText().toString());
		signIn.performClick();
		// getNextStartedActivity removes each recorded intent as it returns it, so every click
		// below needs its own read or the check would see an older intent.
		Intent web = shadow.getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The URL extra is a route for the web screen, not a full address. The sign-up link below
		// differs only in its route.
		assertEquals("Site/Login&company_name=caros&mobile=android", web.getStringExtra("EXTRA_PARAM_URL"));

		carousel.findViewById(R.id.tv_create_profile).performClick();
		web = shadow.getNextStartedActivity();
		assertEquals("Member/Signup&company_name=caros&mobile=android", web.getStringExtra("EXTRA_PARAM_URL"));
		// The sign-up intent carries the comingFromCarouselActvity flag as a boolean extra. The
		// default false makes the check fail if the extra is absent.
		assertTrue(web.getBooleanExtra("comingFromCarouselActvity", false));

		carousel.findViewById(R.id.tv_devices).performClick();
		// The devices link is opened by data URI rather than by component, so the check reads
		// getDataString instead of a class name.
		assertEquals("http://devices.example/", shadow.getNextStartedActivity().getDataString());
	}

	@Test
	public void carouselLeadsHomeToThePairingGuideOnceLoggedIn() {
		// logIn runs before the activity is built, because the carousel picks its labels and
		// visibility during setup.
		logIn("7", "2026-01-01");
		CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class).setup().get();
		// The create-profile view is INVISIBLE, not GONE, so it keeps its space in the layout
		// while hidden.
		assertEquals(View.INVISIBLE, carousel.findViewById(R.id.tv_create_profile).getVisibility());
		TextView home = (TextView) carousel.findViewById(R.id.tv_signin);
		assertEquals("Home", home.getText().toString());
		home.performClick();
		assertEquals(HowToPairDeviceActivity.class.getName(),
				shadowOf(carousel).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void welcomeContinuesToTheRoleChoiceAndRemembersToSkipItself() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// With no remember flags stored, the welcome stays open and Continue leads to the role
		// choice.
		splash.findViewById(R.id.btn_continue).performClick();
		assertEquals(UserTypesActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// Clicking the checkbox toggles it on and writes KEY_REMEMBER_ME at once, with no save
		// step.
		splash.findViewById(R.id.chkbox_remember).performClick();
		assertTrue(settings().getBoolean(Utility.KEY_REMEMBER_ME, false));

		// With the role remembered too and nobody logged in, the welcome goes straight to the web app.
		settings().edit().putBoolean(app.getString(R.string.key_chkbox_user_role), true).commit();
		// A second, separate build reads both flags during setup and starts the web screen by
		// itself. No click is needed before the intent check.
		SplashActivity skipped = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent web = shadowOf(skipped).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("User/Dashboard", web.getStringExtra("EXTRA_PARAM_URL"));
		// isFinishing shows the welcome closes itself after handing over to the web screen.
		assertTrue(skipped.isFinishing());
	}

	@Test
	public void roleChoiceStoresTheRoleAndOpensTheDashboard() {
		UserTypesActivity roles = Robolectric.buildActivity(UserTypesActivity.class).setup().get();
		((CheckBox) roles.findViewById(R.id.chkbox_user_role)).setChecked(true);
		// The checkbox is set before the tile is tapped, because the tap is what stores both the
		// role and the checked state.
		roles.findViewById(R.id.rl_supporters).performClick();

		// The supporters tile stores role 1. SettingsTest reads the same 1 after choosing the
		// supporter radio button.
		assertEquals(1, Utility.getUserRole(app));
		assertTrue(Utility.isChecked(app));
		Intent web = shadowOf(roles).getNextStartedActivity();
		assertEquals("User/Dashboard", web.getStringExtra("EXTRA_PARAM_URL"));
		assertTrue(roles.isFinishing());
	}

	@Test
	public void pairingGuidePlaysVideosAndCanBeSkipped() {
		HowToPairDeviceActivity guide = Robolectric.buildActivity(HowToPairDeviceActivity.class).setup().get();
		guide.findViewById(R.id.ws).performClick();
		Intent video = shadowOf(guide).getNextStartedActivity();
		// The tapped tile's video link arrives in the EXTRA_PARAM_URL extra, the same key the web
		// screen reads in the other tests.
		assertEquals("http://vimeo.example/video/1002", video.getStringExtra("EXTRA_PARAM_URL"));

		// Proceed hands over to the welcome screen.
		guide.findViewById(R.id.btn_proceed).performClick();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		// Checking the box stores KEY_SHOW_HELP_VIDEOS as true. As the next build shows, true is
		// the state that makes the guide skip itself.
		guide.findViewById(R.id.chkbox_videos).performClick();
		assertTrue(settings().getBoolean(Utility.KEY_SHOW_HELP_VIDEOS, false));
		HowToPairDeviceActivity skipped = Robolectric.buildActivity(HowToPairDeviceActivity.class).setup().get();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
		// The skipping build starts the welcome and finishes during setup, without any click.
		assertTrue(skipped.isFinishing());
	}
}
