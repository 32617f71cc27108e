/*
 * Exercises the speaker-light's screens against the device at SP and checks each action both on
 * screen and in the status JSON the device returns. Most tests build the main screen, seed the
 * app's database, open the light screen and one of its tabs, then drive views with synthetic
 * touches while advancing the main looper by hand. The app sends its requests on its own HTTP
 * thread, so checks poll the device with until, and sent drains that thread. restore resets the
 * device after every test. Scenes, colour disc, bars, rules, timer, music, radio, dance and
 * TagView each get one test.
 */
package com.belrifen.remo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The speaker-light (127.0.0.5). */
@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {
	/**
	 * Every device request goes to this base, with a status path or a command query appended.
	 */
	static final String SP = "http://127.0.0.5/";

	/**
	 * A setup action that may throw; speaker runs it between opening the main screen and the light
	 * screen.
	 */
	interface Step {
		void run() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		Host.phone();
		// Fixes the screen size so touch coordinates and page layout are the same on every run.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		// These config fields are static and outlive a test, so they are reset here; the player
		// test relies on circle_mode 0 for its icon order.
		config.isPlaying = config.allplay = false;
		config.circle_mode = 0;
	}

	@After
	public void restore() throws Exception {
		// Waits for the app's queued requests first, so none can reach the device after the reset
		// and undo it.
		sent();
		send(120, "{\"op\":0}");
		send(120, "{\"op\":2}");
	}

	static void send(int cmd, String json) throws Exception {
		// Sends a command and its JSON straight to the device, bypassing the app, so tests can
		// change device state that the app must then notice.
		Host.get(SP + "?cmd=" + cmd + "&json=" + URLEncoder.encode(json, "UTF-8"));
	}

	/** Waits until the app's HTTP thread has sent all it was handed so far. */
	static void sent() throws Exception {
		// A handler's queue runs in order, so when this runnable counts down, every request posted
		// before it has run; waiting longer than 30 s fails the test.
		CountDownLatch done = new CountDownLatch(1);
		config.netThread.getHandler().post(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	static JSONObject dev() throws Exception {
		return new JSONObject(Host.get(SP + "status"));
	}

	/**
	 * Exceptions from check, such as a refused connection or a missing JSON key, count as not yet
	 * true, so polling goes on within the limit of 10000 instead of failing at once.
	 */
	static void until(Callable<Boolean> check) throws Exception {
		Host.until(() -> {
			try {
				return check.call();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
	}

	static void idle(long ms) {
		// Advances only the main looper's clock and runs what falls due; background threads are
		// not paced by it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for the speaker's light to be on in this colour and brightness. */
	static void light(int color, int br) throws Exception {
		// The whole light object is compared as text, so a missing on flag or any other differing
		// key or value keeps the wait going.
		String want = new JSONObject().put("on", 1).put("r", Color.red(color)).put("g", Color.green(color))
				.put("b", Color.blue(color)).put("br", br).toString();
		until(() -> dev().getJSONObject("light").toString().equals(want));
	}

	/** The main screen, what the app's database holds by then, and the light button's screen. */
	static sp_mainActivity speaker(Step data) throws Exception {
		AppCtrlActivity main = MainScreenTest.mainScreen();
		// Runs after the main screen exists but before the light screen opens, so rows inserted
		// here are what that screen loads.
		data.run();
		main.findViewById(R.id.spbtn).performClick();
		return Robolectric.buildActivity(sp_mainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** A tab's screen, as the tab host starts it; the light's screen once its first state poll has answered. */
	static <T extends Activity> ActivityController<T> tab(Activity host, Class<T> screen) throws Exception {
		ActivityController<T> tab = Robolectric.buildActivity(screen, new Intent(host, screen)).setup();
		View icon = tab.get().findViewById(R.id.posicon);
		// Only screens with a position icon poll the device; waiting for localicon1 keeps later
		// checks from racing that first answer.
		if (icon != null)
			until(() -> shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId() == R.drawable.localicon1);
		return tab;
	}

	/** The screen that from started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Builds the class named in the intent's component and passes that intent, so its extras
		// reach the new screen; the cast to T is unchecked, so a wrong type fails only at the
		// caller's assignment.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * A single move straight to the end point, so the view sees only the start and end of the
	 * gesture.
	 */
	static void stroke(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	static void longPress(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 20, 20);
		// A second of main-looper time passes before the finger lifts, long enough for a
		// long-press callback to fire; idle(0) then runs what the lift posted.
		idle(1000);
		touch(v, MotionEvent.ACTION_UP, 20, 20);
		idle(0);
	}

	/** A finger dragging a bar's thumb from its start to the given share of its length. */
	static void drag(SeekBar bar, float share) {
		int left = bar.getPaddingLeft();
		// Aims at the track between the paddings, at the bar's vertical middle. Example: left
		// padding 10, right padding 10, width 220 and share 0.6 give x = 10 + 0.6 * 200 = 130.
		stroke(bar, left, bar.getHeight() / 2f, left + share * (bar.getWidth() - left - bar.getPaddingRight()), bar.getHeight() / 2f);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void pickTime(int hour, int minute) {
		TimePickerDialog pick = (TimePickerDialog) dialog();
		// Sets the picker directly and presses OK, as a user confirming that time would.
		pick.updateTime(hour, minute);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Rows of a table of the app's database that meet a condition. */
	static int rows(String table, String where) {
		// Opens the app's database file on each call and closes it afterwards. where is pasted
		// into the SQL as is, so "1" counts every row.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/" + DBManager.DB_NAME, null);
		try (Cursor cur = db.rawQuery("SELECT * FROM " + table + " WHERE " + where, null)) {
			return cur.getCount();
		} finally {
			db.close();
		}
	}

	static void insert(String table, ContentValues... values) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/" + DBManager.DB_NAME, null);
		// The result of insert is ignored, so a failed row shows up only in later asserts.
		for (ContentValues row : values)
			db.insert(table, null, row);
		db.close();
	}

	/** A request of the app's session (its cookie store) to the cloud stand-in. */
	static JSONObject session(int cmd, String json) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		// Sharing the app's cookie store makes these calls act in the app's logged-in session, and
		// lets the app reuse the login made here.
		client.setCookieStore(config.mCookieStore);
		return new JSONObject(EntityUtils.toString(client.execute(new HttpGet(config.slave_url + "?cmd=" + cmd
				+ "&json=" + URLEncoder.encode(json, "UTF-8"))).getEntity()));
	}

	/** The app's session logged in to an account holding the speaker, listed as the cloud lists one away from home. */
	static String awayFromHome() throws Exception {
		config.hswitch home = config.sp.get(0), away = new config.hswitch();
		// The first cloud answer names the url that serves this account, and that url becomes the
		// app's slave_url.
		config.slave_url = Host.cloud(100, "{\"username\":\"speaker@home.example\"}").getJSONObject("data").getString("url");
		Host.cloud(110, "{\"username\":\"speaker@home.example\",\"password\":\"pw7\",\"name\":\"\",\"oem\":1}");
		assertEquals(200, session(101, "{\"username\":\"speaker@home.example\",\"password\":\"pw7\"}").getInt("code"));
		String body = String.format("{\"sn\":\"%s\",\"sak\":\"%s\"}", home.m_id, home.m_sak);
		// Frees the speaker's id on the server first, so the registration below succeeds even
		// after an earlier run left it registered.
		Host.get("http://server.example/control?release=" + home.m_id);
		assertEquals("the speaker is registered to no other account", 200, session(111, body).getInt("code"));
		// A fresh hswitch holding only the id, name, non-local flag and cloud url replaces entry 0
		// and becomes curdev, so the app's next commands go through the cloud.
		away.m_id = home.m_id;
		away.m_name = home.m_name;
		away.isLocal = false;
		away.m_url = config.slave_url;
		config.sp.set(0, away);
		config.curdev = away;
		// The sn/sak body is returned so the caller can send it again when done.
		return body;
	}

	static ContentValues scene(String name, int color, int br) {
		ContentValues row = new ContentValues();
		row.put("name", name);
		// A single colour point at 226,226; the tests expect a tap on the scene to set exactly
		// this colour and brightness.
		row.put("rule", String.format("[{\"name\":\"\",\"id\":\"80000000\",\"color\":%d,\"br\":%d,\"x\":226,\"y\":226}]", color, br));
		return row;
	}

	/** The scene button in a slot (1..6) of a page. */
	static View button(ViewFlipper pages, int page, int slot) {
		// Relies on spscenebtn1..6 being consecutive ids: slot 3 is spscenebtn1 + 2.
		return pages.getChildAt(page).findViewById(R.id.spscenebtn1 + slot - 1);
	}

	/**
	 * Types into the dialog's view, which must be an EditText, then presses OK and runs what that
	 * posted.
	 */
	static void name(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void scenesOpenCloseAddPlayEditDeleteOverTwoPages() throws Exception {
		// Four scenes fill two pages. On page 0, slot 1 switches the light on, slot 2 switches it
		// off, and slots 3 to 6 hold S0 to S3. Slot 1 of page 1 opens the editor until a fifth
		// scene takes it.
		sp_mainActivity host = speaker(() -> insert("scene", scene("S0", Color.rgb(255, 128, 0), 60),
				scene("S1", Color.rgb(255, 128, 1), 61), scene("S2", 0, 62), scene("S3", 0, 63)));
		ActivityController<sp_deviceActivity> tab = tab(host, sp_deviceActivity.class);
		sp_deviceActivity device = tab.get();
		ViewFlipper pages = device.findViewById(R.id.ViewFlipper01);
		assertEquals(2, pages.getChildCount());
		tap(button(pages, 0, 2), 20, 20);
		until(() -> dev().getJSONObject("light").getInt("on") == 0);
		tap(button(pages, 0, 1), 20, 20);
		until(() -> dev().getJSONObject("light").getInt("on") == 1);
		tap(button(pages, 0, 4), 20, 20);
		// Slot 4 plays S1; its blue of 1 and brightness of 61 tell it apart from S0.
		light(Color.rgb(255, 128, 1), 61);

		// A leftward swipe of 200 px across a button turns to page 1.
		stroke(button(pages, 0, 1), 300, 20, 100, 20);
		idle(0);
		assertEquals(1, pages.getDisplayedChild());
		tap(button(pages, 1, 1), 20, 20);
		idle(0);
		sp_colorscene editor = next(device);
		// The tab is paused while the editor is in front, as the platform would do.
		tab.pause();
		// A 2x1 picture, green on the left and blue on the right, is written as b.jpg on external
		// storage. The test expects the editor to use that file as the cropped photo, so taps left
		// or right of centre pick green or blue.
		BufferedImage picture = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(0, 0, 0x00a000);
		picture.setRGB(1, 0, 0x0000a0);
		File crop = new File(Environment.getExternalStorageDirectory(), "b.jpg");
		crop.getParentFile().mkdirs();
		ImageIO.write(picture, "png", crop);
		editor.OnSelectPhoto(null);
		// The negative choice starts a picker; its result, then an empty result for the next
		// started screen, are fed back in the order the editor launched them.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, null);
		// c is the centre of the square image, so ±100 px lands on the blue right half or the
		// green left half.
		int c = config.lysize / 2, blue = Color.rgb(0, 0, 0xa0), green = Color.rgb(0, 0xa0, 0);
		tap(editor.findViewById(R.id.imgscene), c + 100, c);
		// Brightness stays at 61 from S1, the last scene played.
		light(blue, 61);
		editor.OnBtn(null);
		name("");
		assertEquals("an empty name saves nothing", 4, rows("scene", "1"));
		editor.OnBtn(null);
		name("Reading");
		assertTrue(editor.isFinishing());
		// The saved row holds a .jpg picture path and the tapped blue in its rule.
		assertEquals(1, rows("scene", "name='Reading' AND pic LIKE '%.jpg' AND rule LIKE '%\"color\":" + blue + ",%'"));

		// Back on the tab, slot 1 of page 1 now plays the new scene.
		tab.resume();
		tap(button(pages, 0, 3), 20, 20);
		light(Color.rgb(255, 128, 0), 60);
		tap(button(pages, 1, 1), 20, 20);
		light(blue, 61);
		// In the long-press menu, item 0 edits and item 1 deletes.
		longPress(button(pages, 1, 1));
		shadowOf(dialog()).clickOnItem(0);
		editor = next(device);
		tap(editor.findViewById(R.id.imgscene), c - 100, c);
		light(green, 61);
		// Saving an existing scene asks for no name and updates the same row.
		editor.OnBtn(null);
		assertEquals(1, rows("scene", "name='Reading' AND pic LIKE '%.jpg' AND rule LIKE '%\"color\":" + green + ",%'"));
		longPress(button(pages, 1, 1));
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(0, rows("scene", "name='Reading'"));
		// After the delete, slot 1 of page 1 shows again and slot 2 is hidden.
		assertEquals(2, pages.getChildCount());
		assertEquals(View.VISIBLE, button(pages, 1, 1).getVisibility());
		assertEquals(View.INVISIBLE, button(pages, 1, 2).getVisibility());
	}

	@Test
	public void colourDiscRingArcButtonAndWhiteByUdpOrThroughTheCloud() throws Exception {
		sp_deviceActivity device = tab(speaker(() -> {}), sp_deviceActivity.class).get();
		device.OnColorDisc(null);
		sp_colordisc disc = next(device);
		View ring = disc.findViewById(R.id.imagecolorbg);
		int c = config.lysize / 2;
		// The disc drawable scaled as the view shows it. A tap at (x, y) on the ring should give
		// pixel (x - clrX, y - clrY) of it, so the expected colour comes from the same picture.
		Bitmap shown = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(disc.getResources(), R.drawable.colordisc),
				config.clr_width, config.clr_height, false);
		int right = shown.getPixel(c + 130 - config.clrX, c - config.clrY);
		tap(ring, c + 130, c);
		light(right, 200);
		// mark lies on the diagonal x = y, where the marker starts at brightness 200. Example:
		// Lay_Radius 200 and Br_Radius 40 give 200 + 141 + 20 = 361. Dragging it to straight above
		// the centre sets 100.
		int mark = config.Lay_Radius + (int) (config.Lay_Radius * Math.cos(Math.PI / 4)) + config.Br_Radius / 2;
		stroke(ring, mark, mark, c, c - config.Lay_Radius);
		light(right, 100);
		// A tap on the centre switches the light off; the next tap switches it back on with colour
		// and brightness kept.
		tap(ring, c, c);
		until(() -> dev().getJSONObject("light").getInt("on") == 0);
		Bitmap off = Bitmap.createBitmap(config.lysize, config.lysize, Bitmap.Config.ARGB_8888);
		ring.draw(new Canvas(off));
		assertEquals("the switched-off centre is dark grey", 0xff222222, off.getPixel(c, c + 40));
		tap(ring, c, c);
		light(right, 100);
		// A drag along the bottom, in the gap below the disc, must leave brightness at 100.
		stroke(ring, c, c + config.Lay_Radius, c - 10, c + config.Lay_Radius);
		idle(1000);
		assertEquals("the gap below the disc sends nothing", 100, dev().getJSONObject("light").getInt("br"));
		// Off and on twice: the marker stands again at the brightness kept from before (100, straight
		// up), and a drag from there to the right sets 166.
		for (int i = 0; i < 4; i++)
			tap(ring, c, c);
		stroke(ring, config.Lay_Radius + config.Br_Radius / 2, config.Br_Radius / 2, c + 100, c);
		light(right, 166);
		// White comes at brightness 200, whatever the brightness was before.
		disc.OnWhite(null);
		light(Color.WHITE, 200);

		// From here the app's commands go through the cloud at slave_url, and the same taps must
		// still reach the device.
		String registered = awayFromHome();
		try {
			int left = shown.getPixel(c - 130 - config.clrX, c - config.clrY);
			tap(ring, c - 130, c);
			light(left, 200);
			disc.OnWhite(null);
			light(Color.WHITE, 200);
		} finally {
			// Runs whether or not the taps passed, sending the registration body again with
			// another command.
			session(112, registered);
		}
	}

	@Test
	public void barsAndTheStatePollKeepScreenAndSpeakerInStep() throws Exception {
		ActivityController<sp_deviceActivity> screen = tab(speaker(() -> {}), sp_deviceActivity.class);
		sp_deviceActivity device = screen.get();
		SeekBar br = device.findViewById(R.id.seekbr), volume = device.findViewById(R.id.seekvolume);
		View icon = device.findViewById(R.id.posicon), wait = device.findViewById(R.id.poswait);
		drag(br, 0.6f);
		until(() -> dev().getJSONObject("light").getInt("br") == br.getProgress());
		// A drag gives only an approximate progress, so a range is checked.
		assertTrue(br.getProgress() > 100 && br.getProgress() < 140);
		drag(volume, 0.3f);
		until(() -> dev().getInt("volume") == volume.getProgress());
		assertTrue(volume.getProgress() > 20 && volume.getProgress() < 40);

		// Drains the app's requests so that a late slider request can't overwrite the values sent
		// next.
		sent();
		send(255, "{\"volume\":77}");
		send(250, "{\"r\":0,\"g\":0,\"b\":255,\"br\":40}");
		// Ten seconds of main-looper time let the screen's state poll run; until then waits for
		// its answer.
		idle(10000);
		until(() -> volume.getProgress() == 77 && br.getProgress() == 40);
		// The poll also updates the shared light colour, here to pure blue.
		assertEquals(Color.BLUE, config.light.color);
		// Pointing curdev at an address with no device makes the next polls fail, and the screen
		// then shows the wait view and hides the icon.
		config.curdev.m_url = "http://127.0.0.9/";
		idle(10000);
		until(() -> wait.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, icon.getVisibility());
		config.sp.clear(); // no speaker left in the list when the screen comes back
		screen.pause().resume();
	}

	static JSONObject rule(int i) throws Exception {
		return dev().getJSONArray("rules").getJSONObject(i);
	}

	@Test
	public void rulesReadAddEditDeleteAndTonePreview() throws Exception {
		// Seeds one rule before the screen opens; its second time, FF:FF, leaves the stop text
		// hidden.
		send(251, "{\"rule\":[{\"rname\":\"wake\",\"en\":1,\"time\":[\"06:30\",\"FF:FF\"],\"delay\":[5,0],\"spk\":1,"
				+ "\"day\":[0,1,1,1,1,1,0],\"r\":255,\"g\":200,\"b\":100,\"br\":150}]}");
		sp_deviceActivity device = tab(speaker(() -> {}), sp_deviceActivity.class).get();
		device.OnMusicRule(null);
		ActivityController<sp_RuleList> rules = Robolectric.buildActivity(sp_RuleList.class, shadowOf(device).getNextStartedActivity()).setup();
		ListView list = rules.get().findViewById(R.id.listrule);
		// Half a second of looper time lets the list request go out; the list fills once the
		// answer arrives.
		idle(500);
		until(() -> list.getChildCount() == 1);
		assertEquals("06:30", text(list.getChildAt(0).findViewById(R.id.starttext)));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.stoptext).getVisibility());

		rules.get().OnRuleAdd(null);
		sp_RuleEdit edit = next(rules.get());
		edit.OnStartTime(null);
		pickTime(21, 5);
		// checkday6 sets index 6 of the day array, as the saved [0,0,0,0,0,0,1] shows.
		edit.findViewById(R.id.checkday6).performClick();
		edit.OnTone(null);
		// Tone item 3 is saved as spk 3, and preview plays it on the device before any save.
		shadowOf(dialog()).clickOnItem(3);
		edit.OnPreview(null);
		until(() -> dev().getJSONObject("tone").getInt("spk") == 3);
		edit.OnRuleSave(null);
		until(() -> dev().getJSONArray("rules").length() == 2);
		// A new rule gets 12:00 as its stop time when none is picked.
		assertEquals("[\"21:05\",\"12:00\"]", rule(1).getJSONArray("time").toString());
		assertEquals("[0,0,0,0,0,0,1]", rule(1).getJSONArray("day").toString());
		assertEquals(3, rule(1).getInt("spk"));
		// Pausing and resuming reloads the list from the device.
		rules.pause().resume();
		idle(500);
		until(() -> list.getChildCount() == 2);

		// The current light is set to other values, so the edit below shows that a rule keeps its
		// own colour and brightness.
		config.light.color = Color.BLUE;
		config.light.br = 20;
		longPress(list.getChildAt(0).findViewById(R.id.rulelayout));
		shadowOf(dialog()).clickOnItem(0);
		edit = next(rules.get());
		// The enable button toggles en from 1 to 0.
		edit.findViewById(R.id.enablebtn).performClick();
		edit.OnRuleSave(null);
		until(() -> rule(0).getInt("en") == 0);
		assertEquals("wake", rule(0).getString("rname"));
		assertEquals("an edit keeps the rule's colour", 200, rule(0).getInt("g"));
		assertEquals(150, rule(0).getInt("br"));
		// Deleting row 1 removes the new rule from the device and from the adapter, leaving wake.
		longPress(list.getChildAt(1).findViewById(R.id.rulelayout));
		shadowOf(dialog()).clickOnItem(1);
		until(() -> dev().getJSONArray("rules").length() == 1);
		assertEquals("wake", rule(0).getString("rname"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void timerCountsDownTheWholeSpeakerAndCancels() throws Exception {
		sp_deviceActivity device = tab(speaker(() -> {}), sp_deviceActivity.class).get();
		device.OnMusicTimer(null);
		sw_timerActivity timer = next(device);
		TextView time = timer.findViewById(R.id.timetext);
		assertEquals("SPEAKER", text(timer.findViewById(R.id.portname)));
		until(() -> text(time).equals("00:00:00"));
		timer.OnSetTimer(null);
		pickTime(1, 30);
		until(() -> text(time).equals("01:30:00"));
		// The device counts seconds: 1 h 30 min is 5400, and a few may pass before this read.
		int left = dev().getJSONObject("timers").getInt("0");
		assertTrue(left > 5390 && left <= 5400);
		// Three seconds of looper time tick the shown countdown from 01:30:00 down to 01:29:5x.
		idle(3000);
		assertTrue(text(time).startsWith("01:29:5"));
		timer.OnCancelTimer(null);
		until(() -> text(time).equals("00:00:00"));
		// Cancelling removes the timer entry, leaving timers empty.
		assertEquals(0, dev().getJSONObject("timers").length());
	}

	/** The media store's audio table, as the phone's media scanner fills it. */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Returned for every query whatever its arguments, and null until a test sets it;
		 * registering the provider under the media store authority routes the app's audio query
		 * here.
		 */
		static MatrixCursor audio;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return audio; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** .mp3 files of these sizes, stored in the app's database as a refresh stores 10 s tracks. */
	static File[] tracks(int... sizes) throws Exception {
		File dir = Files.createTempDirectory("music").toFile();
		File[] files = new File[sizes.length];
		ContentValues[] rows = new ContentValues[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			byte[] bytes = new byte[sizes[i]];
			// Seeded by index, so each file's bytes, and therefore its SHA-1, are the same on
			// every run.
			new Random(i).nextBytes(bytes);
			files[i] = new File(dir, "track" + i + ".mp3");
			Files.write(files[i].toPath(), bytes);
			rows[i] = new ContentValues();
			rows[i].put("name", "Track " + i);
			rows[i].put("artist", "Band " + i);
			rows[i].put("path", files[i].getPath());
			// Every track gets 15000 ms, which the player shows as 00:00:15.
			rows[i].put("duration", "15000");
		}
		insert("music", rows);
		return files;
	}

	static String title(ListView list, int row, int id) {
		return text(list.getChildAt(row).findViewById(id));
	}

	@Test
	public void musicListDeleteRemoteTapAndMediaRefresh() throws Exception {
		sp_musicActivity music = tab(speaker(() -> tracks(100, 100)), sp_musicActivity.class).get();
		ListView list = music.findViewById(R.id.listmusic);
		idle(0);
		assertEquals(2, list.getChildCount());
		assertEquals("Track 1", title(list, 1, R.id.ruletitle));
		// A long press on the list lands on its first row at 20,20; item 0 deletes that row,
		// leaving Track 1 in row 0.
		longPress(list);
		shadowOf(dialog()).clickOnItem(0);
		idle(0);
		assertEquals(1, rows("music", "1"));
		assertEquals("Track 1", title(list, 0, R.id.ruletitle));

		// Once the speaker is marked remote, a tap on a local file only shows a toast and starts
		// no player.
		config.sp.get(0).isLocal = false;
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(music.getString(R.string.nosupportremote), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(music).getNextStartedActivity());

		// Of these four rows, only Rain and Solo survive the refresh, as asserted below; Beep
		// lasts 5 s and Wind is a .wav.
		MediaStoreHost.audio = new MatrixCursor(new String[] {"title", "duration", "artist", "_id", "_display_name", "_data"});
		MediaStoreHost.audio.addRow(new Object[] {"Rain", 180000, "Duo", 1, "Duo - Rain.mp3", "/sdcard/Music/Duo - Rain.mp3"});
		MediaStoreHost.audio.addRow(new Object[] {"Beep", 5000, "Duo", 2, "Beep.mp3", "/sdcard/Music/Beep.mp3"});
		MediaStoreHost.audio.addRow(new Object[] {"Wind", 200000, "Trio", 3, "Wind.wav", "/sdcard/Music/Wind.wav"});
		MediaStoreHost.audio.addRow(new Object[] {"Solo", 240000, "Uno", 4, "Solo.mp3", "/sdcard/Music/Solo.mp3"});
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreHost());
		music.OnRefreshMusic(null);
		idle(0);
		assertEquals(2, list.getChildCount());
		// "Duo - Rain.mp3" is split at the dash with its spaces kept, giving the artist "Duo " and
		// the title " Rain.mp3".
		assertEquals(" Rain.mp3", title(list, 0, R.id.ruletitle));
		assertEquals("Duo ", title(list, 0, R.id.ruletext));
		assertEquals("Solo.mp3", title(list, 1, R.id.ruletitle));
		assertEquals("Uno", title(list, 1, R.id.ruletext));
		assertEquals(1, rows("music", "path='/sdcard/Music/Duo - Rain.mp3' AND duration=185000"));
		assertEquals(2, rows("music", "1"));
		MediaStoreHost.audio = new MatrixCursor(new String[] {"title", "duration", "artist", "_id", "_display_name", "_data"});
		music.OnRefreshMusic(null);
		idle(0);
		assertEquals("no audio left, no rows", 0, list.getChildCount());
	}

	/** Waits until the speaker has taken the whole file as a new stream on its music port. */
	static void streamed(File f, int before) throws Exception {
		// %040x pads the hash to 40 hex digits, because BigInteger drops leading zeros: a digest
		// starting with 0x0a would otherwise print only 39.
		String sha = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()))));
		// Both a new connection and the SHA-1 of the whole file are required, so an earlier stream
		// of the same file can't end the wait.
		until(() -> dev().getJSONObject("stream").getInt("connections") > before
				&& dev().getJSONObject("stream").getString("last_sha1").equals(sha));
	}

	@Test
	public void playerStreamsCountsTimePausesSkipsAndSetsVolume() throws Exception {
		File[] files = new File[2];
		// The lambda can't assign the local variable, so the created files are copied into the
		// array instead.
		sp_musicActivity music = tab(speaker(() -> System.arraycopy(tracks(80000, 120000), 0, files, 0, 2)), sp_musicActivity.class).get();
		ListView list = music.findViewById(R.id.listmusic);
		idle(0);
		// The connection count before play; streamed waits for it to rise.
		int before = dev().getJSONObject("stream").getInt("connections");
		list.performItemClick(list.getChildAt(1), 1, 1);
		sp_musicplayer player = next(music);
		TextView name = player.findViewById(R.id.musicname), time = player.findViewById(R.id.musicduration);
		assertEquals("Track 1", text(name));
		// One second of looper time lets the player start streaming.
		idle(1000);
		streamed(files[1], before);
		idle(3000);
		until(() -> dev().getJSONObject("play").getInt("on") == 1);
		idle(2000);
		assertEquals("00:00:02", text(time));
		assertEquals("00:00:15", text(player.findViewById(R.id.musiclen)));
		// The repeating broadcast advances the shown time by one second at once.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("repeating").setPackage(player.getPackageName()));
		idle(0);
		assertEquals("00:00:03", text(time));

		player.OnPlayBtn(null);
		until(() -> dev().getJSONObject("play").getInt("on") == 0);
		idle(2000);
		// While paused, two more seconds leave the time unchanged.
		assertEquals("00:00:03", text(time));
		player.OnPlayNext(null);
		assertEquals("Track 0", text(name));
		player.OnPlayPre(null);
		assertEquals("Track 1", text(name));
		View circle = player.findViewById(R.id.circlebtn);
		// Starting from circle_mode 0 set in setUp, three presses cycle through random, circle and
		// order.
		for (int icon : new int[] {R.drawable.randombtn, R.drawable.circlebtn, R.drawable.orderbtn}) {
			player.OnCircle(null);
			assertEquals(icon, shadowOf(circle.getBackground()).getCreatedFromResId());
		}
		player.OnVolume(null);
		SeekBar volume = player.findViewById(R.id.volumebar);
		// Runs what OnVolume posted before the bar is dragged.
		idle(0);
		drag(volume, 0.8f);
		until(() -> dev().getInt("volume") == volume.getProgress());
		assertTrue(volume.getProgress() > 70);

		// With play-all on, pressing play again streams Track 1 anew over a fresh connection.
		music.findViewById(R.id.allcheck).performClick();
		assertTrue(config.allplay);
		before = dev().getJSONObject("stream").getInt("connections");
		player.OnPlayBtn(null);
		idle(1000);
		streamed(files[1], before);
		player.OnPlayBtn(null);
		until(() -> dev().getJSONObject("play").getInt("on") == 0);
		// Once the file is gone, play fails with a toast.
		files[1].delete();
		player.OnPlayBtn(null);
		assertEquals(player.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void radioStationsAskTheSpeakerFirst() throws Exception {
		sp_mainActivity host = speaker(() -> {});
		// With control 1 in the device state, a station tap only shows the isplay toast and opens
		// no player.
		send(253, "{\"type\":0,\"control\":1,\"url\":\"\"}");
		sp_radioActivity radio = tab(host, sp_radioActivity.class).get();
		ListView list = radio.findViewById(R.id.listradio);
		idle(0);
		// Four stations, with Jazz Radio in row 2.
		assertEquals(4, list.getChildCount());
		assertEquals("Jazz Radio", title(list, 2, R.id.ruletitle));
		list.performItemClick(list.getChildAt(2), 2, 2);
		until(() -> radio.getString(R.string.isplay).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(radio).getNextStartedActivity());

		send(253, "{\"type\":0,\"control\":0,\"url\":\"\"}");
		list.performItemClick(list.getChildAt(2), 2, 2);
		// The player opens only after the device has answered, so the test waits for the started
		// intent.
		until(() -> shadowOf(radio).peekNextStartedActivity() != null);
		sp_musicplayer player = next(radio);
		assertEquals("Jazz Radio", text(player.findViewById(R.id.musicname)));
		assertEquals(player.getString(R.string.radio), text(player.findViewById(R.id.playtext)));
		player.OnPlayNext(null);
		// Next moves to the station in row 3.
		assertEquals(title(list, 3, R.id.ruletitle), text(player.findViewById(R.id.musicname)));
	}

	@Test
	public void danceTurnsMicrophoneLevelIntoLightUntilStopped() throws Exception {
		speaker(() -> {});
		// 16-bit little-endian samples: each pair of bytes is noise, then level.
		byte[] level = {40}, noise = {40};
		// The one-element arrays are holders that the anonymous source reads while the test
		// changes them.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				// Even bytes are the low byte (noise) and odd bytes the high byte (level). For
				// example, 40 and 40 make the sample 40 * 256 + 40 = 10280, while -3 and -3 make
				// 0xFDFD, which is -515.
				for (int i = offset; i < offset + size; i++)
					audio[i] = (i - offset) % 2 == 0 ? noise[0] : level[0];
				return size;
			}
		});
		sp_danceMusic dance = new sp_danceMusic();
		dance.start();
		// Message 1 starts the listening and message 2 stops it.
		dance.getHandler().sendEmptyMessage(1);
		idle(0);
		// A loud sample gives red at brightness 200.
		light(Color.rgb(250, 0, 0), 200);
		level[0] = 0;
		noise[0] = 100; // quiet: samples of 100 out of 32767
		light(Color.rgb(205, 162, 180), 20);
		level[0] = noise[0] = 40;
		light(Color.rgb(250, 0, 0), 200);
		// A sample of -515 still counts as quiet.
		level[0] = noise[0] = -3;
		light(Color.rgb(205, 162, 180), 20);
		dance.getHandler().sendEmptyMessage(2);
		idle(0);
		// The recording loop runs off the main looper, so real time, not looper time, must pass
		// for the stop to take effect and for any new reading to show.
		Thread.sleep(300);
		level[0] = 40;
		Thread.sleep(1000);
		// Loud input after the stop leaves the quiet colour, showing that nothing more is sent.
		light(Color.rgb(205, 162, 180), 20);
	}

	@Test
	public void tagViewDrawsTheColourIconOverRed() {
		TagView tag = new TagView(RuntimeEnvironment.getApplication());
		Bitmap icon = BitmapFactory.decodeResource(tag.getResources(), R.drawable.coloricon);
		// Twice the icon's size, so the corner outside the icon shows the red background.
		Bitmap drawn = Bitmap.createBitmap(icon.getWidth() * 2, icon.getHeight() * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawn);
		tag.draw(canvas);
		assertEquals(Color.RED, drawn.getPixel(drawn.getWidth() - 1, drawn.getHeight() - 1));
		int opaque = 0;
		// Only fully opaque icon pixels are compared, since partly transparent ones blend with the
		// red.
		for (int x = 0; x < icon.getWidth(); x++)
			for (int y = 0; y < icon.getHeight(); y++)
				if (Color.alpha(icon.getPixel(x, y)) == 255) {
					assertEquals(icon.getPixel(x, y), drawn.getPixel(x, y));
					opaque++;
				}
		// Requires enough compared pixels for the check to mean something.
		assertTrue(opaque > 100);
	}
}
