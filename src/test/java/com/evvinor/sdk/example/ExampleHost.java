/*
 * Runs an example host Activity under Robolectric that drives the SDK through EvviNorManagerAgent,
 * then does by hand what Android would do with the Intents the host sent. It builds and starts the
 * requested EvviNorService, runs its looper until idle, and prints the "activate" log and the
 * stored activation flag. Finally it builds the login Activity that the host launched and prints
 * the visible text of its views.
 */
package com.evvinor.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvinor.sdk.activity.EvviNorLoginActivity;
import com.evvinor.sdk.activity.EvviNorManagerAgent;
import com.evvinor.sdk.service.EvviNorService;
import com.evvinor.sdk.util.SharedPref;
import com.evvinor.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: an example host app that embeds the SDK, run under Robolectric by the README's start
 * command. Its name keeps the test run from picking it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/** What a host app does in its own Activity. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			EvviNorManagerAgent agent = new EvviNorManagerAgent(this);
			agent.Prepare();
			agent.setShareContent("这个应用不错，快来下载吧！");
			agent.StartActivateService();
			agent.StartLoginActivity();
		}
	}

	@Test
	public void run() throws Exception {
		// ApiServer is started first so that its system properties are set before setup() runs the
		// host's onCreate, which calls into the SDK.
		System.out.println("stand-ins of stubs/ at " + ApiServer.start().getAddress());
		Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();

		// Robolectric records started services instead of running them, so the Intent the host
		// sent is taken here and the service is built and started with it.
		Intent serviceIntent = shadowOf(host).getNextStartedService();
		EvviNorService service = Robolectric.buildService(EvviNorService.class, serviceIntent).create().startCommand(0, 1).get();
		// The service's work is queued on its own looper, which is read from a private field.
		// Idling that looper runs the queued work before the log is read. If no "activate" log was
		// written, get(0) throws.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		System.out.println("EvviNorService (activation): " + ShadowLog.getLogsForTag("activate").get(0).msg
				+ ", activated: " + !SharedPref.getIsActivated(host));

		Intent loginIntent = shadowOf(host).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(EvviNorLoginActivity.class, loginIntent).setup().get();
		System.out.println("the host opened " + login.getClass().getSimpleName() + ":");
		print(login.findViewById(android.R.id.content));
	}

	/**
	 * Walks the view tree depth-first and prints each visible TextView, showing an EditText by its
	 * hint. Visibility is checked only on TextViews, so the children of a hidden ViewGroup are
	 * still walked. Every visible TextView reached needs a resource id for getResourceEntryName.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId()) + ": "
					+ (view instanceof EditText ? "[" + text.getHint() + "]" : text.getText()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
