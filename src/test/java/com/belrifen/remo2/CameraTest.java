/*
 * Robolectric tests that open the camera screen from the main screen, as a user would, and check
 * it against the camera's own status JSON. The viewer count in that JSON shows whether a stream is
 * open, and each step waits with Host.until because streams start and stop on their own threads.
 * The tests cover the list tab, the live video through play, stop, back and a full lifecycle
 * teardown, a camera host name that can't be resolved, and the system and about screens.
 */
package com.belrifen.remo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Cameras: the list, live video and the camera's system tab. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Base address of the camera's HTTP endpoints; status gives its name, mac, ver and viewers.
	 */
	static final String CAM = "http://127.0.0.6/";

	@Before
	public void setUp() throws Exception {
		Host.phone();
	}

	static JSONObject camera() {
		try {
			// The checked exception is wrapped so that camera() and viewers() can be called inside
			// Host.until lambdas.
			return new JSONObject(Host.get(CAM + "status"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int viewers() {
		// The camera lists one entry for each open stream.
		return camera().optJSONArray("viewers").length();
	}

	/** The camera screen as the main screen's camera button opens it after discovery. */
	static cm_mainActivity cameras() throws Exception {
		AppCtrlActivity main = MainScreenTest.mainScreen();
		main.OnMonitor(null);
		return Robolectric.buildActivity(cm_mainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** A tab's screen, started from the tab's intent as the phone's TabHost starts it. */
	static <T extends Activity> T tab(cm_mainActivity cams, int index, Class<T> kind) {
		// The tab is made current, its content intent is checked against the expected class, and
		// that screen is then built from the intent.
		TabHost tabs = cams.getTabHost();
		tabs.setCurrentTab(index);
		Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(kind.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(kind, intent).setup().get();
	}

	/** What the view draws is one whole frame of the camera: every row alike, with the moving bar. */
	static boolean wholeFrame(VView view) {
		// Drawn at the camera's size, then every row is compared with the top row. The top row
		// must have some white pixels but not only white ones: a 320-pixel row with 40 white
		// pixels passes, while 0 or 320 fails.
		int w = config.camwidth, h = config.camheight, white = 0;
		Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		int[] top = new int[w], row = new int[w];
		shot.getPixels(top, 0, w, 0, 0, w, 1);
		for (int y = 1; y < h; y++) {
			shot.getPixels(row, 0, w, 0, y, w, 1);
			if (!Arrays.equals(top, row))
				return false;
		}
		for (int px : top)
			white += px == 0xFFFFFFFF ? 1 : 0;
		return white > 0 && white < w;
	}

	@Test
	public void cameraListOpensLiveVideoThatStopAndBackEnd() throws Exception {
		cm_camlistActivity cams = tab(cameras(), 0, cm_camlistActivity.class);
		ListView list = cams.findViewById(R.id.camlist);
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the row opens the video screen asynchronously, so the test waits for the
		// started intent.
		list.getAdapter().getView(0, null, list).performClick();
		Host.until(() -> shadowOf(cams).peekNextStartedActivity() != null, 2000);
		Intent open = shadowOf(cams).getNextStartedActivity();
		assertEquals(cm_videoActivity.class.getName(), open.getComponent().getClassName());

		cm_videoActivity video = Robolectric.buildActivity(cm_videoActivity.class, open).setup().get();
		VView view = video.camview;
		// A whole frame must be drawn before the camera counts exactly one viewer.
		Host.until(() -> wholeFrame(view), 20000);
		assertEquals(1, viewers());
		Thread playing = view.cThread;
		video.OnPlay(null);
		// Pressing play while a stream runs keeps the same thread, so no second stream opens.
		assertSame("Play while playing starts nothing", playing, view.cThread);

		video.OnStop(null);
		// Stop ends the thread; the wait of up to 10 s then lets the camera count drop to 0.
		playing.join(10000);
		Host.until(() -> viewers() == 0, 5000);
		video.OnPlay(null);
		Host.until(() -> viewers() == 1, 10000);
		// Back finishes the screen and closes the stream as well.
		video.OnBack(null);
		assertTrue(video.isFinishing());
		Host.until(() -> viewers() == 0, 10000);

		// Left by the back key (or ended any other way), the screen stops the stream as well.
		ActivityController<cm_videoActivity> again = Robolectric.buildActivity(cm_videoActivity.class, open).setup();
		Host.until(() -> viewers() == 1, 10000);
		// Tearing the screen down through pause, stop and destroy must also close the stream.
		again.pause().stop().destroy();
		Host.until(() -> viewers() == 0, 10000);

		// A camera whose host name can't be looked up: the stream thread ends instead of spinning.
		config.cm.get(config.cur_cm).m_ip = "camera.invalid";
		// Any thread's uncaught exception lands in died[0]; the previous default handler is
		// restored in finally.
		Throwable[] died = {null};
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
		try {
			// With a host that can't be resolved, the stream thread must end within 5 s and throw
			// nothing.
			Thread lost = Robolectric.buildActivity(cm_videoActivity.class, open).setup().get().camview.cThread;
			lost.join(5000);
			assertFalse(lost.isAlive());
			assertNull("it ends without a crash", died[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
	}

	@Test
	public void systemTabShowsTheCameraAndItsAbout() throws Exception {
		setActivity set = tab(cameras(), 1, setActivity.class);
		JSONObject cam = camera();
		// The system tab shows the camera's name on choosebtn and hides the name and dance
		// layouts.
		assertEquals(cam.getString("name"), ((TextView) set.findViewById(R.id.choosebtn)).getText().toString());
		assertEquals(View.GONE, set.findViewById(R.id.namelayout).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.dancelayout).getVisibility());
		set.OnAbout(null);
		Intent open = shadowOf(set).getNextStartedActivity();
		aboutActivity about = Robolectric.buildActivity(aboutActivity.class, open).setup().get();
		// The about screen shows the product id together with the mac and ver from the camera's
		// status.
		assertEquals("CMW1010000000006", ((TextView) about.findViewById(R.id.textpid)).getText().toString());
		assertEquals(cam.getString("mac"), ((TextView) about.findViewById(R.id.textmac)).getText().toString());
		assertEquals(cam.getString("ver"), ((TextView) about.findViewById(R.id.textver)).getText().toString());
	}
}
