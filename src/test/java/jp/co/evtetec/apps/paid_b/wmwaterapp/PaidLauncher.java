package jp.co.evtetec.apps.paid_b.wmwaterapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AnalyticsBackendStandIn;
import standin.Engine;

/**
 * Starts the paid app as the host would: the analytics stand-in up, the base app installed when -DbaseApp=true, the
 * activity built with window focus; then prints what the boot decided (the dialog it shows) and what the engine received.
 * Run with: mvn -q -B test -Dtest=PaidLauncher -Dsurefire.failIfNoSpecifiedTests=false [-DbaseApp=true]
 */
@RunWith(PaidAppTestRunner.class)
public class PaidLauncher {

	@Test
	public void start() throws Exception {
		AnalyticsBackendStandIn backend = new AnalyticsBackendStandIn("YOUR_DMO_ANALYTICS_SECRET", 1);
		backend.start();
		try {
			if (Boolean.getBoolean("baseApp")) {
				// the host has the Disney Market base app installed
				PackageInfo info = new PackageInfo();
				info.packageName = "jp.co.evtetec.apps.base.disneymarketapp";
				info.applicationInfo = new ApplicationInfo();
				info.applicationInfo.packageName = info.packageName;
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			}
			WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().windowFocusChanged(true).get();
			shadowOf(Looper.getMainLooper()).idle();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("The boot asks: " + shadowOf(dialog).getMessage());
				for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
					if (dialog.getButton(which).getVisibility() == android.view.View.VISIBLE) {
						System.out.println("  [" + dialog.getButton(which).getText() + "]");
					}
				}
			}
			IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
			System.out.println("Started for a result: " + (started == null ? "nothing" : started.intent + " " + started.intent.getExtras()));
			System.out.println("Finishing: " + activity.isFinishing());
			String calls = Engine.calls();
			System.out.println("The engine received:" + (calls.isEmpty() ? " nothing" : "\n" + calls));
		} finally {
			backend.stop();
		}
	}
}
