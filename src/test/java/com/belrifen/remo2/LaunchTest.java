/*
 * Checks that the manifest declares exactly one launcher Activity for the app's package. It
 * resolves that Activity through the package manager instead of naming a class, starts it through
 * the full lifecycle, and expects its ViewFlipper to hold four guide pages.
 */
package com.belrifen.remo2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherFromManifestShowsGuide() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.belrifen.remo2");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		// Class.forName resolves the manifest's class name, and asSubclass fails if that class is
		// not an Activity.
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name)
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		ViewFlipper flipper = activity.findViewById(R.id.ViewFlipper01);
		assertEquals(4, flipper.getChildCount());
	}
}
