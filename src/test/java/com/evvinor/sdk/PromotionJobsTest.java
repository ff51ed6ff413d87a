/*
 * Checks the SDK's promotion screens, EvviNorCodeActivity and the older EvviNorQrCodeActivity,
 * against the test server. It covers what the QR code's link holds once a user is known, how a
 * failure status is shown, and how the older screen registers a name or reports no network.
 * Expected QR image URLs are the fixed service prefix followed by the link and a logo address.
 */
package com.evvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.evvinor.sdk.activity.EvviNorCodeActivity;
import com.evvinor.sdk.activity.EvviNorManagerAgent;
import com.evvinor.sdk.activity.EvviNorQrCodeActivity;
import com.evvinor.sdk.util.SharedPref;

import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The SDK's promotion screens against the stand-ins. */
public class PromotionJobsTest extends JobTestBase {

	/**
	 * Prefix of every QR image URL; the screens put the link after text= and the logo after
	 * &logo=.
	 */
	private static final String QR_SERVICE = "http://qr.liantu.com/api.php?bg=ffffff&fg=000000&gc=0000000&el=l&w=200&m=10&text=";

	@Test
	public void aLoggedInUserSeesTheQrCodeOfTheirLink() throws Exception {
		// the first visit registers bob; the next one also finds his channel code
		promotionScreen(host(), "bob");
		// Only the second visit is checked, once bob exists on the server.
		EvviNorCodeActivity again = promotionScreen(host(), "bob");
		ImageView qrAgain = view(again, "bangqu_QRcodePhoto");

		String id = SharedPref.getId(again);
		// "0" is the id left when no user is known, as the failure test shows, so any other value
		// means the login took effect.
		assertFalse("0".equals(id));
		// The link ends with the id, -10000 and a code of word characters; the fixed part is
		// quoted so its dots and question mark match literally.
		assertTrue((String) qrAgain.getTag(), ((String) qrAgain.getTag()).matches(
				Pattern.quote(QR_SERVICE + "http://app.promo-sdk.example/" + id + "-10000-") + "\\w+&logo=http://images.promo-sdk.example/logo.png"));
		assertEquals(View.VISIBLE, ((View) view(again, "bangqu_btnCheckRecord")).getVisibility());
		assertEquals(View.GONE, ((View) view(again, "bangqu_btnCheckLogin")).getVisibility());
	}

	@Test
	public void aFailureStatusToastsTheServerMessage() throws Exception {
		// not logged in, and no app key prepared: app/app does not know the key 0
		Activity host = host();
		// Without Prepare or a user, app/app fails and the screen shows the server's msg as a
		// toast.
		new EvviNorManagerAgent(host).StartQrcodeActivity();
		EvviNorCodeActivity screen = Robolectric.buildActivity(EvviNorCodeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		until(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("应用不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("0", SharedPref.getId(screen));
		assertEquals(View.VISIBLE, ((View) view(screen, "bangqu_btnCheckLogin")).getVisibility());
	}

	@Test
	public void theOlderScreenRegistersTheNameOnceAndShowsItsQrCode() throws Exception {
		Intent intent = new Intent().putExtra("Email", "carol");
		EvviNorQrCodeActivity screen = Robolectric.buildActivity(EvviNorQrCodeActivity.class, intent).setup().get();
		ImageView qr = view(screen, "bangqu_QRcodePhoto");
		// getIsRegister stays true until registration is done, as the offline test shows, so both
		// the drawable and the flag are awaited.
		until(() -> qr.getDrawable() != null && !SharedPref.getIsRegister(screen));

		assertEquals("carol", SharedPref.getuserName(screen));
		// The older screen builds its link from the name carol rather than an id, and uses a
		// different logo path.
		assertEquals(QR_SERVICE + "http://app.promo-sdk.example/carol-10000&logo=http://images.promo-sdk.example/20130820/wuliaotu.png", qr.getTag());
	}

	@Test
	public void theOlderScreenOfflineToastsNoSignal() {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network there is no connected network, and the toast is shown during
		// setup with no wait.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(EvviNorQrCodeActivity.class, new Intent().putExtra("Email", "carol")).setup();

		assertEquals(context.getString(R.string.NoSignalException), ShadowToast.getTextOfLatestToast());
		// The flag stays true because nothing was registered.
		assertTrue(SharedPref.getIsRegister(context));
	}
}
