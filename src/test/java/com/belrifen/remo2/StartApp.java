/*
 * Drives the app's first start from end to end under Robolectric and prints what the main screen
 * shows. It puts the host into phone mode, swipes through the guide and taps its start button,
 * then builds the main activity from the intent the guide recorded. It waits for the main page and
 * a weather id, then prints the enabled state of the four device buttons, the sensor readings if
 * that panel shows, the weather and the place. It asserts nothing, so its result is the printed
 * report.
 */
package com.belrifen.remo2;

import static com.belrifen.remo2.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the phone launches the app with the stand-ins up, a user presses through
 * the guide, discovery finishes, and what the main screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.phone();
		Activity guide = Robolectric.buildActivity(StartPageActivity.class).setup().get();
		ViewFlipper flipper = guide.findViewById(R.id.ViewFlipper01);
		// Three swipes from x 400 to x 100 are expected to leave the flipper on the page that
		// holds startbtn; on any other page findViewById returns null and performClick throws.
		for (int i = 0; i < 3; i++)
			MainScreenTest.swipe(guide, 400, 100);
		flipper.getCurrentView().findViewById(R.id.startbtn).performClick();
		// Robolectric only records the intent the guide starts, so the test builds AppCtrlActivity
		// from it and passes on whatever extras the guide set.
		Intent next = shadowOf(guide).getNextStartedActivity();
		AppCtrlActivity main = Robolectric.buildActivity(AppCtrlActivity.class, next).setup().get();
		Host.until(() -> main.findViewById(R.id.mainpage).getVisibility() == View.VISIBLE, 20000);
		// weatherid is a static field on config that is filled in the background, so waiting for a
		// nonzero value keeps the weather lines below from printing empty.
		Host.until(() -> config.weatherid != 0, 10000);
		StringBuilder out = new StringBuilder("\n== Main screen\n");
		String[] names = {"switch", "light", "sensor", "camera"};
		int[] ids = {R.id.swbtn, R.id.spbtn, R.id.srbtn, R.id.ipcbtn};
		for (int i = 0; i < ids.length; i++)
			out.append(String.format("%-8s button %s%n", names[i],
					main.findViewById(ids[i]).isEnabled() ? "enabled" : "disabled"));
		if (main.findViewById(R.id.sensorlayout).getVisibility() == View.VISIBLE) {
			// Moving the looper clock 10 s lets the delayed posts of the sensor panel run before
			// the test waits for a temperature.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Host.until(() -> text(main, R.id.sensortemp).length() > 0, 15000);
			out.append(String.format("sensor   %s: %s, %s, %s%n", text(main, R.id.textsensor1),
					text(main, R.id.sensortemp), text(main, R.id.sensorhumidity), text(main, R.id.sensorpre)));
		}
		out.append(String.format("weather  %s (%s), weather id %d%n", text(main, R.id.texttemp),
				text(main, R.id.texttemprange), config.weatherid));
		out.append(String.format("place    %s, %s%n", text(main, R.id.textlocation), text(main, R.id.sublocation)));
		System.out.println(out);
	}
}
