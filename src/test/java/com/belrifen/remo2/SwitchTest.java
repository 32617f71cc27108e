/*
 * Tests the switch screens and the system tab against two devices reached over HTTP: a six-port
 * strip and a plug whose list shows one port. Each test sets device state through command(), which
 * sends a numbered cmd with a URL-encoded JSON body. It then opens the tab host from the main
 * screen with the device id saved under "swid", builds single tabs with tab() and drives their
 * views. Results are checked on the screens, in the static fields of config, and in the device's
 * own state read back through status(). Device state outlives a test, so most tests restore it at
 * their end.
 */
package com.belrifen.remo2;

import static com.belrifen.remo2.Host.text;
import static com.belrifen.remo2.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The switch screens and the device system tab. */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {
	/**
	 * The ids are matched against config.curdev.m_id and config.sw. STRIP also names the strip's
	 * saved picture files and its shared-preference key.
	 */
	static final String STRIP = "SWP6010000000002", PLUG = "SWW1011000000003";
	/**
	 * status() appends "status" to these bases, and command() appends "?cmd=".
	 */
	static final String STRIP_URL = "http://127.0.0.2/", PLUG_URL = "http://127.0.0.3/";
	/**
	 * Set by open(); tab() uses it as the context of each tab's intent, so open must run first.
	 */
	sw_mainActivity tabs;

	@Before
	public void setUp() throws Exception {
		Host.phone();
		// config's fields are static and outlive a test in the same JVM. Clearing the rule list,
		// the six port states and cur_history_wat gives waits such as port_switch[2] == 1 a known
		// zero start.
		config.sw_rulelist.clear();
		config.port_switch = new int[6];
		config.cur_history_wat = 0;
	}

	/** The switch screens, opened from the main screen with the device a former pick saved. */
	void open(String id) throws Exception {
		// commit writes at once, so the main screen built next already finds this device as the
		// saved pick.
		RuntimeEnvironment.getApplication().getSharedPreferences("parameter", 0).edit().putString("swid", id).commit();
		AppCtrlActivity main = MainScreenTest.mainScreen();
		main.OnSwitch(null);
		tabs = Robolectric.buildActivity(sw_mainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Confirms that the saved pick, not some other found device, became the current device.
		assertEquals(id, config.curdev.m_id);
	}

	/** A tab's screen, started as the tab host starts it. */
	<T extends Activity> ActivityController<T> tab(Class<T> screen) {
		// A bare intent with no extras, as the tab host sends; setup() runs create, start and
		// resume.
		return Robolectric.buildActivity(screen, new Intent(tabs, screen)).setup();
	}

	/** The screen an Activity started last. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checking the class first makes a wrong target fail here with a clear message instead of
		// later in the build.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** What the device holds now (its GET /status hook). */
	static JSONObject status(String url) {
		try {
			// Checked exceptions are wrapped so that status() can be called inside the
			// BooleanSupplier lambdas given to Host.until.
			return new JSONObject(Host.get(url + "status"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The test's own command to a device, to set up or put back its state. */
	static JSONObject command(String url, int cmd, String json) throws Exception {
		// The JSON holds quotes, braces and commas, so it is URL-encoded. For example, ports(3, 1)
		// sends cmd=200 with {"Num":"3","Status":"1"} encoded.
		return new JSONObject(Host.get(url + "?cmd=" + cmd + "&json=" + URLEncoder.encode(json, "UTF-8")));
	}

	/**
	 * Num counts from 1: ports(3, 1) is what the app later shows as port_switch[2] == 1. The tests
	 * use ports(0, 0) before and after a run, and then expect only the ports they turned on to be
	 * on.
	 */
	static void ports(int num, int on) throws Exception {
		command(STRIP_URL, 200, "{\"Num\":\"" + num + "\",\"Status\":\"" + on + "\"}");
	}

	static void idle() {
		// Runs only tasks that are due now without moving the clock; delayed posts need idleFor,
		// as in untilLater and later.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	/** Runs the main looper, its clock moving on, until cond holds (for delayed posts). */
	static void untilLater(BooleanSupplier cond, long ms) throws InterruptedException {
		// Each poll moves the looper clock 100 ms, so a post delayed 2 s runs after about 20
		// polls. ms is handed to Host.until as its limit.
		Host.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return cond.getAsBoolean();
		}, ms);
	}

	/** The row of a list at a position, scrolled into view. */
	static View row(ListView list, int position) {
		// getChildAt counts only the visible children, so the first visible position is
		// subtracted: position 4 with row 2 first on screen is child 2.
		list.setSelection(position);
		idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types text into the latest dialog's (first) edit field and confirms it. */
	static void answer(String text) {
		// The dialog's view is either the edit field itself or a LinearLayout whose first child is
		// the field. The price dialog has its unit spinner at child 1.
		View form = shadowOf(dialog()).getView();
		((EditText) (form instanceof EditText ? form : ((LinearLayout) form).getChildAt(0))).setText(text);
		ok(dialog());
	}

	static void ok(AlertDialog dlg) {
		click(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Picks a device in the device picker that is showing. */
	static void pick(String id) {
		ListView devs = dialog().findViewById(R.id.devlistview);
		// The picker lists config.sw in order, so the device's index there is its item position;
		// the click passes a null view.
		int at = config.sw.indexOf(MainScreenTest.find(config.sw, id));
		devs.performItemClick(null, at, at);
		idle();
	}

	static int picture(View row) {
		// The resource id the picture was created from, compared with the default pictures pic1 +
		// 3 * i.
		return shadowOf(((ImageView) row.findViewById(R.id.imgpic)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void portsShowTheDeviceAndSwitchOnAndOff() throws Exception {
		ports(0, 0);
		ports(3, 1);
		open(STRIP);
		sw_socketActivity sockets = tab(sw_socketActivity.class).get();
		ListView list = sockets.findViewById(R.id.socketlist);
		// The port states reach config.port_switch through the app's own async read, so the test
		// waits before checking rows.
		Host.until(() -> config.port_switch[2] == 1, 15000);
		JSONArray pname = status(STRIP_URL).getJSONArray("pname");
		for (int i = 0; i < 6; i++) {
			assertEquals(pname.getString(i), text(row(list, i), R.id.socketname));
			assertEquals(i == 2, ((ToggleButton) row(list, i).findViewById(R.id.switchbtn)).isChecked());
			// Default pictures step three drawable ids per row: row 0 is pic1, row 1 is pic1 + 3,
			// and row 5 is pic1 + 15.
			assertEquals(R.drawable.pic1 + 3 * i, picture(row(list, i)));
		}
		assertEquals(status(STRIP_URL).getString("name"), text(sockets, R.id.choosedev));

		// Turning on row 1 must reach the device and enable that row's timer button.
		click(row(list, 1).findViewById(R.id.switchbtn));
		Host.until(() -> config.port_switch[1] == 1, 15000);
		assertEquals(1, status(STRIP_URL).getJSONArray("status").getInt(1));
		assertTrue(row(list, 1).findViewById(R.id.timerbtn).isEnabled());
		click(row(list, 2).findViewById(R.id.switchbtn));
		Host.until(() -> config.port_switch[2] == 0, 15000);
		assertEquals(0, status(STRIP_URL).getJSONArray("status").getInt(2));
		assertFalse(((ToggleButton) row(list, 2).findViewById(R.id.switchbtn)).isChecked());
		// port 1 as master takes ports 2 and 3 along: the list shows what the strip did
		command(STRIP_URL, 202, "{\"master\":[1,0,0,2,2,2]}");
		click(row(list, 0).findViewById(R.id.switchbtn));
		Host.until(() -> config.port_switch[0] == 1, 15000);
		assertEquals(1, config.port_switch[2]);
		assertTrue(((ToggleButton) row(list, 2).findViewById(R.id.switchbtn)).isChecked());
		// Clears every master link and turns all ports off so later tests find the strip as they
		// expect.
		command(STRIP_URL, 202, "{\"master\":[2,2,2,2,2,2]}");
		ports(0, 0);

		// After switching to the plug, the same list is refilled with its single port.
		sockets.OnSelDev(null);
		pick(PLUG);
		Host.until(() -> list.getAdapter().getCount() == 1, 15000);
		assertEquals(status(PLUG_URL).getString("name"), text(row(list, 0), R.id.socketname));
	}

	@Test
	public void portTimerSetReadBackAndCancel() throws Exception {
		// Port 4 is row 3 and the key "4" in the device's timers.
		ports(4, 1);
		open(STRIP);
		sw_socketActivity sockets = tab(sw_socketActivity.class).get();
		ListView list = sockets.findViewById(R.id.socketlist);
		Host.until(() -> config.port_switch[3] == 1, 15000);
		click(row(list, 3).findViewById(R.id.timerbtn));
		sw_timerActivity timer = next(sockets, sw_timerActivity.class);
		assertEquals(status(STRIP_URL).getJSONArray("pname").getString(3), text(timer, R.id.portname));
		timer.OnSetTimer(null);
		TimePickerDialog pick = (TimePickerDialog) dialog();
		// 1 h 30 min is 5400 s. The device must report more than 5390 s, which allows a few
		// seconds of countdown before the check.
		pick.updateTime(1, 30);
		ok(pick);
		Host.until(() -> text(timer, R.id.timetext).equals("01:30:00"), 15000);
		assertTrue(status(STRIP_URL).getJSONObject("timers").getInt("4") > 5390);

		click(row(list, 3).findViewById(R.id.timerbtn));
		sw_timerActivity again = next(sockets, sw_timerActivity.class);
		// The reopened timer counts down, so anything from 01:29:00 to 01:30:00 is accepted.
		Host.until(() -> text(again, R.id.timetext).matches("01:(29:[0-5]\\d|30:00)"), 15000);
		again.OnCancelTimer(null);
		Host.until(() -> !status(STRIP_URL).optJSONObject("timers").has("4"), 15000);
		Host.until(() -> text(again, R.id.timetext).equals("00:00:00"), 15000);
		ports(4, 0);
	}

	@Test
	public void portNameReachesTheDeviceAndPictureIsSavedPerDevice() throws Exception {
		// Kept so the name can be put back through command 201 at the end.
		String old = status(STRIP_URL).getJSONArray("pname").getString(2);
		open(STRIP);
		sw_socketActivity sockets = tab(sw_socketActivity.class).get();
		ListView list = sockets.findViewById(R.id.socketlist);
		Host.until(() -> list.getChildCount() > 0, 15000);
		click(row(list, 2));
		assertEquals(old, ((EditText) shadowOf(dialog()).getView()).getText().toString());
		answer("Desk lamp");
		Host.until(() -> text(row(list, 2), R.id.socketname).equals("Desk lamp"), 15000);
		assertEquals("Desk lamp", status(STRIP_URL).getJSONArray("pname").getString(2));
		click(row(list, 2));
		// An empty name is refused with the nameisempty toast.
		answer("");
		assertEquals(sockets.getString(R.string.nameisempty), toast());
		// Here port 3 addresses row 2. In setupDialogRestoresRegistersAndDeletes, port 0 renames
		// the device itself.
		command(STRIP_URL, 201, "{\"port\":3,\"name\":\"" + old + "\"}");

		// A 400x300 PNG is served for a content URI, so the gallery result below can be read
		// through the content resolver.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picked = Uri.parse("content://media/external/images/media/42");
		shadowOf(sockets.getContentResolver()).registerInputStreamSupplier(picked,
				() -> new ByteArrayInputStream(png.toByteArray()));
		click(row(list, 4).findViewById(R.id.imgpic));
		Intent gallery = shadowOf(sockets).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(sockets).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// The file is named after the device id and the 1-based row: row 4 gives STRIP_5.jpg. Its
		// path is stored at index 4 of a JSON array kept in config.sharedPreferences under the
		// device id.
		File saved = new File(sockets.getFilesDir(), STRIP + "_5.jpg");
		assertTrue(saved.exists());
		assertEquals(saved.getPath(), new JSONArray(config.sharedPreferences.getString(STRIP, "")).getString(4));
		Bitmap shown = ((BitmapDrawable) ((ImageView) row(list, 4).findViewById(R.id.imgpic)).getDrawable()).getBitmap();
		// The picked picture is scaled to config.PicFix pixels wide before it is shown.
		assertEquals(config.PicFix, shown.getWidth());

		// A fresh tab must load row 4's picture from the saved file, while row 3 keeps its default
		// pic1 + 9.
		ListView again = tab(sw_socketActivity.class).get().findViewById(R.id.socketlist);
		Host.until(() -> again.getChildCount() > 0, 15000);
		assertTrue(((ImageView) row(again, 4).findViewById(R.id.imgpic)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.pic1 + 3 * 3, picture(row(again, 3)));
	}

	@Test
	public void powerNowMasterPortAndPrice() throws Exception {
		ports(0, 0);
		ports(1, 1);
		ports(3, 1);
		command(STRIP_URL, 202, "{\"master\":[2,2,2,2,2,2]}");
		command(STRIP_URL, 205, "{\"cash\":0.1,\"unit\":0}");
		open(STRIP);
		sw_powerActivity power = tab(sw_powerActivity.class).get();
		// With ports 1 and 3 on, a reading of 170 to 189 W is expected.
		Host.until(() -> text(power, R.id.watttext).matches("1[78]\\d W"), 15000);
		int w = Integer.parseInt(text(power, R.id.watttext).split(" ")[0]);
		// Amps are watts over 230, printed with two decimals: 184 W gives "0.80 A".
		assertEquals(String.format("%.2f A", w / 230f), text(power, R.id.amptext));
		LinearLayout list = power.findViewById(R.id.portlist);
		assertEquals(6, list.getChildCount());
		JSONArray pname = status(STRIP_URL).getJSONArray("pname");
		String first = ((TextView) list.getChildAt(0)).getText().toString();
		// An on port shows its name, two spaces and 228.0 to 231.9 V; row 1 is off and shows 0.0
		// V.
		assertTrue(first, first.matches(pname.getString(0) + "  2(2[89]|3[01])\\.\\d V"));
		assertEquals(pname.getString(1) + "  0.0 V", ((TextView) list.getChildAt(1)).getText().toString());
		// Unit 0 prints the yen sign; unit 2, chosen below, prints the euro sign.
		assertEquals("0.10 \u00a5/kWh", text(power, R.id.cashtext));

		RadioGroup master = power.findViewById(R.id.mastergroup);
		// With every master entry at 2, the button with id 1 is checked. Tapping child 2 makes
		// master[1] 1 and every other entry 0, and a fresh tab reads this back as id 3.
		assertEquals(7, master.getChildCount());
		assertEquals(1, master.getCheckedRadioButtonId());
		click(master.getChildAt(2));
		Host.until(() -> config.master[1] == 1, 15000);
		assertEquals("[0,1,0,0,0,0]", status(STRIP_URL).getJSONArray("master").toString());
		power.OnCash(null);
		((Spinner) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).setSelection(2);
		answer("0.25");
		Host.until(() -> text(power, R.id.cashtext).equals("0.25 \u20ac/kWh"), 15000);
		assertEquals(0.25, status(STRIP_URL).getDouble("cash"), 0.0001);
		assertEquals(2, status(STRIP_URL).getInt("unit"));

		// config is reset so that the second tab can only show id 3 and the euro price by reading
		// them from the device.
		Arrays.fill(config.master, 2);
		config.cash = 0.1f;
		config.unit = 0;
		sw_powerActivity again = tab(sw_powerActivity.class).get();
		RadioGroup read = again.findViewById(R.id.mastergroup);
		Host.until(() -> read.getCheckedRadioButtonId() == 3 && text(again, R.id.cashtext).equals("0.25 \u20ac/kWh"), 15000);

		power.OnCash(null);
		// An empty price fails with the failed toast, and the device keeps 0.25.
		answer("");
		assertEquals(power.getString(R.string.failed), toast());
		assertEquals(0.25, status(STRIP_URL).getDouble("cash"), 0.0001);
		command(STRIP_URL, 202, "{\"master\":[2,2,2,2,2,2]}");
		command(STRIP_URL, 205, "{\"cash\":0.1,\"unit\":0}");
		ports(0, 0);
	}

	/** Checks the chart against the device's own series (newest last) from index from on. */
	static void chart(int points, int type, int from) throws Exception {
		// Command 510 returns the device's series for a type. The week view reads type 1 from
		// index 23, so its seven points are entries 23 to 29, the same series the month view reads
		// from 0.
		JSONArray data = command(STRIP_URL, 510, "{\"type\":" + type + "}").getJSONObject("data").getJSONArray("data");
		assertEquals(points, config.max_x);
		for (int i = 0; i < points; i++)
			assertEquals(data.getDouble(from + i), config.lineData[i], 0.0005);
	}

	@Test
	public void energyHistoryOfDayWeekMonthAndYear() throws Exception {
		ports(0, 0);
		open(STRIP);
		sw_wattActivity energy = tab(sw_wattActivity.class).get();
		// The "(kWh)" suffix marks the day chart as loaded.
		Host.until(() -> text(energy, R.id.cyctime).endsWith("(kWh)"), 15000);
		chart(24, 0, 0);
		Calendar now = Calendar.getInstance();
		// The newest of the 24 hourly labels is the current hour.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) + ":00", config.cood_x[23]);

		WattView bars = energy.findViewById(R.id.wattview);
		int width = config.start_x + (config.chart_width + config.chart_interval) * 24;
		assertEquals(width, bars.getLayoutParams().width);
		List<float[]> rects = new ArrayList<>();
		// This Canvas records the left and top of each drawRect instead of painting. The first
		// five rects are drawn before the 24 bars.
		bars.draw(new Canvas(Bitmap.createBitmap(width, config.end_y + 70, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				rects.add(new float[] {left, top});
			}
		});
		assertEquals(5 + 24, rects.size());
		for (int i = 0; i < 24; i++) {
			float[] bar = rects.get(5 + i);
			assertEquals(config.start_x + (config.chart_width + config.chart_interval) * i, bar[0], 0.01);
			// The bar top is scaled linearly: top = end_y - (end_y - start_y) * value / max_y. A
			// value of max_y reaches start_y, and 0 stays at end_y.
			assertEquals(config.end_y - (config.end_y - config.start_y) * config.lineData[i] / config.max_y, bar[1], 0.01);
			assertTrue(bar[1] >= config.start_y);
		}
		// Six axis labels run from max_y down to 0.000, each with three decimals.
		List<String> labels = SensorTest.drawn(energy.findViewById(R.id.wattcor));
		assertEquals(6, labels.size());
		assertEquals(String.format("%.3f", config.max_y), labels.get(0));
		assertEquals("0.000", labels.get(5));

		click(energy.findViewById(R.id.radio2));
		Host.until(() -> config.max_x == 7, 15000);
		chart(7, 1, 23);
		int[] days = {R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat};
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes an array that starts with sun.
		assertEquals(energy.getString(days[now.get(Calendar.DAY_OF_WEEK) - 1]), config.cood_x[6]);
		click(energy.findViewById(R.id.radio3));
		chart(30, 1, 0);
		assertEquals(String.format("%02d", now.get(Calendar.DAY_OF_MONTH)), config.cood_x[29]);
		click(energy.findViewById(R.id.radio4));
		Host.until(() -> config.max_x == 12, 15000);
		chart(12, 2, 0);
		// Calendar.MONTH counts from 0, so 1 is added for the two-digit label.
		assertEquals(String.format("%02d", now.get(Calendar.MONTH) + 1), config.cood_x[11]);
		assertEquals(2, config.cur_type_wat);
	}

	static JSONArray rules(String url) {
		return status(url).optJSONArray("rules");
	}

	/** Lets the rule list's delayed read run. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void rulesListedAddedEditedAndDeletedWholeList() throws Exception {
		StringBuilder four = new StringBuilder("{\"rule\":[");
		// Rule i starts at 0i:00 and stops at 0i:30, runs Monday to Friday, is enabled when i is
		// odd, and takes row 2 along with row 0 when i is odd. So "Rule 1" lists pname[0] and
		// pname[2] and shows workday.
		for (int i = 0; i < 4; i++)
			four.append(i == 0 ? "" : ",").append(String.format("{\"en\":%d,\"port\":[1,0,%d,0,0,0],"
					+ "\"time\":[\"0%d:00\",\"0%d:30\"],\"day\":[0,1,1,1,1,1,0],\"rname\":\"Rule %d\"}", i % 2, i % 2, i, i, i));
		command(STRIP_URL, 203, four.append("]}").toString());
		open(STRIP);
		ActivityController<sw_RuleListActivity> screen = tab(sw_RuleListActivity.class);
		sw_RuleListActivity list = screen.get();
		ListView rows = list.findViewById(R.id.listrule);
		// The list's read is posted with a delay, so one second of looper time must pass before
		// the count can reach 4.
		later();
		Host.until(() -> rows.getAdapter().getCount() == 4, 15000);
		View second = row(rows, 1);
		assertEquals("Rule 1", text(second, R.id.rulename));
		assertEquals("01:00", text(second, R.id.starttext));
		assertEquals("01:30", text(second, R.id.stoptext));
		assertEquals(list.getString(R.string.workday), text(second, R.id.textday));
		assertEquals(config.curdev.pname[0] + "," + config.curdev.pname[2], text(second, R.id.textport));
		View add = list.findViewById(R.id.addrule);
		// The add button shows with four rules and hides at five, as checked after the save below.
		assertEquals(View.VISIBLE, add.getVisibility());

		list.OnRuleAdd(null);
		// Pausing the list lets resume() reload it, as when the editor returns.
		screen.pause();
		sw_RuleEditActivity edit = next(list, sw_RuleEditActivity.class);
		edit.OnRuleSave(null);
		assertTrue(edit.isFinishing());
		Host.until(() -> rules(STRIP_URL).length() == 5, 15000);
		// A rule saved without edits goes to the device as 06:00 to 12:00.
		assertEquals("[\"06:00\",\"12:00\"]", rules(STRIP_URL).getJSONObject(4).getJSONArray("time").toString());
		screen.resume();
		later();
		Host.until(() -> add.getVisibility() == View.GONE, 15000);
		assertEquals(5, rows.getAdapter().getCount());

		click(row(rows, 4));
		screen.pause();
		edit = next(list, sw_RuleEditActivity.class);
		// Clearing the stop check sends "FF:FF" as the stop time and hides stoptext; checkday1
		// sets day[1], shown as mon alone.
		edit.findViewById(R.id.checkoff).performClick();
		edit.findViewById(R.id.checkday1).performClick();
		edit.OnRuleSave(null);
		Host.until(() -> rules(STRIP_URL).optJSONObject(4).optJSONArray("time").optString(1).equals("FF:FF"), 15000);
		assertEquals(1, rules(STRIP_URL).getJSONObject(4).getJSONArray("day").getInt(1));
		screen.resume();
		later();
		Host.until(() -> text(row(rows, 4), R.id.textday).equals(list.getString(R.string.mon)), 15000);
		assertEquals(View.GONE, row(rows, 4).findViewById(R.id.stoptext).getVisibility());

		// Long press opens an item list, and item 1 deletes. The device then holds four rules with
		// "Rule 1" first, and the add button shows again.
		row(rows, 0).performLongClick();
		idle();
		shadowOf(dialog()).clickOnItem(1);
		Host.until(() -> rules(STRIP_URL).length() == 4, 15000);
		assertEquals("Rule 1", rules(STRIP_URL).getJSONObject(0).getString("rname"));
		assertEquals(View.VISIBLE, add.getVisibility());
		assertEquals(4, rows.getAdapter().getCount());

		list.OnRuleAdd(null);
		edit = next(list, sw_RuleEditActivity.class);
		// With both the start and stop checks cleared, saving is refused with the opmsg toast. The
		// editor stays open and the list keeps four rules.
		edit.findViewById(R.id.checkon).performClick();
		edit.findViewById(R.id.checkoff).performClick();
		edit.OnRuleSave(null);
		assertEquals(edit.getString(R.string.opmsg), toast());
		assertFalse(edit.isFinishing());
		assertEquals(4, config.sw_rulelist.size());
		command(STRIP_URL, 203, "{\"rule\":[]}");
	}

	@Test
	public void devicePickerOnRuleAndSystemTabsSwitchesAndSavesTheDevice() throws Exception {
		// The rule has no start time (FF:FF) and runs Sunday and Saturday, so it is shown as
		// playday with starttext hidden.
		command(PLUG_URL, 203, "{\"rule\":[{\"en\":1,\"port\":[1,0,0,0,0,0],\"time\":[\"FF:FF\",\"23:00\"],"
				+ "\"day\":[1,0,0,0,0,0,1],\"rname\":\"Night\"}]}");
		open(STRIP);
		sw_RuleListActivity list = tab(sw_RuleListActivity.class).get();
		ListView rows = list.findViewById(R.id.listrule);
		list.OnSelDev(null);
		pick(PLUG);
		// Picking in the rule tab changes config.curdev and saves the id under "swid" for the next
		// start.
		assertEquals(PLUG, config.curdev.m_id);
		assertEquals(PLUG, config.sharedPreferences.getString("swid", ""));
		assertEquals(config.curdev.m_name, text(list, R.id.choosedev));
		later();
		Host.until(() -> rows.getAdapter().getCount() == 1, 15000);
		assertEquals("Night", text(row(rows, 0), R.id.rulename));
		assertEquals(list.getString(R.string.playday), text(row(rows, 0), R.id.textday));
		assertEquals(View.GONE, row(rows, 0).findViewById(R.id.starttext).getVisibility());
		command(PLUG_URL, 203, "{\"rule\":[]}");

		setActivity system = tab(setActivity.class).get();
		assertEquals(config.curdev.m_name, text(system, R.id.choosebtn));
		// netbtn shows for the plug and hides once the strip is picked.
		assertEquals(View.VISIBLE, system.findViewById(R.id.netbtn).getVisibility());
		system.OnSelDev(null);
		pick(STRIP);
		// cur_sw indexes config.sw and must follow the pick along with curdev.
		assertEquals(STRIP, config.sw.get(config.cur_sw).m_id);
		assertEquals(STRIP, config.curdev.m_id);
		assertEquals(STRIP, config.sharedPreferences.getString("swid", ""));
		assertEquals(config.curdev.m_name, text(system, R.id.choosebtn));
		assertEquals(View.GONE, system.findViewById(R.id.netbtn).getVisibility());
	}

	@Test
	public void aboutUpgradeAndHelpOfTheSystemTab() throws Exception {
		open(STRIP);
		setActivity system = tab(setActivity.class).get();
		assertEquals(R.drawable.abouticon2,
				shadowOf(((ImageView) system.findViewById(R.id.imageabout)).getDrawable()).getCreatedFromResId());
		system.OnAbout(null);
		aboutActivity about = next(system, aboutActivity.class);
		JSONObject dev = status(STRIP_URL);
		// The about screen shows the device's mac, id, sak and ver as the device reports them.
		assertEquals(dev.getString("mac"), text(about, R.id.textmac));
		assertEquals(STRIP, text(about, R.id.textpid));
		assertEquals(dev.getString("sak"), text(about, R.id.textsn));
		assertEquals(dev.getString("ver"), text(about, R.id.textver));
		assertEquals(View.VISIBLE, about.findViewById(R.id.update).getVisibility());
		click(about.findViewById(R.id.update));
		// The upgrade result arrives through delayed posts, so the looper clock is moved while
		// waiting for the toast.
		untilLater(() -> about.getString(R.string.upgradesuccessful).equals(toast()), 60000);
		assertEquals(dev.getString("nver"), status(STRIP_URL).getString("ver"));
		assertEquals(dev.getString("nver"), config.curdev.m_ver);
		// Puts the strip's old version back through its control hook.
		Host.get(STRIP_URL + "control?ver=" + dev.getString("ver"));

		system.OnSelDev(null);
		pick(PLUG);
		system.OnAbout(null);
		aboutActivity plug = next(system, aboutActivity.class);
		String ver = status(PLUG_URL).getString("ver");
		click(plug.findViewById(R.id.update));
		// The plug's upgrade ends with upgradedataerror and leaves its version unchanged.
		untilLater(() -> plug.getString(R.string.upgradedataerror).equals(toast()), 60000);
		assertEquals(ver, status(PLUG_URL).getString("ver"));
		// With ver 1.9 and nver 1.10, the update button must still show, so 1.10 counts as newer;
		// plain string order would put "1.10" first.
		config.curdev.m_ver = "1.9";
		config.curdev.m_nver = "1.10";
		system.OnAbout(null);
		assertEquals(View.VISIBLE, next(system, aboutActivity.class).findViewById(R.id.update).getVisibility());

		system.OnHelp(null);
		// Help is an ACTION_VIEW intent to a fixed page.
		Intent help = shadowOf(system).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://help-server.example/help/power-control", help.getDataString());
	}

	/** Opens the setup dialog of the system tab and taps one of its buttons. */
	static void setup(setActivity system, int button, int text) {
		// The same deletebtn reads regtoserver or delfromserver depending on the device's state,
		// so its label is checked before the tap.
		system.OnRegistDev(null);
		Button tap = dialog().findViewById(button);
		assertEquals(system.getString(text), tap.getText().toString());
		click(tap);
	}

	@Test
	public void setupDialogRestoresRegistersAndDeletes() throws Exception {
		// Port 0 renames the device and port 2 renames row 1, so the reset can be seen to bring
		// back "STRIP" and "PORT1".
		command(STRIP_URL, 201, "{\"port\":0,\"name\":\"Hall strip\"}");
		command(STRIP_URL, 201, "{\"port\":2,\"name\":\"Radio\"}");
		// The plug is hidden from discovery so only the strip is found; finally turns discovery
		// back on.
		Host.get(PLUG_URL + "control?discovery=0");
		try {
			// Prepares the account through Host.cloud and stores it as the saved login, so opening
			// the switch screens logs in.
			Host.cloud(110, "{\"username\":\"switches@home.example\",\"password\":\"pw5\",\"name\":\"\",\"oem\":1}");
			Host.savedLogin("switches@home.example", "pw5");
			open(STRIP);
			// logged in: the login registered the strip, and the account's device list came
			Host.until(() -> config.isServer && config.curdev.isList, 20000);
			setActivity system = tab(setActivity.class).get();
			assertEquals("Hall strip", text(system, R.id.choosebtn));
			setup(system, R.id.resetbtn, R.string.resetdevice);
			Host.until(() -> system.getString(R.string.restoresuccessful).equals(toast()), 15000);
			assertEquals("STRIP", status(STRIP_URL).getString("name"));
			assertEquals("PORT1", status(STRIP_URL).getJSONArray("pname").getString(1));
			assertEquals("STRIP", text(system, R.id.choosebtn));
			assertEquals("STRIP", config.sw_listItem.get(config.cur_sw).get("ItemTitle"));
			assertEquals("PORT1", config.curdev.pname[1]);

			// as discovery saw it the strip is unregistered: the server already has it
			assertFalse(config.curdev.isregiste);
			// The server already has the strip, so registering reports havereged and yet marks the
			// device registered.
			setup(system, R.id.deletebtn, R.string.regtoserver);
			Host.until(() -> system.getString(R.string.havereged).equals(toast()), 15000);
			assertTrue(config.curdev.isregiste);
			setup(system, R.id.deletebtn, R.string.delfromserver);
			Host.until(() -> system.getString(R.string.delsuccess).equals(toast()), 15000);
			assertFalse(config.curdev.isregiste);
			// After the delete, a new registration ends with loginsuccessful and sets the device's
			// own register flag to 1.
			setup(system, R.id.deletebtn, R.string.regtoserver);
			Host.until(() -> system.getString(R.string.loginsuccessful).equals(toast()), 15000);
			assertTrue(config.curdev.isregiste);
			Host.until(() -> status(STRIP_URL).optInt("register") == 1, 15000);
			setup(system, R.id.deletebtn, R.string.delfromserver);
			Host.until(() -> system.getString(R.string.delsuccess).equals(toast()), 15000);
			// Deleting from the server leaves the strip selected in config.sw.
			assertEquals(STRIP, config.sw.get(config.cur_sw).m_id);
		} finally {
			// Runs even when an assertion fails, so discovery and the register flag do not leak
			// into later tests.
			Host.get(PLUG_URL + "control?discovery=1");
			Host.get(STRIP_URL + "control?register=0");
		}
	}

	@Test
	public void deviceWifiJoinsANetworkWithItsPassword() throws Exception {
		// The plug's current network is kept so finally can rejoin it.
		JSONObject home = status(PLUG_URL).getJSONObject("wifi");
		Host.get(STRIP_URL + "control?discovery=0");
		try {
			open(PLUG);
			// The rule tab is paused now and resumed at the end, after the switch list has
			// emptied.
			ActivityController<sw_RuleListActivity> rules = tab(sw_RuleListActivity.class).pause();
			setActivity system = tab(setActivity.class).get();
			system.OnNet(null);
			netActivity net = next(system, netActivity.class);
			ListView nets = net.findViewById(R.id.netlist);
			Host.until(() -> nets.getAdapter().getCount() == 4, 15000);
			assertEquals("Office", text(row(nets, 1), R.id.netname));
			assertEquals("WPA/WPA2-AES", text(row(nets, 1), R.id.secmode));

			nets.performItemClick(row(nets, 1), 1, 1);
			AlertDialog ask = dialog();
			// The plug refuses "short": the busy dialog closes, the password dialog stays the
			// latest, the network is unchanged and the screen stays open.
			answer("short");
			net.GetSignal();
			Dialog busy = ShadowDialog.getLatestDialog();
			Host.until(() -> !busy.isShowing(), 15000);
			assertEquals("refused by the device: no message", ask, dialog());
			assertEquals(home.getString("ssid"), status(PLUG_URL).getJSONObject("wifi").getString("ssid"));
			assertFalse(net.isFinishing());

			nets.performItemClick(row(nets, 1), 1, 1);
			AlertDialog again = dialog();
			answer("office-pass-1");
			// A valid password makes the plug join "Office" and brings up a new dialog. Confirming
			// it finishes the screen and empties config.sw and sw_listItem.
			Host.until(() -> dialog() != again, 15000);
			assertEquals("Office", status(PLUG_URL).getJSONObject("wifi").getString("ssid"));
			ok(dialog());
			assertTrue(net.isFinishing());
			assertEquals(0, config.sw.size());
			assertEquals(0, config.sw_listItem.size());
			// back on the tabs, the rule tab shows again with no switch left
			rules.resume();
		} finally {
			Host.get(STRIP_URL + "control?discovery=1");
			// Command 1 with the saved ssid and password puts the plug back on its first network.
			command(PLUG_URL, 1, "{\"mode\":1,\"ssid\":\"" + home.getString("ssid") + "\",\"password\":\""
					+ home.getString("password") + "\",\"security\":5}");
		}
	}
}
