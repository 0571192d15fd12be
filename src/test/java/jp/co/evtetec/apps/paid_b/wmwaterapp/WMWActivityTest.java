/*
 * Robolectric tests that drive WMWActivity through its boot. Without the base package installed,
 * the activity offers a download, which can end in the installer or in an error alert; with no
 * network it shows an error; with the package installed it asks that package for the user's
 * membership. Each test builds the activity through start(), then acts on it through click,
 * receiveResult, key events or broadcast. Each of these drains the main looper, so the activity's
 * posted work runs before the asserts. setUp and tearDown reset the renderer flags and Engine and
 * run backend around every test.
 */
package jp.co.evtetec.apps.paid_b.wmwaterapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;

import com.evtetec.SPP2.UserStatus;
import com.evtetec.WMW_TMobile.R;
import com.evtetec.common.WMWRenderer;
import com.evtetec.common.WMWView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AnalyticsBackendStandIn;
import standin.BaseAppDownloadStandIn;
import standin.Engine;
import standin.Gpu;

// the same sandbox as the free app's test: the engine's and FMOD's native libraries load in one class loader only
@RunWith(PaidAppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WMWActivityTest {

	/**
	 * Package whose presence picks the boot path; the membership check and the menu target its
	 * ".actBase" activity, and the result broadcasts use its ".RESULT_BROADCAST" action.
	 */
	private static final String BASE_APP = "jp.co.evtetec.apps.base.disneymarketapp";
	/**
	 * Started in setUp and stopped in tearDown, so it runs for the whole life of the activity in
	 * every test.
	 */
	private final AnalyticsBackendStandIn backend = new AnalyticsBackendStandIn("YOUR_DMO_ANALYTICS_SECRET", 0);
	/**
	 * The Robolectric application, shared by the tests for system services, the shadow package
	 * manager and broadcasts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		backend.start();
		// each test is a new process: the engine starts anew
		for (String name : new String[] {"_alreadyStarted", "_rendererInitialised"}) {
			// getDeclaredField throws NoSuchFieldException if either name is missing, which fails
			// setUp and so every test.
			Field field = WMWRenderer.class.getDeclaredField(name);
			field.setAccessible(true);
			// The receiver is null because the fields are static; static values would otherwise
			// carry over from an earlier test in the same class loader.
			field.set(null, false);
		}
		// Cleared so that Engine.calls() holds only this test's calls; the membership test relies
		// on it being empty.
		Engine.clear();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void downloadOfferTextsComeFromResourcesAndNoEndsTheApp() {
		// No package is installed here, so the boot shows the download offer.
		WMWActivity activity = start();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.want_to_download), shadowOf(offer).getMessage());
		assertEquals(activity.getString(R.string.yes), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(activity.getString(R.string.no), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertFalse(activity.isFinishing());
		// No, the negative button, is what finishes the activity.
		click(offer, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void yesDownloadsTheBaseAppWithProgressAndHandsItToTheInstallerEachTime() throws Exception {
		// Started before the activity so that the download Yes starts can reach it; the finally
		// block stops it even when an assert fails.
		BaseAppDownloadStandIn.start();
		try {
			WMWActivity activity = start();
			// back from the installer without installing, the boot offers the download again
			for (int round = 0; round < 2; round++) {
				// Round two clicks the new offer that the boot shows after the cancelled install.
				click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
				// Taken right after the click, so the newest dialog is expected to be the
				// download's progress dialog.
				ProgressDialog progress = (ProgressDialog)ShadowDialog.getLatestDialog();
				IntentForResult install = null;
				// Polls up to 500 times, 10 ms apart (about 5 seconds), idling the looper each
				// time so that the progress updates and the installer start get to run.
				for (int i = 0; i < 500 && (install = shadowOf(activity).getNextStartedActivityForResult()) == null; i++) {
					Thread.sleep(10);
					shadowOf(Looper.getMainLooper()).idle();
				}
				// By the time the installer is started, the progress has reached 100 and the
				// dialog is dismissed.
				assertEquals(100, progress.getProgress());
				assertFalse(progress.isShowing());
				File apk = new File(activity.getFilesDir(), "DisneyMarketApp.apk");
				assertArrayEquals(BaseAppDownloadStandIn.APK, Files.readAllBytes(apk.toPath()));
				assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
				assertEquals("application/vnd.android.package-archive", install.intent.getType());
				// The install intent points at the same file that was just checked byte for byte.
				assertEquals(apk.getName(), install.intent.getData().getLastPathSegment());
				assertFalse(activity.isFinishing());
				// A cancelled result from the installer, as if the user backed out without
				// installing.
				shadowOf(activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
			}
		} finally {
			BaseAppDownloadStandIn.stop();
		}
	}

	@Test
	public void failedDownloadEndsInTheAlertAndTheAppEnds() throws Exception {
		// The download server is not started here, so the download that Yes triggers fails.
		WMWActivity activity = start();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		click(offer, DialogInterface.BUTTON_POSITIVE);
		AlertDialog alert = offer;
		// Polls the same way, until a dialog other than the offer is the latest one.
		for (int i = 0; i < 500 && (alert = ShadowAlertDialog.getLatestAlertDialog()) == offer; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Compared as a literal, not through getString like the offer texts.
		assertEquals("インターネットに接続できません", shadowOf(alert).getMessage());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutNetworkTheErrorDialogShowsAndTheAppEnds() {
		// Set before start() so that the activity finds no active network at boot.
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		WMWActivity activity = start();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.error_title), shadowOf(error).getTitle());
		assertEquals(activity.getString(R.string.no_connection_error), shadowOf(error).getMessage());
		click(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withTheBaseAppARefusalOrACancelOfTheMembershipCheckEndsTheApp() {
		install(BASE_APP);
		// Two rounds, each with a fresh activity: a free member answered with RESULT_OK, then a
		// null answer sent as RESULT_CANCELED.
		for (Intent answer : new Intent[] {new Intent().putExtra(WMWDisneyBootView.RESULT_USER_STATUS, UserStatus.FREEMEMBER), null}) {
			WMWActivity activity = start();
			// With the package installed, the boot skips the download offer and goes straight to
			// the membership check.
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
			Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(new ComponentName(BASE_APP, BASE_APP + ".actBase"), check.getComponent());
			assertEquals(201, check.getIntExtra("argFunc", 0));
			shadowOf(activity).receiveResult(check, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
			assertTrue(activity.isFinishing());
		}
		// Neither a refusal nor a cancel made any call into Engine.
		assertEquals("", Engine.calls());
	}

	@Test
	public void payingMemberStartsTheGameFromThePaidPackageAndTheMenuStartsTheBaseApp() throws Exception {
		install(BASE_APP);
		WMWActivity activity = start();
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("600064", check.getStringExtra("argAppId"));
		// the base app's answer for a paying member
		shadowOf(activity).receiveResult(check, Activity.RESULT_OK, new Intent().putExtra(WMWDisneyBootView.RESULT_USER_STATUS, UserStatus.U300YEN));
		// The content view's first child is the layout, and the layout's first child is the
		// WMWView; both casts depend on that order.
		ViewGroup layout = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		((WMWView)layout.getChildAt(0)).getRenderer().onSurfaceCreated(Gpu.gl(), null);
		String sourceDir = activity.getApplicationInfo().sourceDir;
		// Checked non-empty so that the contains check below cannot pass with an empty path.
		assertFalse(sourceDir.isEmpty());
		assertTrue(Engine.calls(), Engine.calls().contains("rendererInit(\"" + sourceDir + "\", "));

		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// The expected argFunc of menu items 0, 1 and 2, in that order.
		int[] functions = {107, 104, 106};
		for (int i = 0; i < functions.length; i++) {
			activity.onOptionsItemSelected(menu.getItem(i));
			// The menu starts plain activities, unlike the membership check, which is started for
			// a result.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(new ComponentName(BASE_APP, BASE_APP + ".actBase"), started.getComponent());
			assertEquals(functions[i], started.getIntExtra("argFunc", 0));
			assertEquals("600064", started.getStringExtra("argAppId"));
		}
	}

	@Test
	public void backKeyDuringTheBootEndsTheApp() {
		install(BASE_APP);
		WMWActivity activity = start();
		assertFalse(activity.isFinishing());
		// Only a key-down is dispatched, and that alone finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resultBroadcastsShowTheResultOrEndTheAppOnBaseAppVersionUp() {
		WMWActivity activity = start();
		// Type 2 shows the XML as a toast unchanged, type 3 prefixes it, and type 1 finishes the
		// activity.
		broadcast(2, "<content/>");
		assertEquals("<content/>", ShadowToast.getTextOfLatestToast());
		broadcast(3, "<asset/>");
		assertEquals("Download successful: <asset/>", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		broadcast(1, "<base/>");
		assertTrue(activity.isFinishing());
	}

	private WMWActivity start() {
		// setup() runs create, start, postCreate, resume and visible; the window focus and the
		// idle after it let the boot's posted steps run.
		WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private static void click(AlertDialog dialog, int which) {
		// Idling after the click runs whatever the button's handler posted.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcast(int which, String xml) {
		// Sent through the application context, so any receiver registered for this action gets
		// it; the idle delivers it before the caller's asserts.
		context.sendBroadcast(new Intent(BASE_APP + ".RESULT_BROADCAST").putExtra("resultBroascastWitch", which).putExtra("resultXMLBroascast", xml));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
