/*
 * Tests the parts that need no server: Prepare copying the manifest's key and secret into
 * SharedPref, the SDK's login screen, and every screen's share button sending the share content
 * through a chooser. Screens are started through EvviNorManagerAgent on a bare host activity. Each
 * is rebuilt from the intent that the start leaves on the host's shadow, so the extras each screen
 * passes on are checked as they travel.
 */
package com.evvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.evvinor.sdk.activity.EvviNorCodeActivity;
import com.evvinor.sdk.activity.EvviNorLoginActivity;
import com.evvinor.sdk.activity.EvviNorManagerAgent;
import com.evvinor.sdk.activity.EvviNorQrCodeActivity;
import com.evvinor.sdk.activity.QrCodeActivity;
import com.evvinor.sdk.util.SharedPref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Prepare, the SDK's login screen and the share buttons: what needs no server. */
public class SdkScreensTest extends JobTestBase {

	@Test
	public void prepareStoresTheManifestKeyAndSecret() {
		Activity host = host();
		new EvviNorManagerAgent(host).Prepare();
		// Prepare copies these two values from the manifest into SharedPref.
		assertEquals(10000, SharedPref.getAppKey(host));
		assertEquals("sample-app-secret", SharedPref.getAppSecret(host));
	}

	private static EvviNorLoginActivity loginScreen(String shareContent) {
		Activity host = host();
		EvviNorManagerAgent agent = new EvviNorManagerAgent(host);
		// The share content set on the agent travels as the ShareContent extra to the login screen
		// and onward.
		agent.setShareContent(shareContent);
		agent.StartLoginActivity();
		Intent started = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(EvviNorLoginActivity.class, started).setup().get();
	}

	@Test
	public void aTypedNameOpensThePromotionScreen() {
		EvviNorLoginActivity login = loginScreen("来试试");
		((EditText) view(login, "bangqu_etEmail")).setText(" alice ");
		((Button) view(login, "bangqu_btnEnter")).performClick();

		// Surrounding spaces are trimmed before the name goes on as UserName, and the login screen
		// closes itself.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(EvviNorCodeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", next.getStringExtra("UserName"));
		assertEquals("来试试", next.getStringExtra("ShareContent"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void anEmptyNameToastsAndTheLeftButtonCloses() {
		EvviNorLoginActivity login = loginScreen("来试试");
		((Button) view(login, "bangqu_btnEnter")).performClick();
		// An empty name stops at a toast and the screen stays open; the left button is what closes
		// it.
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		((Button) view(login, "bangqu_btnLeft")).performClick();
		assertTrue(login.isFinishing());
	}

	private static String sharedText(Activity screen, String button) {
		((Button) view(screen, button)).performClick();
		// Share buttons open a chooser wrapping an ACTION_SEND intent, and the shared text is read
		// from that wrapped intent.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static Intent loginIntent(Activity screen) {
		((Button) view(screen, "bangqu_btnCheckLogin")).performClick();
		// Returns the intent that the login button started.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void theShareButtonsSendTheShareContent() {
		Activity host = host();
		EvviNorManagerAgent agent = new EvviNorManagerAgent(host);
		agent.setShareContent("来试试");
		// not logged in: the login button hands the share content on to the screen that the login opens
		Intent olderLoggedOut = new Intent().putExtra("ShareContent", "来试试");
		// Logged out, the older screen's login button hands ShareContent on.
		assertEquals("来试试", loginIntent(Robolectric.buildActivity(EvviNorQrCodeActivity.class, olderLoggedOut).setup().get()).getStringExtra("ShareContent"));
		agent.StartQrcodeActivity();
		// The newer screen, started without a user, passes the agent's share content to login, and
		// login passes it on to the promotion screen it opens.
		Intent toLogin = loginIntent(Robolectric.buildActivity(EvviNorCodeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get());
		EvviNorLoginActivity login = Robolectric.buildActivity(EvviNorLoginActivity.class, toLogin).setup().get();
		((EditText) view(login, "bangqu_etEmail")).setText("alice");
		((Button) view(login, "bangqu_btnEnter")).performClick();
		Intent loggedIn = shadowOf(login).getNextStartedActivity();
		assertEquals("来试试", sharedText(Robolectric.buildActivity(EvviNorCodeActivity.class, loggedIn).setup().get(), "bangqu_btnSysExpand"));

		// Started with a user, the newer screen shares the same text directly.
		agent.StartQrcodeActivity("alice");
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals("来试试", sharedText(Robolectric.buildActivity(EvviNorCodeActivity.class, started).setup().get(), "bangqu_btnSysExpand"));

		Intent older = new Intent().putExtra("Email", "alice").putExtra("ShareContent", "来试试");
		assertEquals("来试试", sharedText(Robolectric.buildActivity(EvviNorQrCodeActivity.class, older).setup().get(), "bangqu_btnSysExpand"));

		// The app's own QR screen, given no share content, shares a text of its own that begins
		// with 无聊图.
		assertTrue(sharedText(Robolectric.buildActivity(QrCodeActivity.class).setup().get(), "btnSysExpand").startsWith("无聊图"));
	}
}
