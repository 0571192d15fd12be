package com.evtetec.WMWLite;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.evtetec.common.WMWRenderer;
import com.evtetec.common.WMWView;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AdNetworkStandIn;
import standin.AnalyticsBackendStandIn;
import standin.Engine;
import standin.Gpu;
import standin.MarketBillingStandIn;

/**
 * Starts the free app as the host would: stand-in servers up, external storage mounted, the activity built,
 * Google Play's billing service bound to its stand-in, the GL surface created and changed and one frame drawn; then prints what the engine received.
 * Run with: mvn -q -B test -Dtest=LiteLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LiteLauncher {

	@Test
	public void start() throws Exception {
		AnalyticsBackendStandIn backend = new AnalyticsBackendStandIn("YOUR_DMO_ANALYTICS_SECRET", 1);
		backend.start();
		AdNetworkStandIn.start();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			WMWActivity activity = Robolectric.buildActivity(WMWActivity.class).setup().windowFocusChanged(true).get();
			shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName("com.android.vending", MarketBillingStandIn.class.getName()), new MarketBillingStandIn());

			ViewGroup layout = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
			WMWRenderer renderer = ((WMWView)layout.getChildAt(0)).getRenderer();
			GL10 gl = Gpu.gl();
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, activity.getDisplayWidth(), activity.getDisplayHeight());
			renderer.onDrawFrame(gl);

			Thread.sleep(1000);
			// the analytics queue is flushed a minute after the start
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			Thread.sleep(1000);
			System.out.println("The engine received:\n" + Engine.calls());
			System.out.println("The analytics backend received: " + backend.received());
		} finally {
			AdNetworkStandIn.stop();
			backend.stop();
		}
	}
}
