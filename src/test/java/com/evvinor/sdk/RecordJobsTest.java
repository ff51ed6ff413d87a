/*
 * Covers the SDK's record screen and the activation service against the test server. Clicks are
 * made by opening the link that a promotion screen's QR code holds, then the record screen is read
 * row by row. The activation service is run on its worker looper to see how it marks a click.
 * Helpers read views by resource name, as the screens do, and wait through until.
 */
package com.evvinor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinor.sdk.activity.EvviNorCodeActivity;
import com.evvinor.sdk.activity.EvviNorManagerAgent;
import com.evvinor.sdk.activity.EvviNorRecordActivity;
import com.evvinor.sdk.service.EvviNorService;
import com.evvinor.sdk.util.SharedPref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The SDK's record screen and the activation service against the stand-ins. */
public class RecordJobsTest extends JobTestBase {

	/** The link that the screen's QR code holds. */
	private static String link(EvviNorCodeActivity screen) {
		String photoUrl = (String) ((ImageView) view(screen, "bangqu_QRcodePhoto")).getTag();
		return photoUrl.substring(photoUrl.indexOf("text=") + 5, photoUrl.indexOf("&logo="));
	}

	private static EvviNorRecordActivity recordScreen(Intent intent) throws Exception {
		EvviNorRecordActivity screen = Robolectric.buildActivity(EvviNorRecordActivity.class, intent).setup().get();
		TextView uses = view(screen, "bangqu_tvUseCount");
		// Both the use count and the adapter appear only after the load, so the wait needs both
		// before any row is read.
		until(() -> uses.getText().length() > 0 && rows(screen) != null);
		return screen;
	}

	private static HeaderViewListAdapter rows(EvviNorRecordActivity screen) {
		// The list is wrapped because of its footer; callers use getWrappedAdapter for the count
		// without it.
		return (HeaderViewListAdapter) ((ListView) view(screen, "bangqu_lvRecord")).getAdapter();
	}

	private static String row(EvviNorRecordActivity screen, int position, String field) {
		ListView list = view(screen, "bangqu_lvRecord");
		// Builds a fresh row view for the position and reads one TextView found by its resource
		// name.
		View item = rows(screen).getView(position, null, list);
		return ((TextView) item.findViewById(screen.getResources().getIdentifier(field, "id", screen.getPackageName()))).getText().toString();
	}

	private static String text(Activity screen, String name) {
		return ((TextView) view(screen, name)).getText().toString();
	}

	@Test
	public void theRecordButtonListsTheClicksTenAPage() throws Exception {
		Activity host = host();
		EvviNorCodeActivity promotion = promotionScreen(host, "dave");
		// Eleven clicks from one model make one full page of ten plus one row left for the second
		// page.
		for (int i = 0; i < 11; i++) {
			openLink(link(promotion), "MI 2 Build/IMM76D");
		}
		((Button) view(promotion, "bangqu_btnCheckRecord")).performClick();
		Intent next = shadowOf(promotion).getNextStartedActivity();
		assertEquals(EvviNorRecordActivity.class.getName(), next.getComponent().getClassName());

		EvviNorRecordActivity screen = recordScreen(next);
		assertEquals("dave", text(screen, "bangqu_tvUserName"));
		assertEquals("0.00元", text(screen, "bangqu_tvCommission"));
		assertEquals("11次", text(screen, "bangqu_tvClickCount"));
		assertEquals("0次", text(screen, "bangqu_tvUseCount"));
		assertEquals(10, rows(screen).getWrappedAdapter().getCount());
		assertEquals("MI 2 ", row(screen, 0, "bangqu_mobileName"));
		// Click times read as yyyy-MM-dd HH:mm:ss, while a click without an activation shows 未激活
		// in the use column.
		assertTrue(row(screen, 0, "bangqu_clickTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("未激活", row(screen, 0, "bangqu_useTime"));

		// scrolling to the footer adds the next page below the first
		scrollToFooter(screen, view(screen, "bangqu_lvRecord"));
		until(() -> rows(screen).getWrappedAdapter().getCount() == 11);
		assertEquals("MI 2 ", row(screen, 10, "bangqu_mobileName"));
	}

	@Test
	public void aFailureStatusShowsNoData() throws Exception {
		// nobody never exists on the server, so the record request gets a failure status: the list
		// says there is no data and the toast carries the server's message.
		SharedPref.setuserName(RuntimeEnvironment.getApplication(), "nobody");
		new EvviNorManagerAgent(RuntimeEnvironment.getApplication()).Prepare();
		EvviNorRecordActivity screen = Robolectric.buildActivity(EvviNorRecordActivity.class).setup().get();
		until(() -> text(screen, "bangqu_tvLoadMsg").equals("暂时没有数据！"));
		until(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the activation service as the host does and waits for its worker. */
	private static void activate(Activity host) {
		new EvviNorManagerAgent(host).StartActivateService();
		Intent started = shadowOf(host).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1, which queues the intent on the
		// service's own worker looper; that looper is read by reflection, and idling it runs the
		// queued work before this method returns.
		EvviNorService service = Robolectric.buildService(EvviNorService.class, started).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	@Test
	public void theActivationMarksTheMatchingClick() throws Exception {
		// Build.MODEL becomes EVA-1, the model Activate sends, and the opened link carries the
		// same model in its user agent.
		ShadowBuild.setModel("EVA-1");
		Activity host = host();
		EvviNorCodeActivity promotion = promotionScreen(host, "erin");
		openLink(link(promotion), "EVA-1 Build/ABC");
		activate(host);
		// The flag turning false shows the server accepted the report.
		assertFalse(SharedPref.getIsActivated(host));

		EvviNorRecordActivity screen = recordScreen(new Intent());
		// The matching click now has a use time, and one activation shows as 1次 with 0.50元
		// commission.
		assertTrue(row(screen, 0, "bangqu_useTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("0.50元", text(screen, "bangqu_tvCommission"));
		assertEquals("1次", text(screen, "bangqu_tvUseCount"));
	}

	@Test
	public void anInstallIsActivatedOnceAndOnlyAgainstAClick() throws Exception {
		ShadowBuild.setModel("EVA-2");
		Activity host = host();
		EvviNorCodeActivity promotion = promotionScreen(host, "fred");
		// No click exists yet, so the report is refused and the flag stays true, leaving the
		// install to report again.
		activate(host);
		assertTrue("no click to match yet", SharedPref.getIsActivated(host));

		openLink(link(promotion), "EVA-2 Build/ABC");
		activate(host);
		// The click from EVA-2 lets the second report succeed, after which the flag is false.
		assertFalse(SharedPref.getIsActivated(host));
		openLink(link(promotion), "EVA-2 Build/ABC");
		// A further click then gets no report, because Activate sends nothing once the flag is
		// false, so the use count stays at one.
		activate(host);

		assertEquals("1次", text(recordScreen(new Intent()), "bangqu_tvUseCount"));
	}
}
