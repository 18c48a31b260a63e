/*
 * Covers account work after sign-in: resending the activation mail, choosing a country, the
 * profile's counts and lists, settings for name, portrait, alerts and video privacy plus the about
 * page, signing out, and the exit prompt. setUp records the tutorial and terms as done, so the app
 * opens on the main list. Backend state is set either directly under its lock or through serve,
 * which feeds POST requests straight into the backend's handler. The app is driven through the
 * sliding menu, alert dialogs and activity results passed back by hand, and await waits for each
 * change the app makes on its own time.
 */
package com.quanotra.mitube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.quanotra.mitube.data.SettingsUtil;
import com.quanotra.mitube.interfaces.MTEncoder;
import com.quanotra.mitube.interfaces.Public;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import servers.Backend;
import servers.StubServer;

import static com.quanotra.mitube.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs once signed in: activation mail, country, profile, settings, sign out, leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class SignedInAccountJobsTest {

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		Public.getDataMgr(device()).loadIsFirstLaunch(); // the tutorial was seen on an earlier run
		Public.getDataMgr(device()).saveIsFirstLogin(0); // and the terms were agreed to
		backend = server().backend;
	}

	private Backend.Account account(String email, String name, String country) {
		synchronized (backend) {
			// Every account gets the password that signInPage types, stored in its encrypted form.
			Backend.Account a = backend.addAccount(email, MTEncoder.encrypt("secret1"), name);
			a.country = country;
			return a;
		}
	}

	/** Opens the sign-in page from the sliding menu and signs in with email and password. */
	private MainListActivity signInPage(String email) {
		MainListActivity main = start(MainListActivity.class, null);
		// Row 0 of the sliding menu leads to the sign-in page while signed out.
		menu(main, 0);
		type(main, R.id.editEmail, email);
		type(main, R.id.editPassword, "secret1");
		click(main, R.id.buttonLogin);
		return main;
	}

	private MainListActivity signIn(Backend.Account a) {
		MainListActivity main = signInPage(a.email);
		// Sign-in counts as done once the login page is gone and the menu index has moved to 3.
		await("signed in", () -> !main.isLoginPage && main.currentMenuIndex == 3);
		return main;
	}

	/** Taps a row of the sliding menu. */
	private static void menu(MainListActivity main, int row) {
		// The row view comes from the adapter with no parent. performClick runs its listener, then
		// 600 ms pass.
		main.menuListFragment.getListAdapter().getView(row, null, null).performClick();
		idle(600);
	}

	private static void tap(AlertDialog dialog, int button) {
		// The short idle lets the work posted by the button's handler run.
		dialog.getButton(button).performClick();
		idle(10);
	}

	/** A request of another client (or of the user on another phone) to the backend; the id it answers. */
	private String serve(Backend.Account as, String path, String form) {
		StubServer.Request r = new StubServer.Request();
		r.method = "POST";
		// The prefixed path and the account key in the authorization header make this look like
		// any client's request.
		r.path = Backend.PREFIX + path;
		r.headers.put("authorization", as.key);
		r.body = form.getBytes(StandardCharsets.UTF_8);
		synchronized (backend) {
			// Keeps only the digits of the answer body, e.g. a body whose only digits are an id of
			// 42 yields "42".
			return new String(backend.handle(r).body, StandardCharsets.UTF_8).replaceAll("\\D+", "");
		}
	}

	/**
	 * Evaluates the condition under the backend's lock, for awaits that read backend objects.
	 */
	private boolean held(java.util.function.BooleanSupplier condition) {
		synchronized (backend) {
			return condition.getAsBoolean();
		}
	}

	@After
	public void settle() {
		AppHost.settle();
	}

	@Test
	public void notActivatedAccountResendsTheActivationMail() throws Exception {
		// The account is not activated, so signing in leads to a verify page rather than the main
		// list.
		account("vic@jobs2.example", "Vic", "TW").activated = false;
		MainListActivity main = signInPage("vic@jobs2.example");
		await("verify page", () -> shadowOf(main).peekNextStartedActivity() != null);
		Activity verify = follow(main);
		assertTrue(texts(verify.getWindow().getDecorView()).contains("vic@jobs2.example"));

		click(verify, R.id.buttonResendEmail);
		// Waits until the backend's mail list holds one addressed to this email.
		await("activation mail", () -> held(() -> backend.mails.stream().anyMatch(m -> m.to.equals("vic@jobs2.example"))));
		Button button = (Button) verify.findViewById(R.id.buttonResendEmail);
		assertEquals(verify.getString(R.string.string_verify_email_resent), button.getText().toString());
		// After resending, the button shows the resent text and can't be pressed again.
		assertFalse(button.isEnabled());
	}

	@Test
	public void countryPromptSetsTheUsersCountry() throws Exception {
		// The empty country makes the app ask for one right after sign-in.
		Backend.Account cy = account("cy@jobs2.example", "Cy", "");
		MainListActivity main = signIn(cy);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.string_dialog_set_country_title), shadowOf(prompt).getTitle().toString());
		tap(prompt, DialogInterface.BUTTON_POSITIVE);

		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The request intent is started by hand, and its result is passed back to main below.
		CountryListActivity countries = start(CountryListActivity.class, request);
		// The filter leaves a single row, and picking it finishes the list with a result that sets
		// the server country to JP.
		type(countries, R.id.countryFilter, "日本");
		ListView list = (ListView) countries.findViewById(R.id.countryList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Arrays.asList("日本"), texts(list.getAdapter().getView(0, null, list)));
		shadowOf(list).performItemClick(0);
		assertTrue(countries.isFinishing());

		shadowOf(main).receiveResult(request, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		await("country on the server", () -> held(() -> cy.country.equals("JP")));
	}

	@Test
	public void profileShowsPointsLevelCountsAndTheirLists() throws Exception {
		Backend.Account pat = account("pat@jobs2.example", "Pat", "TW");
		Backend.Account olga = account("olga@jobs2.example", "Olga", "TW");
		// The user posts two wants and one share. The other account posts four wants; the user
		// follows the first three and marks all four as reply-later.
		serve(pat, "/wants", "content=My+lamp");
		serve(pat, "/wants", "content=My+desk");
		serve(pat, "/shares", "content=My+trip&attach_url=http://www.youtube.com/watch?v=abc");
		for (int i = 0; i < 4; i++) {
			String want = serve(olga, "/wants", "content=Kite+" + i);
			if (i < 3)
				serve(pat, "/wants/" + want + "/following", "");
			serve(pat, "/wants/" + want + "/reply_later", "");
		}
		synchronized (backend) {
			// Level and points are set straight on the server account.
			pat.level = 2;
			pat.points = 35;
		}
		MainListActivity main = signIn(pat);
		menu(main, 0);
		View screen = main.getWindow().getDecorView();
		await("profile", () -> texts(screen).contains("Pat"));
		// Each count comes just before its label: 2 wants, 1 video, 3 followed, 4 reply later. The
		// level is checked through its drawable.
		assertEquals(Arrays.asList("Sign out", "Profile", "Pat", "35 points", "30/200", "2", "My wants", "1", "My videos", "3",
				"Following", "4", "Reply later"), texts(screen));
		assertEquals(R.drawable.user_level_02, shadowOf(((ImageView) main.findViewById(R.id.imageUserLevel)).getDrawable()).getCreatedFromResId());

		int[] counts = {R.id.buttonMyWants, R.id.buttonMyVideos, R.id.buttonMyFollowing, R.id.buttonMyReplyLater};
		// Per list, the type the list screen receives and the rows it should hold. Type 190's
		// count is read from the shares adapter, the others' from the wants adapter.
		int[] types = {90, 190, 40, 50}, rows = {2, 1, 3, 4};
		String[] shown = {"My desk", "My trip", "Kite 2", "Kite 3"}; // the newest of each list
		for (int i = 0; i < 4; i++) {
			// The click goes to the title view inside each count block.
			main.findViewById(counts[i]).findViewById(R.id.title).performClick();
			Activity list = follow(main);
			assertEquals(types[i], list.getIntent().getIntExtra(MyContainsActivity.INTENT_TAG_MY_CONTAINS_TYPE, 0));
			String row = shown[i];
			await(row, () -> texts(list.getWindow().getDecorView()).contains(row));
			MyContainsActivity my = (MyContainsActivity) list;
			assertEquals(rows[i], types[i] == 190 ? my.sharesListAdapter.getCount() : my.wantsListAdapter.getCount());
		}

		click(main, R.id.buttonQuestion);
		Activity rules = follow(main);
		assertTrue(rules instanceof WebActivity);
		assertTrue(texts(rules.getWindow().getDecorView()).contains(main.getString(R.string.point_level_rule)));
	}

	@Test
	public void settingsChangeNamePortraitAndAlertsAndShowTheVersion() throws Exception {
		Backend.Account tia = account("tia@jobs2.example", "Tia", "TW");
		MainListActivity main = signIn(tia);
		menu(main, 5);
		// The settings page is the first child of the settings list.
		View page = ((ListView) main.findViewById(R.id.listSettings)).getChildAt(0);

		page.findViewById(R.id.layoutAccountName).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Tina");
		tap(name, DialogInterface.BUTTON_POSITIVE);
		await("new name", () -> texts(page).contains("Tina"));
		assertTrue(held(() -> tia.name().equals("Tina")));
		// Menu row 0 shows the new name as well.
		assertEquals(Arrays.asList("Tina"), texts(main.menuListFragment.getListAdapter().getView(0, null, null)));

		// portrait: pick a photo, crop it (the crop app writes the file), upload (700), then 2100
		page.findViewById(R.id.imageViewPortrait).performClick();
		// Item 1 of the portrait dialog starts the photo picker.
		shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		File photo = new File(Environment.getExternalStorageDirectory(), "me.jpg");
		// The later check compares the uploaded attachment byte for byte with this file.
		Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		// The parent directories are made first, since Files.copy fails if they are missing.
		cropped.getParentFile().mkdirs();
		Files.copy(photo.toPath(), cropped.toPath());
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		await("portrait saved", () -> !Public.getDataMgr(main).loadAccountInfo().userPhoto.isEmpty());
		synchronized (backend) {
			// The photo saved on the phone must equal the account's photo on the server, and the
			// attachment with that thumbnail must hold the original bytes.
			assertEquals(tia.photo, Public.getDataMgr(main).loadAccountInfo().userPhoto);
			Backend.Attachment uploaded = backend.attachments.values().stream().filter(a -> a.thumbnail.equals(tia.photo)).findFirst().get();
			assertArrayEquals(Files.readAllBytes(photo.toPath()), uploaded.bytes);
		}

		Switch alerts = (Switch) page.findViewById(R.id.switchAlert);
		assertTrue(alerts.isChecked());
		alerts.performClick();
		// Turning alerts off clears the server flag and every device token; turning them back on
		// must restore exactly one token.
		await("alerts off", () -> held(() -> !tia.alert && tia.deviceTokens.isEmpty()));
		await("saved off", () -> Public.getDataMgr(main).loadAlertSetting(1) == 0);
		alerts.performClick();
		await("alerts on", () -> held(() -> tia.alert && tia.deviceTokens.size() == 1));
		await("saved on", () -> Public.getDataMgr(main).loadAlertSetting(0) == 1);

		// the privacy dialog opens on the saved choice, so OK keeps it
		String[] privacy = main.getResources().getStringArray(R.array.video_privacy_arrays);
		SettingsUtil.setYouTobePublicVideo(main, privacy[privacy.length - 1]);
		page.findViewById(R.id.youTubeVideoPrivacy).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// OK with no new pick leaves the stored choice as it was.
		assertEquals(privacy[privacy.length - 1], SettingsUtil.getYouTobePublicVideo(main));

		page.findViewById(R.id.btnAbout).performClick();
		assertTrue(texts(follow(main).getWindow().getDecorView()).contains("1.5.35.1"));
	}

	@Test
	public void signOutClearsTheAccountAndShowsTheWants() throws Exception {
		Backend.Account sam = account("sam@jobs2.example", "Sam", "TW");
		Backend.Account olga = account("olga2@jobs2.example", "Olga", "TW");
		// The other account's reply to the user's want becomes the one new notification after
		// sign-in.
		String want = serve(sam, "/wants", "content=Lost+cat");
		serve(olga, "/wants/" + want + "/replies", "content=Seen+it");
		MainListActivity main = signIn(sam);
		await("notification count", () -> Public.getNotificationMgr(main).getNewCount() == 1);
		menu(main, 0);
		await("profile", () -> texts(main.findViewById(R.id.layoutUserInfo)).contains("Sam"));

		// The right button of the profile page asks to confirm the sign out.
		click(main, R.id.buttonRight);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.string_sign_out_confirm), shadowOf(confirm).getMessage().toString());
		tap(confirm, DialogInterface.BUTTON_POSITIVE);

		// Signing out clears the login, the stored email and password code, and the notification
		// count, and returns to the hot wants list.
		assertFalse(Public.getAccount(main).isLogin());
		assertEquals("", Public.getDataMgr(main).loadAccountInfo()._email);
		assertEquals("", Public.getDataMgr(main).loadUserSecCode());
		assertEquals(0, Public.getNotificationMgr(main).getTotalNotificationCount());
		assertEquals(MainListActivity.UI_INDEX_WANTS_HOT, main.currentUIIndex);
		assertNotNull(main.findViewById(R.id.listWants));
		// Menu row 0 is back to the sign-in label.
		assertEquals(Arrays.asList(main.getString(R.string.action_name_sign_in)),
				texts(main.menuListFragment.getListAdapter().getView(0, null, null)));
	}

	@Test
	public void backOnTheMainListAsksBeforeLeaving() throws Exception {
		MainListActivity main = start(MainListActivity.class, null);
		// Back on the main list shows the exit prompt; the negative button keeps the list open and
		// the positive one finishes it.
		back(main);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_exit), shadowOf(ask).getMessage().toString());
		tap(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		back(main);
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	private static void back(Activity activity) {
		// Both down and up are sent, as a full key press, then a short idle lets the prompt
		// appear.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(10);
	}
}
