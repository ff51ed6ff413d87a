/*
 * Base for the Robolectric tests. It starts the test server once per class and offers helpers that
 * build the SDK's screens, find their views by resource name, imitate phones opening a link and
 * pump background work. until is the only wait: each helper that depends on a request loops
 * through it instead of sleeping a fixed time.
 */
package com.evvinor.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvinor.sdk.activity.EvviNorCodeActivity;
import com.evvinor.sdk.activity.EvviNorManagerAgent;
import com.evvinor.stubs.ApiServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-ins of stubs/ before the SDK's BusinessHelper is first loaded, so that every
 * test class reaches them, and waits for the SDK's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	@BeforeClass
	public static void startStandIns() throws Exception {
		ApiServer.start();
	}

	/** Lets a test's last AsyncTasks finish in that test, so that their toasts do not reach the next one. */
	@After
	public void finishBackgroundWork() throws InterruptedException {
		// One pass of until is enough, because the condition is true at once after queued tasks
		// and main-thread messages have run.
		until(() -> true);
	}

	/** A host app's Activity, the context that it hands to EvviNorManagerAgent. */
	protected static Activity host() {
		// A bare Activity built through setup, so it can start activities and services that the
		// tests then read back from its shadow.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The promotion screen of a logged-in user, once its QR code shows. */
	protected static EvviNorCodeActivity promotionScreen(Activity host, String user) throws Exception {
		EvviNorManagerAgent agent = new EvviNorManagerAgent(host);
		// Prepare stores the key and secret before the screen starts; without them app/app fails,
		// as the failure test in PromotionJobsTest shows.
		agent.Prepare();
		agent.StartQrcodeActivity(user);
		EvviNorCodeActivity screen = Robolectric.buildActivity(EvviNorCodeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		ImageView qr = view(screen, "bangqu_QRcodePhoto");
		until(() -> qr.getDrawable() != null);
		return screen;
	}

	/** A view that the SDK's screens look up by name. */
	@SuppressWarnings("unchecked")
	protected static <T> T view(Activity activity, String name) {
		// Resolves the name to an id in the activity's package at run time; the cast to T is
		// unchecked, so a wrong type fails only where the caller uses the view.
		return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** Runs the queued AsyncTasks and main-thread messages until done holds. */
	protected static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// The no-op runs on AsyncTask's serial executor only after every task queued before
			// it, so its latch opening means those tasks have finished; idling the main looper
			// then delivers their results.
			CountDownLatch latch = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
			// A latch that does not open within five seconds is ignored, and the loop fails the
			// test after 15 seconds overall.
			latch.await(5, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Scrolls a record screen's list to its footer: the next page is asked for a second later, without holding up the main thread. */
	protected static void scrollToFooter(AbsListView.OnScrollListener screen, ListView list) {
		// The count includes the footer, so first visible 0 with rows visible out of rows total
		// puts the last row, the footer, in view; for ten records and a footer the call is 0, 11,
		// 11.
		int rows = list.getAdapter().getCount();
		screen.onScroll(list, 0, rows, rows);
		long start = System.nanoTime();
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// idleFor advances the main looper's clock by a second so that a post delayed that long
		// runs, while the real elapsed time must stay under half a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue("the main thread was held up", System.nanoTime() - start < 500_000_000L);
	}

	/** Opens a QR code's link as a phone of that model would: the server records a click. */
	protected static void openLink(String link, String model) throws Exception {
		HttpURLConnection phone = (HttpURLConnection) new URL(link).openConnection();
		// The model sits where a phone's user agent carries it, and the record screens later show
		// that model for the click.
		phone.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.1.1; zh-cn; " + model + ") AppleWebKit");
		// getResponseCode sends the request; any status but 200 fails the test.
		if (phone.getResponseCode() != 200) {
			fail("link not recorded: " + link);
		}
	}
}
