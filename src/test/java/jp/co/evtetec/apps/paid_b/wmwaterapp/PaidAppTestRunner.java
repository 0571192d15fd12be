package jp.co.evtetec.apps.paid_b.wmwaterapp;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the paid app as its own package: Robolectric reads the paid app's manifest and its resources apk (the pom's
 * aapt-paid) instead of the free app's named in test_config.properties; R's package stays as it is there.
 */
public class PaidAppTestRunner extends RobolectricTestRunner {

	public PaidAppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		properties.putAll(super.getBuildSystemApiProperties());
		properties.setProperty("android_merged_manifest", "src/paid/AndroidManifest.xml");
		properties.setProperty("android_resource_apk", "target/resources-paid.ap_");
		return properties;
	}
}
