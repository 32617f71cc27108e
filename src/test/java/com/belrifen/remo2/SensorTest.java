/*
 * Robolectric tests of the sensor hub screens, run against the hub server at 127.0.0.4. setUp
 * gives each test fresh app state and clears the sensor lists that resetApp leaves alone. It then
 * learns the four sensor ids from the hub's status and empties the hub's rule list, which tearDown
 * empties again. Tests reach the screens through sensorScreen and monitor, and check results both
 * in the views and on the hub through status and hub. Names, registration and versions changed on
 * the hub are put back in finally blocks.
 */
package com.belrifen.remo2;

import static com.belrifen.remo2.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sensor hub's screens: readings, history, rules, system tab. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {
	/**
	 * Base URL of the hub server; status and hub append their paths to it.
	 */
	static final String HUB = "http://127.0.0.4/";
	/**
	 * The hub's sensor ids, set in setUp from the prefix of each id.
	 */
	String rf, temp, humid, pres;

	@Before
	public void setUp() throws Exception {
		Host.phone();
		config.trigdetector.clear();
		config.sr_rulelist.clear();
		config.tagdev.clear();
		// Sorts ids by prefix: 01 goes to rf, 02 to temp, 03 to humid, and any other prefix to
		// pres. If two ids share a kind, the last one iterated wins.
		for (Iterator<String> it = status().getJSONObject("values").keys(); it.hasNext();) {
			String id = it.next();
			if (id.startsWith("01"))
				rf = id;
			else if (id.startsWith("02"))
				temp = id;
			else if (id.startsWith("03"))
				humid = id;
			else
				pres = id;
		}
		// Command 230 replaces the hub's rule array. An empty one means rule counts in the tests
		// start from zero.
		hub(230, "{\"rule\":[]}");
	}

	@After
	public void tearDown() throws Exception {
		hub(230, "{\"rule\":[]}");
	}

	static JSONObject status() throws Exception {
		return new JSONObject(Host.get(HUB + "status"));
	}

	static JSONObject hub(int cmd, String json) throws Exception {
		// Same request shape as Host.cloud, but sent to the hub.
		return new JSONObject(Host.get(HUB + "?cmd=" + cmd + "&json=" + URLEncoder.encode(json, "UTF-8")));
	}

	/** Discovery on the main screen, its sensor button (the main screen paused behind), the sensor screen. */
	static ActivityController<sr_mainActivity> sensorScreen() throws Exception {
		ActivityController<AppCtrlActivity> home = Robolectric.buildActivity(AppCtrlActivity.class).setup();
		Host.until(() -> home.get().findViewById(R.id.mainpage).getVisibility() == View.VISIBLE, 20000);
		home.get().OnSensor(null);
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		// Pauses the main screen before building the sensor screen, as it would be behind a new
		// Activity. The controller is returned so tests can pause and resume the sensor screen.
		home.pause();
		return Robolectric.buildActivity(sr_mainActivity.class, open).setup();
	}

	/**
	 * Turns checked exceptions into AssertionErrors, so the call can sit inside Host.until
	 * conditions.
	 */
	static JSONArray hubRules() {
		try {
			return status().getJSONArray("rules");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Asserts that from started the expected Activity class, then builds that Activity with the
	 * same Intent so its extras pass through.
	 */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static View row(ListView list, int i) {
		// populateItems lays out the rows so that getChildAt works. i counts visible children,
		// which equals the adapter position while all rows fit.
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	sr_monitorActivity monitor() throws Exception {
		sr_monitorActivity mon = Robolectric.buildActivity(sr_monitorActivity.class).setup().get();
		ListView list = mon.findViewById(R.id.sensorlist);
		// The monitor shows one row per sensor, so four rows mean the hub's readings have arrived.
		Host.until(() -> list.getAdapter().getCount() == 4, 15000);
		return mon;
	}

	@Test
	public void readingsListedWithIconsAndRefreshedFromTheHub() throws Exception {
		// These readings are set before the screen opens: 1235 shows as 23.5 ℃, 101325 as 1013.3
		// mbar, and 45 as 45 %.
		Host.get(HUB + "control?sensor=" + temp + "&data=1235");
		Host.get(HUB + "control?sensor=" + pres + "&data=101325");
		Host.get(HUB + "control?sensor=" + humid + "&data=45");
		sensorScreen();
		sr_monitorActivity mon = monitor();
		ListView list = mon.findViewById(R.id.sensorlist);
		assertEquals(config.sr.get(0).m_name, text(mon, R.id.monitordev));
		// Rows follow the order rf, temp, humid, pres. The infrared row has no reading text to
		// check.
		int[] icons = {R.drawable.infrared_big, R.drawable.temp_big, R.drawable.humidity_big, R.drawable.pressure};
		String[] data = {null, "23.5 ℃", "45 %", "1013.3 mbar"};
		JSONObject names = status().getJSONObject("snames");
		String[] ids = {rf, temp, humid, pres};
		for (int i = 0; i < 4; i++) {
			View r = row(list, i);
			assertEquals(names.getString(ids[i]), text(r, R.id.sensorname));
			assertEquals(icons[i], shadowOf(((ImageView) r.findViewById(R.id.sensorimage)).getDrawable()).getCreatedFromResId());
			if (data[i] != null)
				assertEquals(data[i], text(r, R.id.sensordata));
		}
		// Only the infrared row shows a battery icon.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.batticon).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.batticon).getVisibility());
		// Opening the monitor fills trigdetector with three entries.
		assertEquals(3, config.trigdetector.size());

		// 950 must show as -5.0 ℃ after the next 10-second refresh.
		Host.get(HUB + "control?sensor=" + temp + "&data=950");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Host.until(() -> text(row(list, 1), R.id.sensordata).equals("-5.0 ℃"), 10000);
	}

	/** What the chart holds for one 532 answer of the hub, as the history screen converts it. */
	static float[] points(String id, int type, int from, int n, boolean temperature) throws Exception {
		// Command 532 with the sensor id and a type answers with data.data, an int array. The test
		// takes n values starting at index from.
		JSONArray raw = hub(532, "{\"id\":\"" + id + "\",\"type\":" + type + "}").getJSONObject("data").getJSONArray("data");
		float[] out = new float[n];
		for (int i = 0; i < n; i++) {
			int v = raw.getInt(from + i);
			// The arithmetic is integer, then widened to float: 1235 gives (1235 - 1000) / 10 =
			// 23, and 101325 gives 1013. A 0 stays 0 instead of becoming -100 for a temperature.
			out[i] = v == 0 ? 0 : temperature ? (v - 1000) / 10 : v / 100;
		}
		return out;
	}

	/** Points but the newest, which still moves with the live readings. */
	static void assertChart(float[] want) {
		// The last point is skipped, but max_x must still equal the number of points, for example
		// 24 for a day.
		for (int i = 0; i < want.length - 1; i++)
			assertEquals("point " + i, want[i], config.lineData[i], 0);
		assertEquals(want.length, config.max_x);
	}

	/** The texts a view draws, caught on their way to the canvas. */
	static List<String> drawn(View v) {
		List<String> out = new ArrayList<>();
		// Only drawText(String, float, float, Paint) is caught, so texts drawn through other
		// overloads are not collected. The 800 by 800 bitmap only gives the canvas a size.
		v.draw(new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}
		});
		return out;
	}

	@Test
	public void historyDayWeekMonthYearFromTheHub() throws Exception {
		sensorScreen();
		sr_monitorActivity mon = monitor();
		ListView list = mon.findViewById(R.id.sensorlist);
		// The infrared row opens nothing, while the pressure row opens the history screen.
		row(list, 0).findViewById(R.id.sensorlayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("the infrared row keeps no history", shadowOf(mon).getNextStartedActivity());
		row(list, 3).findViewById(R.id.sensorlayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		sr_HistoryActivity hist = next(mon, sr_HistoryActivity.class).get();
		TextView range = hist.findViewById(R.id.cyctime);
		assertEquals(hist.getString(R.string.pressure), text(hist, R.id.sensorname));
		// A range text ending in :00 means the day answer has arrived.
		Host.until(() -> range.getText().toString().endsWith(":00"), 10000);
		// Pressure day chart: type 0, 24 points from index 0, each divided by 100.
		assertChart(points(pres, 0, 0, 24, false));
		List<String> axis = drawn(hist.findViewById(R.id.wattcor));
		// The y axis draws sect_y + 1 labels as integers, from max_y at the top down to min_y at
		// the bottom.
		assertEquals(config.sect_y + 1, axis.size());
		assertEquals(Integer.toString((int) config.max_y), axis.get(0));
		assertEquals(Integer.toString((int) config.min_y), axis.get(config.sect_y));
		List<String> chart = drawn(hist.findViewById(R.id.sensorview));
		// The chart itself draws the first x label, an hour ending in :00, and the first value
		// with one decimal.
		assertTrue(chart.contains(config.cood_x[0]) && config.cood_x[0].endsWith(":00"));
		assertTrue(chart.contains(String.format("%.1f", config.lineData[0])));

		row(list, 1).findViewById(R.id.sensorlayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		hist = next(mon, sr_HistoryActivity.class).get();
		TextView range2 = hist.findViewById(R.id.cyctime);
		Host.until(() -> range2.getText().toString().endsWith(":00"), 10000);
		assertEquals(hist.getString(R.string.temperature), text(hist, R.id.sensorname));
		assertChart(points(temp, 0, 0, 24, true));
		String day = range2.getText().toString();
		((RadioButton) hist.findViewById(R.id.radio2)).performClick();
		Host.until(() -> !range2.getText().toString().equals(day), 10000);
		assertChart(points(temp, 1, 23, 7, true));
		int[] week = {R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat};
		// The last week label is today's day name. DAY_OF_WEEK runs from 1 for Sunday to 7 for
		// Saturday, while week is indexed from 0.
		assertEquals(hist.getString(week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]), config.cood_x[6]);
		((RadioButton) hist.findViewById(R.id.radio3)).performClick();
		// The month is asserted right after the click, using the first 30 values of the type 1
		// data.
		assertChart(points(temp, 1, 0, 30, true));
		((RadioButton) hist.findViewById(R.id.radio4)).performClick();
		// For the year, the test waits for 12 x points of type 2. The last label is the current
		// month as two digits, for example 03 for March.
		Host.until(() -> config.max_x == 12, 10000);
		assertChart(points(temp, 2, 0, 12, true));
		assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) + 1), config.cood_x[11]);
	}

	@Test
	public void infraredRenameReachesTheHubAndShows() throws Exception {
		String was = status().getJSONObject("snames").getString(rf);
		sensorScreen();
		sr_monitorActivity mon = monitor();
		ListView list = mon.findViewById(R.id.sensorlist);
		// Long-clicking the temperature row opens no dialog; only the infrared row can be renamed.
		row(list, 1).findViewById(R.id.sensorlayout).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		try {
			row(list, 0).findViewById(R.id.sensorlayout).performLongClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog's view is the EditText, prefilled with the name the hub reports.
			EditText name = (EditText) shadowOf(ask).getView();
			assertEquals(was, name.getText().toString());
			name.setText("Hall door");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.until(() -> text(row(list, 0), R.id.sensorname).equals("Hall door"), 10000);
			assertEquals("Hall door", status().getJSONObject("snames").getString(rf));
		} finally {
			// Command 231 puts the old name back on the hub even if the test failed.
			hub(231, "{\"id\":\"" + rf + "\",\"name\":\"" + was + "\"}");
		}
	}

	/**
	 * Builds one rule as JSON for command 230: enabled, with a single trigger made of id, cond and
	 * data, and with delay 5 and spk 0 fixed. port, day and time are inserted as raw array
	 * contents.
	 */
	static String rule(String id, int cond, int data, String tag, String port, int op, String day, String time) {
		return "{\"en\":1,\"trig\":[{\"id\":\"" + id + "\",\"cond\":" + cond + ",\"data\":" + data + "}],\"tagsn\":\"" + tag
				+ "\",\"port\":[" + port + "],\"delay\":5,\"op\":" + op + ",\"spk\":0,\"day\":[" + day + "],\"time\":[" + time + "]}";
	}

	@Test
	public void rulesListedAddedByTheWizardEditedAndDeleted() throws Exception {
		// A humidity rule no reading reaches, so nothing switches while the test runs.
		hub(230, "{\"rule\":[" + rule(humid, 0, 95, "SWP6010000000002", "1,1,2,2,2,2", 0, "0,1,1,1,1,1,0", "\"07:30\",\"FF:FF\"") + "]}");
		sensorScreen();
		monitor();
		ActivityController<sr_rulelistActivity> tab = Robolectric.buildActivity(sr_rulelistActivity.class).setup();
		sr_rulelistActivity rules = tab.get();
		ListView list = rules.findViewById(R.id.listrule);
		// Half a second of looper time lets the tab's delayed load run before the wait for its
		// single row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Host.until(() -> list.getAdapter().getCount() == 1, 10000);
		String strip = MainScreenTest.find(config.sw, "SWP6010000000002").m_name;
		JSONObject names = status().getJSONObject("snames");
		View r = row(list, 0);
		// The row's texts come from the rule. sensormsg combines the humidity sensor's hub name,
		// the strip's name and the open text for op 0. Days 0,1,1,1,1,1,0 give the workday text,
		// and FF:FF as the second time hides the stop text.
		assertEquals(rules.getString(R.string.sensormsg, names.getString(humid), strip, rules.getString(R.string.open)), text(r, R.id.textop));
		assertEquals("07:30", text(r, R.id.starttext));
		assertEquals(View.GONE, r.findViewById(R.id.stoptext).getVisibility());
		assertEquals(rules.getString(R.string.workday), text(r, R.id.textday));

		// New: temperature above 90 ℃ -> strip ports 1 and 2 on, off again 10 minutes later, weekends from 06:00.
		rules.OnRuleAdd(null);
		sr_ruleeditActivity trig = next(rules, sr_ruleeditActivity.class).get();
		ListView trigs = trig.findViewById(R.id.triglist);
		((CheckBox) row(trigs, 1).findViewById(R.id.sensorBox)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) row(trigs, 1).findViewById(R.id.sensorBox)).isChecked());
		assertFalse(((CheckBox) row(trigs, 0).findViewById(R.id.sensorBox)).isChecked());
		((SeekBar) row(trigs, 1).findViewById(R.id.seekbr)).setProgress(190);
		assertEquals("90 ℃", text(row(trigs, 1), R.id.seektext));
		trig.OnRuleEditNext(null);
		sr_ruledevActivity dev = next(trig, sr_ruledevActivity.class).get();
		ListView tags = dev.findViewById(R.id.taglist);
		// The targets are all switches and speakers in config.tagdev order, so the strip's
		// position is taken from that list.
		assertEquals(config.sw.size() + config.sp.size(), tags.getAdapter().getCount());
		int at = config.tagdev.indexOf(MainScreenTest.find(config.sw, "SWP6010000000002"));
		tags.performItemClick(row(tags, at), at, at);
		assertEquals(View.VISIBLE, dev.findViewById(R.id.tagportlayout).getVisibility());
		// After these four port boxes are clicked, the hub receives ports [1,1,2,2,2,2] for the
		// six-port strip.
		for (int id : new int[] {R.id.tagport2, R.id.tagport3, R.id.tagport4, R.id.tagport5})
			dev.findViewById(id).performClick();
		dev.OnRuleDevNext(null);
		sr_ruleopActivity op = next(dev, sr_ruleopActivity.class).get();
		((RadioButton) op.findViewById(R.id.opradio0)).performClick();
		((RadioButton) op.findViewById(R.id.afterradio0)).performClick();
		TimePicker delay = op.findViewById(R.id.delayPicker);
		delay.setCurrentHour(0);
		delay.setCurrentMinute(10);
		op.OnRuleOpOk(null);
		RuleTimeActivity when = next(op, RuleTimeActivity.class).get();
		((CheckBox) when.findViewById(R.id.checkday0)).setChecked(true);
		((CheckBox) when.findViewById(R.id.checkday6)).setChecked(true);
		((CheckBox) when.findViewById(R.id.checkoff)).performClick();
		when.OnRuleTimeOk(null);
		Host.until(() -> hubRules().length() == 2, 10000);
		JSONObject added = hubRules().getJSONObject(1);
		assertEquals(temp, added.getJSONArray("trig").getJSONObject(0).getString("id"));
		assertEquals(190, added.getJSONArray("trig").getJSONObject(0).getInt("data"));
		assertEquals("[1,1,2,2,2,2]", added.getJSONArray("port").toString());
		assertEquals(0, added.getInt("op"));
		assertEquals(10, added.getInt("delay"));
		assertEquals("[1,0,0,0,0,0,1]", added.getJSONArray("day").toString());
		assertEquals("[\"06:00\",\"FF:FF\"]", added.getJSONArray("time").toString());

		// Pausing and resuming the tab reloads the rules from the hub. The wait also requires the
		// new rule's threshold of 190 to be parsed.
		tab.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Host.until(() -> list.getAdapter().getCount() == 2 && config.sr_rulelist.get(1).op.data == 190, 10000);
		r = row(list, 1);
		assertEquals(rules.getString(R.string.sensormsg, names.getString(temp), strip, rules.getString(R.string.open)), text(r, R.id.textop));
		assertEquals(rules.getString(R.string.playday), text(r, R.id.textday));

		// Edit: ports off instead of on; the threshold stays 90 ℃.
		r.findViewById(R.id.rulelayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		trig = next(rules, sr_ruleeditActivity.class).get();
		assertEquals(strip, text(trig, R.id.ruledevbtn));
		assertEquals(190, ((SeekBar) row((ListView) trig.findViewById(R.id.triglist), 1).findViewById(R.id.seekbr)).getProgress());
		// The temperature row again, handed the infrared row's view as a scrolled list recycles it.
		ListView edited = trig.findViewById(R.id.triglist);
		View reused = edited.getAdapter().getView(1, row(edited, 0), edited);
		assertEquals(names.getString(temp), text(reused, R.id.sensorname));
		// A recycled row must rebind the temperature name and progress 190 instead of keeping the
		// infrared row's values.
		assertEquals(190, ((SeekBar) reused.findViewById(R.id.seekbr)).getProgress());
		trig.OnRuleOp(null);
		op = next(trig, sr_ruleopActivity.class).get();
		((RadioButton) op.findViewById(R.id.opradio1)).performClick();
		op.OnRuleOpOk(null);
		assertTrue(op.isFinishing());
		trig.OnRuleEditNext(null);
		next(trig, RuleTimeActivity.class).get().OnRuleTimeOk(null);
		// optJSONObject and optInt keep the condition false, without throwing, while the hub holds
		// fewer than two rules.
		Host.until(() -> hubRules().optJSONObject(1).optInt("op") == 1, 10000);
		// Switching to off changes the strip's first two port entries from 1 to 0; the other
		// entries stay 2.
		assertEquals("[0,0,2,2,2,2]", hubRules().getJSONObject(1).getJSONArray("port").toString());
		assertEquals(190, hubRules().getJSONObject(1).getJSONArray("trig").getJSONObject(0).getInt("data"));

		// Delete the first rule from its menu.
		row(list, 0).findViewById(R.id.rulelayout).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Menu item 1 deletes the rule. The rule left on the hub and in the list is the
		// temperature one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.until(() -> hubRules().length() == 1, 10000);
		assertEquals(temp, hubRules().getJSONObject(0).getJSONArray("trig").getJSONObject(0).getString("id"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void systemTabRenamesTheHubAndItsPickerShowsIt() throws Exception {
		String was = status().getString("name");
		sensorScreen();
		setActivity set = Robolectric.buildActivity(setActivity.class).setup().get();
		// The name row is visible and shows the hub's name as status reports it.
		assertEquals(View.VISIBLE, set.findViewById(R.id.namelayout).getVisibility());
		assertEquals(was, text(set, R.id.sensorname));
		try {
			set.OnName(null);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText("Hall hub");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TextView shown = set.findViewById(R.id.choosebtn);
			// The new name must reach the picker button, the name field, the hub and config.sr.
			Host.until(() -> shown.getText().toString().equals("Hall hub"), 10000);
			assertEquals("Hall hub", text(set, R.id.sensorname));
			assertEquals("Hall hub", status().getString("name"));
			assertEquals("Hall hub", config.sr.get(0).m_name);

			set.OnSelDev(null);
			AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
			ListView devs = pick.findViewById(R.id.devlistview);
			assertEquals(config.sr.size(), devs.getAdapter().getCount());
			assertEquals("Hall hub", text(row(devs, 0), R.id.devname));
			// Picking the hub closes the dialog and makes the hub config.curdev.
			devs.performItemClick(row(devs, 0), 0, 0);
			assertFalse(pick.isShowing());
			assertEquals(config.sr.get(0), config.curdev);
		} finally {
			// Command 201 with port 0 puts the hub's old name back even on failure.
			hub(201, "{\"port\":0,\"name\":\"" + was + "\"}");
		}
	}

	@Test
	public void systemTabRegistersAndUpgradesTheHubWithNoSwitchOnTheLan() throws Exception {
		JSONObject was = status();
		String[] switches = {SwitchTest.STRIP_URL, SwitchTest.PLUG_URL};
		// Stopping discovery at the strip and the plug leaves only the hub on the network, so sw
		// stays empty.
		for (String sw : switches)
			Host.get(sw + "control?discovery=0");
		try {
			Host.get(HUB + "control?register=0");
			Host.get("http://127.0.0.1/control?release=" + was.getString("sn"));
			Host.cloud(110, "{\"username\":\"hub@home.example\",\"password\":\"pw6\",\"name\":\"\",\"oem\":1}");
			Host.savedLogin("hub@home.example", "pw6");
			sensorScreen();
			// The system tab is opened only after isServer turns true following the automatic
			// login.
			Host.until(() -> config.isServer, 20000);
			assertTrue(config.sw.isEmpty());
			setActivity set = Robolectric.buildActivity(setActivity.class).setup().get();
			SwitchTest.setup(set, R.id.deletebtn, R.string.regtoserver);
			Host.until(() -> set.getString(R.string.loginsuccessful).equals(ShadowToast.getTextOfLatestToast()), 15000);
			assertTrue(config.sr.get(0).isregiste);
			set.OnAbout(null);
			aboutActivity about = next(set, aboutActivity.class).get();
			SwitchTest.click(about.findViewById(R.id.update));
			// The upgrade may take up to 60 s. Afterwards the hub must report as ver the nver it
			// announced before.
			SwitchTest.untilLater(() -> about.getString(R.string.upgradesuccessful).equals(ShadowToast.getTextOfLatestToast()), 60000);
			assertEquals(was.getString("nver"), status().getString("ver"));
		} finally {
			// Restores discovery, the register=0 state and the old version even on failure.
			for (String sw : switches)
				Host.get(sw + "control?discovery=1");
			Host.get(HUB + "control?register=0&ver=" + was.getString("ver"));
		}
	}

	@Test
	public void refusals() throws Exception {
		ActivityController<sr_mainActivity> screen = sensorScreen();
		// The rule tab before any reading: no trigger sensor yet.
		ActivityController<sr_rulelistActivity> tab = Robolectric.buildActivity(sr_rulelistActivity.class).setup();
		sr_rulelistActivity rules = tab.get();
		rules.OnRuleAdd(null);
		assertEquals(rules.getString(R.string.notrigsensor), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(rules).getNextStartedActivity());

		// Readings in; the wizard's Next with no sensor ticked, then with no device picked.
		sr_monitorActivity mon = monitor();
		// Resets toasts so the next checks see only the toasts they trigger.
		ShadowToast.reset();
		rules.OnRuleAdd(null);
		sr_ruleeditActivity trig = next(rules, sr_ruleeditActivity.class).get();
		trig.OnRuleEditNext(null);
		assertEquals(rules.getString(R.string.notrigsensor), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(trig).getNextStartedActivity());
		((CheckBox) row((ListView) trig.findViewById(R.id.triglist), 2).findViewById(R.id.sensorBox)).performClick();
		trig.OnRuleEditNext(null);
		sr_ruledevActivity dev = next(trig, sr_ruledevActivity.class).get();
		dev.OnRuleDevNext(null);
		assertEquals(rules.getString(R.string.notagdev), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(dev).getNextStartedActivity());

		// An empty name for the infrared sensor: refused before anything is sent.
		ListView list = mon.findViewById(R.id.sensorlist);
		row(list, 0).findViewById(R.id.sensorlayout).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rules.getString(R.string.nameisempty), ShadowToast.getTextOfLatestToast());
		assertFalse(status().getJSONObject("snames").getString(rf).isEmpty());

		// No switch or speaker on the network: no target device.
		config.sw.clear();
		config.sp.clear();
		screen.pause().resume();
		rules.OnRuleAdd(null);
		assertEquals(rules.getString(R.string.notagdev), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(rules).getNextStartedActivity());

		// Five rules on the hub: adding does nothing.
		StringBuilder five = new StringBuilder();
		for (int i = 0; i < 5; i++)
			five.append(i == 0 ? "" : ",").append(rule(humid, 0, 95 + i, "SWW1011000000003", "1", 2, "0,0,0,0,0,0,0", "\"FF:FF\",\"FF:FF\""));
		hub(230, "{\"rule\":[" + five + "]}");
		tab.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Host.until(() -> config.sr_rulelist.size() == 5, 10000);
		ShadowToast.reset();
		// With five rules, Add opens nothing and shows no toast, not even notagdev, even though
		// the target lists were cleared.
		rules.OnRuleAdd(null);
		assertNull(shadowOf(rules).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
