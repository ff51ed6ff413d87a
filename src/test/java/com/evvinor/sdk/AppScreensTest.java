/*
 * Drives the app's own login, QR and record screens under Robolectric against the test server,
 * creating users and clicks through the same BusinessHelper calls the screens use. Each test sets
 * up server-side data first, then builds a screen and waits with until for its background work.
 * Only then does it check views, stored SharedPref values and the next started activity.
 */
package com.evvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinor.sdk.activity.EvviNorManagerAgent;
import com.evvinor.sdk.activity.LoginActivity;
import com.evvinor.sdk.activity.QrCodeActivity;
import com.evvinor.sdk.activity.RecordActivity;
import com.evvinor.sdk.helper.BusinessHelper;
import com.evvinor.sdk.internet.PostParameter;
import com.evvinor.sdk.util.SharedPref;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app's own login, QR and record screens against the stand-ins. */
public class AppScreensTest extends JobTestBase {

	/**
	 * Sends one named parameter to a field/action pair and returns the parsed reply, so tests can
	 * create or look up users directly.
	 */
	private static JSONObject call(String field, String action, String name, String value) throws Exception {
		return new BusinessHelper().generate(field, action, Arrays.asList(new PostParameter(name, value)));
	}

	private static LoginActivity logIn(String name) {
		// Types the name and presses enter; the lookup runs in the background, so callers wait
		// before checking its outcome.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etUserName)).setText(name);
		((Button) login.findViewById(R.id.btnEnter)).performClick();
		return login;
	}

	@Test
	public void aKnownNameLogsInAndOpensTheQrScreen() throws Exception {
		// Creating gina first is what makes the login succeed, and the id in this reply must be
		// the one the login stores.
		String id = call("user", "generate", "username", "gina").getJSONObject("user").getString("id");
		LoginActivity login = logIn("gina");
		until(() -> shadowOf(login).peekNextStartedActivity() != null);

		// A known user lands on the QR screen, which shows the record button and hides the login
		// button.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(QrCodeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, SharedPref.getId(login));
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, qr.findViewById(R.id.btnCheckRecord).getVisibility());
		assertEquals(View.GONE, qr.findViewById(R.id.btnCheckLogin).getVisibility());
	}

	@Test
	public void anUnknownOrEmptyNameToasts() throws Exception {
		// nobody is never created, so the lookup fails and no activity starts.
		LoginActivity login = logIn("nobody");
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// The blank check is asserted with no wait, so it must take place before any request is
		// sent.
		logIn("  ");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theQrScreenRegistersTheUserAndShowsTheLinkWithTheAppCode() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new EvviNorManagerAgent(context).Prepare();
		SharedPref.setuserName(context, "hank");
		ActivityController<QrCodeActivity> controller = Robolectric.buildActivity(QrCodeActivity.class).setup();
		// The screen registers hank in the background; polling user/view until status 1 waits for
		// that before his id is read.
		until(() -> {
			try {
				return call("user", "view", "user.username", "hank").getInt("status") == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		String id = call("user", "view", "user.username", "hank").getJSONObject("user").getString("id");
		SharedPref.setId(context, id);

		// back on the screen, its QR code carries the app code that app/app gave
		controller.pause().resume();
		ImageView photo = controller.get().findViewById(R.id.QRcodePhoto);
		until(() -> photo.getDrawable() != null);
		assertEquals("http://qr.liantu.com/api.php?bg=ffffff&fg=000000&gc=0000000&el=l&w=200&m=10&text=http://app.sample.example/"
				+ id + "-10000&logo=http://images.promo-sdk.example/logo.png", photo.getTag());

		// With an id stored, the record button opens RecordActivity.
		controller.get().findViewById(R.id.btnCheckRecord).performClick();
		assertEquals(RecordActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theQrScreenLogsInWhenNotLoggedIn() {
		// With nothing stored the login button shows, and it opens LoginActivity.
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
		qr.findViewById(R.id.btnCheckLogin).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theRecordScreenListsTheNewestClickFirst() throws Exception {
		String id = call("user", "generate", "username", "ivy").getJSONObject("user").getString("id");
		String link = "http://app.sample.example/" + id + "-10000";
		// One click with the Old model, nine with Mid, then one with New: eleven in all, one more
		// than the ten rows of the first page.
		openLink(link, "Old Build/1");
		for (int i = 0; i < 9; i++) {
			openLink(link, "Mid Build/1");
		}
		openLink(link, "New Build/2");
		Context context = RuntimeEnvironment.getApplication();
		new EvviNorManagerAgent(context).Prepare();
		SharedPref.setuserName(context, "ivy");

		// The list has a footer, so its adapter is a HeaderViewListAdapter, and the wrapped
		// adapter counts rows without the footer.
		RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.lvRecord);
		TextView clicks = screen.findViewById(R.id.tvClickCount);
		until(() -> list.getAdapter() instanceof HeaderViewListAdapter && clicks.getText().length() > 0);

		assertEquals("11次", clicks.getText().toString());
		assertEquals(10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// Rows come newest first, and the name column keeps the model text up to Build/, so "New
		// Build/2" shows as "New ".
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("New ", ((TextView) newest.findViewById(R.id.mobileName)).getText().toString());
		assertEquals("未激活", ((TextView) newest.findViewById(R.id.useTime)).getText().toString());

		// the footer adds the next page, with the oldest click, below the first
		scrollToFooter(screen, list);
		// The second page holds the one remaining click, the Old one, at position 10.
		until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 11);
		View oldest = list.getAdapter().getView(10, null, list);
		assertEquals("Old ", ((TextView) oldest.findViewById(R.id.mobileName)).getText().toString());
		assertTrue(((TextView) oldest.findViewById(R.id.clickTime)).getText().length() > 0);
	}
}
