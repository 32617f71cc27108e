/*
 * Robolectric tests that drive the account screens the way a user would. Each test first opens the
 * main screen, then Settings, then Account, and takes every started screen through next. Results
 * are checked in three places: the toasts and the views, the app's config statics and shared
 * preferences, and the JSON that the cloud's status request returns. Both switches are released
 * before and after every test, so registrations left by one test don't reach the next.
 */
package com.belrifen.remo2;

import static com.belrifen.remo2.Host.text;
import static com.belrifen.remo2.Host.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import com.facebook.Session;
import com.tencent.connect.auth.QQAuth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: login and logout, register, forgot password, QQ / Weibo / Facebook sign-in, feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Two switch serials used across the tests; ip() turns the last character of each into its
	 * device's address.
	 */
	static final String STRIP = "SWP6010000000002", PLUG = "SWW1011000000003";

	@Before
	public void setUp() throws Exception {
		Host.phone();
		// Running it in setUp and in tearDown keeps a failed test's registrations away from the
		// next test.
		freeSwitches();
	}

	@After
	public void tearDown() throws Exception {
		freeSwitches();
	}

	/** The switches as the stand-ins start: registered neither on the device nor in the cloud. */
	static void freeSwitches() throws Exception {
		free(STRIP, PLUG);
	}

	/** These devices leave their accounts and forget that they were registered. */
	static void free(String... sns) throws Exception {
		for (String sn : sns) {
			// Two steps per switch: the cloud drops its owner, then the device itself clears its
			// register flag.
			Host.get("http://127.0.0.1/control?release=" + sn);
			Host.get(ip(sn) + "control?register=0");
		}
	}

	/** The device stand-in's address of a switch: 127.0.0.N for ids ending in N. */
	static String ip(String sn) {
		// charAt(15) is the last character of the 16-character serials, so a serial ending in 3
		// maps to the host whose last octet is 3; a shorter serial throws.
		return "http://127.0.0." + sn.charAt(15) + "/";
	}

	static JSONObject cloudState() throws Exception {
		// The tests below read the "accounts", "devices", "vcodes" and "feedback" keys of this
		// JSON.
		return new JSONObject(Host.get("http://127.0.0.1/status"));
	}

	static SharedPreferences prefs() {
		// The app's "parameter" preferences, where the tests read loginmode, log_username and
		// log_showname.
		return RuntimeEnvironment.getApplication().getSharedPreferences("parameter", Context.MODE_PRIVATE);
	}

	/**
	 * Sets the text directly, without key events or focus changes.
	 */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	AppCtrlActivity main;

	/** Main screen, Settings, Account. */
	loginActivity accountScreen() throws Exception {
		// Kept in a field so later assertions can inspect the main screen's account button.
		main = MainScreenTest.mainScreen();
		main.OnConfig(null);
		configActivity settings = next(main, configActivity.class);
		settings.OnAccount(null);
		return next(settings, loginActivity.class);
	}

	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// taken only once; setup runs the full start lifecycle.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Waits until the login screen shows a signed-in account named shown. */
	static void loggedIn(loginActivity login, String shown) throws InterruptedException {
		// Login finishes on another thread, so this polls for up to 30 s until config.isServer is
		// set and the account name is shown.
		Host.until(() -> config.isServer && text(login, R.id.textaccount).equals(shown), 30000);
		assertEquals(View.GONE, login.findViewById(R.id.layoutlogin).getVisibility());
		assertEquals(login.getString(R.string.logout), text(login, R.id.btnok));
	}

	static int shownIcon(Activity screen) {
		// getCreatedFromResId gives the drawable resource the icon was loaded from, so the tests
		// can tell which sign-in kind is shown.
		return shadowOf(((ImageView) screen.findViewById(R.id.imagetype)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loginRegistersLocalSwitchesListsRemoteOnesAndLogoutDropsThem() throws Exception {
		// away is a switch that only the cloud knows, so it can appear in the list only after a
		// login.
		String user = "login@account.example", away = "SWW1012000000077";
		Host.cloud(110, "{\"username\":\"" + user + "\",\"password\":\"right\",\"name\":\"\",\"oem\":1}");
		// away is added to the account over a direct request, using the session cookie that a
		// separate direct login hands back.
		URLConnection add = new URL(config.main_url + "?cmd=111&json=" + URLEncoder.encode(
				"{\"sn\":\"" + away + "\",\"sak\":\"A1B2C3D4E5F6\",\"name\":\"Cottage\"}", "UTF-8")).openConnection();
		add.setRequestProperty("Cookie", new URL(config.main_url + "?cmd=101&json=" + URLEncoder.encode(
				"{\"username\":\"" + user + "\",\"password\":\"right\"}", "UTF-8")).openConnection()
				.getHeaderField("Set-Cookie").split(";")[0]);
		// Opening the input stream sends the request; closing it discards the answer.
		add.getInputStream().close();

		loginActivity login = accountScreen();
		// An empty account or password is refused at once with a toast, before any network
		// request.
		type(login, R.id.usertext, "");
		login.OnLoginOK(null);
		assertEquals(login.getString(R.string.accountisempty), toast());
		type(login, R.id.usertext, user);
		login.OnLoginOK(null);
		assertEquals(login.getString(R.string.passwordisempty), toast());
		String lookup = config.main_url;
		// A lookup address that returns no JSON makes every login fail; the finally block restores
		// it, so later steps and tests use the real address.
		config.main_url = "https://server.example/none"; // the server lookup gets no JSON
		try {
			type(login, R.id.passtext, "right");
			// Two rounds show that a failed login leaves the shared HTTP client usable;
			// ShadowToast.reset clears the old toast so that until waits for the new one.
			for (int i = 0; i < 2; i++) { // and the shared client keeps serving after each failure
				ShadowToast.reset();
				login.OnLoginOK(null);
				Host.until(() -> login.getString(R.string.accountfailed).equals(toast()), 20000);
			}
		} finally {
			config.main_url = lookup;
		}
		// A wrong password fails the same way and leaves config.isServer false.
		type(login, R.id.passtext, "wrong");
		login.OnLoginOK(null);
		Host.until(() -> login.getString(R.string.accountfailed).equals(toast()), 20000);
		assertFalse(config.isServer);

		type(login, R.id.passtext, "right");
		login.OnLoginOK(null);
		loggedIn(login, user);
		assertTrue("the session goes over TLS", config.slave_url.startsWith("https://"));
		// The remote switch arrives after the login, so the test waits for it; it is listed as not
		// local, with its cloud name and the session URL.
		Host.until(() -> MainScreenTest.find(config.sw, away) != null, 10000);
		config.hswitch remote = MainScreenTest.find(config.sw, away);
		assertFalse(remote.isLocal);
		assertEquals("Cottage", remote.m_name);
		assertEquals(config.slave_url, remote.m_url);
		assertEquals(R.drawable.ic_launcher, shownIcon(login));
		// Logging in registers the phone's local switches: the cloud lists the user as their owner
		// and each device reports register 1.
		JSONObject owned = cloudState().getJSONObject("devices");
		for (String sn : new String[] {STRIP, PLUG}) {
			assertEquals(user, owned.getJSONObject(sn).getString("owner"));
			assertEquals(1, new JSONObject(Host.get(ip(sn) + "status")).getInt("register"));
		}
		assertEquals(R.drawable.account, shadowOf(main.findViewById(R.id.accbtn).getBackground()).getCreatedFromResId());

		// Pressing the same button while signed in logs out: the remote switch goes, local
		// switches stay, and loginmode becomes 0.
		login.OnLoginOK(null);
		assertFalse(config.isServer);
		assertNull(MainScreenTest.find(config.sw, away));
		assertNotNull(MainScreenTest.find(config.sw, STRIP));
		assertEquals(0, prefs().getInt("loginmode", -1));
		assertEquals(View.VISIBLE, login.findViewById(R.id.layoutlogin).getVisibility());
		assertEquals(login.getString(R.string.login), text(login, R.id.btnok));
	}

	@Test
	public void registerChecksItsFieldsLogsInTheNewAccountAndRefusesATakenOne() throws Exception {
		String user = "new@account.example";
		// An empty saved username lets the test see registration store the new one.
		prefs().edit().putString("log_username", "").commit(); // no account saved on this phone
		loginActivity login = accountScreen();
		login.OnSignup(null);
		registe reg = next(login, registe.class);
		// Each invalid form shows its own toast right away, with no request sent: empty account,
		// account that isn't an email, passwords that differ, empty passwords.
		reg.OnRegNewUser(null);
		assertEquals(reg.getString(R.string.accountisempty), toast());
		type(reg, R.id.newuser, "new.account.example");
		reg.OnRegNewUser(null);
		assertEquals(reg.getString(R.string.accountnotmail), toast());
		type(reg, R.id.newuser, user);
		type(reg, R.id.newpass, "s3cret");
		type(reg, R.id.confirmpass, "s3cret!");
		reg.OnRegNewUser(null);
		assertEquals(reg.getString(R.string.diffuser), toast());
		type(reg, R.id.newpass, "");
		type(reg, R.id.confirmpass, "");
		reg.OnRegNewUser(null);
		assertEquals(reg.getString(R.string.passwordisempty), toast());

		type(reg, R.id.newpass, "s3cret");
		type(reg, R.id.confirmpass, "s3cret");
		reg.OnRegNewUser(null);
		// The dialog appears only after the cloud has accepted the account, which then holds the
		// password as typed.
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reg.getString(R.string.registerokmsg), shadowOf(done).getMessage().toString());
		assertEquals("s3cret", cloudState().getJSONObject("accounts").getJSONObject(user).getString("password"));
		// Registration also signs the new account in on the login screen underneath, and saves it
		// as log_username.
		loggedIn(login, user);
		assertEquals(user, prefs().getString("log_username", null));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's positive button closes the register screen.
		Host.until(reg::isFinishing, 2000);

		// Registering the same address again gets userconflit, and the stored password keeps its
		// first value.
		login.OnSignup(null);
		registe again = next(login, registe.class);
		type(again, R.id.newuser, user);
		type(again, R.id.newpass, "other");
		type(again, R.id.confirmpass, "other");
		again.OnRegNewUser(null);
		Host.until(() -> again.getString(R.string.userconflit).equals(toast()), 20000);
		assertEquals("s3cret", cloudState().getJSONObject("accounts").getJSONObject(user).getString("password"));
	}

	@Test
	public void forgotPasswordSendsACodeAndChangesThePasswordWithIt() throws Exception {
		String user = "forgot@account.example";
		Host.cloud(110, "{\"username\":\"" + user + "\",\"password\":\"lost\",\"name\":\"\",\"oem\":1}");
		loginActivity login = accountScreen();
		login.OnForgot(null);
		forgotActivity forgot = next(login, forgotActivity.class);
		type(forgot, R.id.usertext, user);
		forgot.OnGetVertification(null);
		Host.until(() -> forgot.getString(R.string.successful).equals(toast()), 20000);
		// The code is read from the cloud's state, because the test can't receive what the cloud
		// sends to the user.
		String code = cloudState().getJSONObject("vcodes").getString(user);

		// The code goes into the oldpass field, and the new password must be typed twice.
		type(forgot, R.id.oldpass, code);
		type(forgot, R.id.newpass, "found1");
		type(forgot, R.id.confirmpass, "found2");
		forgot.OnOK(null);
		assertEquals(forgot.getString(R.string.diffuser), toast());
		type(forgot, R.id.confirmpass, "found1");
		forgot.OnOK(null);
		Host.until(forgot::isFinishing, 20000);
		assertEquals(forgot.getString(R.string.successful), toast());
		// Direct logins confirm the change: the new password gets 200 and the old one 402.
		assertEquals(200, Host.cloud(101, "{\"username\":\"" + user + "\",\"password\":\"found1\"}").getInt("code"));
		assertEquals(402, Host.cloud(101, "{\"username\":\"" + user + "\",\"password\":\"lost\"}").getInt("code"));
	}

	/** What the cloud stand-in keeps of an account. */
	static JSONObject account(String user) throws Exception {
		return cloudState().getJSONObject("accounts").getJSONObject(user);
	}

	@Test
	public void qqSignInLogsInWithTheOpenIdAndTheNicknameAndLogsOutAfterARestart() throws Exception {
		// These properties give the QQ sign-in its openid, token and nickname; the finally block
		// clears them so other tests don't see them.
		System.setProperty("qq.openid", "9F86D081884C7D659A2FEAA0C55AD015");
		System.setProperty("qq.token", "A6CA529FE55F01330E0886EDC221B98A");
		System.setProperty("qq.nickname", "Xiao Ming");
		try {
			loginActivity login = accountScreen();
			login.OnQQLogin(null);
			loggedIn(login, "Xiao Ming");
			// The account is "QQ_" plus the openid, the screen shows the nickname, loginmode is 2
			// and the cloud password is the token.
			assertEquals("QQ_9F86D081884C7D659A2FEAA0C55AD015", config.account);
			assertEquals(2, prefs().getInt("loginmode", 0));
			assertEquals("Xiao Ming", prefs().getString("log_showname", null));
			assertEquals(R.drawable.qqicon, shownIcon(login));
			assertEquals("A6CA529FE55F01330E0886EDC221B98A", account(config.account).getString("password"));
			// a restart: the saved login signs in by itself, then the user logs out
			Host.resetApp();
			loginActivity again = accountScreen();
			loggedIn(again, "Xiao Ming");
			again.OnLoginOK(null);
			Host.until(() -> !QQAuth.createInstance(config.qqid, again).isSessionValid(), 5000);
			assertFalse(config.isServer);
		} finally {
			System.clearProperty("qq.openid");
			System.clearProperty("qq.token");
			System.clearProperty("qq.nickname");
		}
	}

	@Test
	public void weiboSignInLogsInWithTheUidAndTheScreenName() throws Exception {
		System.setProperty("sina.uid", "5678901234");
		System.setProperty("sina.name", "Weibo Walker");
		try {
			loginActivity login = accountScreen();
			login.OnSinaLogin(null);
			loggedIn(login, "Weibo Walker");
			// The account is "SI_" plus the uid and loginmode is 4; the cloud keeps whatever
			// config.password holds.
			assertEquals("SI_5678901234", config.account);
			assertEquals(4, prefs().getInt("loginmode", 0));
			assertEquals("Weibo Walker", prefs().getString("log_showname", null));
			assertEquals(R.drawable.sinaicon1, shownIcon(login));
			assertEquals(config.password, account(config.account).getString("password"));
		} finally {
			System.clearProperty("sina.uid");
			System.clearProperty("sina.name");
		}
	}

	@Test
	public void facebookSignInAsksGraphForIdAndNameAndSendsSixteenCharactersOfTheToken() throws Exception {
		String token = "EAAGm0PX4ZCpsBAStandInToken0123456789";
		System.setProperty("fb.token", token);
		try {
			// The test asks the Graph endpoint for id and name itself, so it can compare them with
			// what the sign-in used.
			JSONObject me = new JSONObject(Host.get("http://graph.facebook.com/me/?access_token=" + token));
			loginActivity login = accountScreen();
			login.OnFbLogin(null);
			loggedIn(login, me.getString("name"));
			assertEquals("FB_" + me.getString("id"), config.account);
			assertEquals(3, prefs().getInt("loginmode", 0));
			assertEquals(R.drawable.facebookicon, shownIcon(login));
			// The account is "FB_" plus the id and loginmode is 3; only the first 16 characters of
			// the token are stored as the password.
			assertEquals(token.substring(0, 16), account(config.account).getString("password"));
			login.OnLoginOK(null);
			// Logging out closes the active Facebook session.
			assertFalse(Session.getActiveSession().isOpened());
		} finally {
			System.clearProperty("fb.token");
		}
	}

	@Test
	public void feedbackOfALoggedInUserReachesTheCloud() throws Exception {
		// The quotes and the ampersand show that the text survives encoding into the request
		// unchanged.
		String user = "feedback@account.example", words = "The \"Desk\" plug & the hub work well";
		Host.cloud(110, "{\"username\":\"" + user + "\",\"password\":\"pw4\",\"name\":\"\",\"oem\":1}");
		// With a saved login the main screen signs in by itself; the account icon on accbtn is the
		// sign that it has finished.
		Host.savedLogin(user, "pw4");
		AppCtrlActivity main = MainScreenTest.mainScreen();
		Host.until(() -> shadowOf(main.findViewById(R.id.accbtn).getBackground()).getCreatedFromResId() == R.drawable.account, 30000);
		main.OnConfig(null);
		configActivity settings = next(main, configActivity.class);
		settings.OnFeedToUs(null);
		feedtousActivity feed = next(settings, feedtousActivity.class);
		type(feed, R.id.feedtext, words);
		// a request of another thread (as the login thread's) still open on the shared client
		HttpResponse open = config.mHttpClient.execute(new HttpGet(config.main_url + "?cmd=100&json=%7B%7D"));
		try {
			feed.OnSend(null);
			Host.until(feed::isFinishing, 20000);
			assertEquals(feed.getString(R.string.successful), toast());
		} finally {
			EntityUtils.consume(open.getEntity());
		}
		JSONArray all = cloudState().getJSONArray("feedback");
		// Each feedback entry is an array of the user and an object whose "msg" holds the text;
		// the newest is last.
		JSONArray last = all.getJSONArray(all.length() - 1);
		assertEquals(user, last.getString(0));
		assertEquals(words, last.getJSONObject(1).getString("msg"));
	}
}
