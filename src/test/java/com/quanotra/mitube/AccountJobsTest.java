/*
 * Robolectric tests that drive the account screens as a user would, through AppHost's start,
 * follow, click, type and await, against the stub backend that AppHost.server reaches through the
 * JVM proxy. setUp prepares the phone before any activity starts, and tearDown waits for
 * background work so that none of it reaches the next test. Activities are chained with follow,
 * and a finished activity's result is handed back to its caller by returnTo. Tests check the app's
 * screens and account state, then check the backend's stored accounts while holding the backend's
 * lock.
 */
package com.quanotra.mitube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotra.mitube.data.DataManager;
import com.quanotra.mitube.interfaces.MTEncoder;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.auth.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.Backend;

import static com.quanotra.mitube.AppHost.await;
import static com.quanotra.mitube.AppHost.click;
import static com.quanotra.mitube.AppHost.follow;
import static com.quanotra.mitube.AppHost.idle;
import static com.quanotra.mitube.AppHost.server;
import static com.quanotra.mitube.AppHost.start;
import static com.quanotra.mitube.AppHost.texts;
import static com.quanotra.mitube.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: start and automatic sign-in, tutorial, terms, register, sign in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class AccountJobsTest {

	/**
	 * Backend of the shared stub server; tests add accounts to it and read back what the app sent.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// device() also starts the stub servers on first use and points the http and https proxies
		// at them, so server() below returns a running server.
		AppHost.device();
		backend = server().backend;
	}

	@After
	public void tearDown() {
		// Waits up to 20 seconds for the AsyncTask pool to be idle with an empty queue; a sign-in
		// still running could otherwise post to the next test's main looper.
		AppHost.settle();
		// Clears the identity set in signInWithFacebook so that later tests start without it.
		System.clearProperty("facebook.stub.identity");
	}

	@Test
	public void startSignsInAgainWithTheSavedAccount() throws Exception {
		// nanoTime keeps the address unique because the stub server, and the accounts it holds,
		// outlive a single test.
		String email = "saved" + System.nanoTime() + "@mail.example";
		Backend.Account account = backend.addAccount(email, MTEncoder.encrypt("secret1"), "Saved");
		// Stores the account and encrypted password as the app's saved sign-in, so SplashActivity
		// finds them on start.
		DataManager data = DataManager.newData(RuntimeEnvironment.getApplication());
		Account.AccountInfo info = new Account.AccountInfo();
		info.accountType = Account._ACCOUNT_MIO;
		info._email = email;
		info.userName = "Saved";
		data.saveAccountInfo(info);
		data.saveUserSecCode(MTEncoder.encrypt("secret1"));
		// Closed before SplashActivity starts.
		data.close();

		SplashActivity splash = start(SplashActivity.class, null);
		// Splash starts its next activity only after the automatic sign-in ends, so a started
		// intent marks that point.
		await("the main list", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(Public.getAccount(splash).isLogin());
		// Locked because the stub server's threads write the account's device tokens.
		synchronized (backend) {
			// Exactly one token means the sign-in registered this device once.
			assertEquals(1, account.deviceTokens.size());
		}
		MainListActivity main = (MainListActivity) follow(splash);
		assertEquals("Saved", menuRowTitle(main, 0));
		// On its first run, the main list opens the tutorial next.
		assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tutorialStartOnItsLastPageClosesIt() throws Exception {
		Activity tutorial = follow(start(MainListActivity.class, mainIntent()));
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewpagerLayout);
		assertEquals(4, pager.getAdapter().getCount());
		// A back press on the tutorial must leave it open.
		tutorial.onBackPressed();
		assertFalse(tutorial.isFinishing());
		// Jumps to the last of the 4 pages without animation; idle(0) lets the pager lay that page
		// out.
		pager.setCurrentItem(3, false);
		idle(0);
		View start = null;
		// The pager holds several pages as children; the one whose start button is visible is the
		// last page, which the title check confirms.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.buttonStart).getVisibility() == View.VISIBLE)
				start = pager.getChildAt(i);
		assertEquals(tutorial.getString(R.string.tutorial_04_title), ((TextView) start.findViewById(R.id.textTitle)).getText().toString());
		start.findViewById(R.id.buttonStart).performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void termsBeforeTheFirstSignInLeadToTheSignInPage() throws Exception {
		MainListActivity main = start(MainListActivity.class, mainIntent());
		// Drops the tutorial's intent so that follow(main) picks up the agreement screen.
		shadowOf(main).getNextStartedActivity();
		tapMenu(main, 0);
		Activity agreement = follow(main);
		assertTrue(agreement instanceof AgreementActivity);
		click(agreement, R.id.textAgreementDetail);
		Activity web = follow(agreement);
		assertTrue(texts(web.findViewById(R.id.actionBar)).contains(web.getString(R.string.terms_detail)));
		// The language parameter follows the zh-rTW qualifier in @Config.
		assertEquals("http://test.app.example/m/policies/terms?language=zh-tw",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		// The agreement screen is still open under the web page, so it can be clicked directly.
		click(agreement, R.id.button_agree);
		Activity intro = follow(agreement);
		assertTrue(intro instanceof NotificationIntroduceActivity);
		click(intro, R.id.buttonStart);
		returnTo(intro, agreement);
		assertTrue(agreement.isFinishing());
		returnTo(agreement, main);
		// Back on the main list, the sign-in layout is now the current page.
		assertEquals(MainListActivity.UI_INDEX_LOGIN, main.currentUIIndex);
		assertTrue(texts(main.findViewById(R.id.layoutLogin)).contains(main.getString(R.string.action_name_sign_in)));
	}

	@Test
	public void registerSendsTheNewAccountThenItsSignInAsksForTheMail() throws Exception {
		MainListActivity main = signInPage();
		click(main, R.id.textRegister);
		Activity register = follow(main);
		String email = "new" + System.nanoTime() + "@mail.example";
		fill(register, email, "secret1", "secret1");
		click(register, R.id.editCountry);
		Activity countries = follow(register);
		// Filtering by the country's name must leave exactly one row, which is then chosen.
		type(countries, R.id.countryFilter, "台灣");
		idle(0);
		ListView list = (ListView) countries.findViewById(R.id.countryList);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		returnTo(countries, register);
		assertEquals("台灣", ((TextView) register.findViewById(R.id.editCountry)).getText().toString());
		click(register, R.id.buttonRegister);
		// The register screen finishes only after the backend accepts the account.
		await("the registration", register::isFinishing);
		synchronized (backend) {
			Backend.Account account = backend.accountByEmail(email);
			// "Ann Lee" comes from fill; "台灣" is stored as the code TW.
			assertEquals("Ann Lee TW", account.firstName + " " + account.lastName + " " + account.country);
			assertEquals(MTEncoder.encrypt("secret1"), account.password);
		}
		returnTo(register, main);
		assertEquals(email, ((TextView) main.findViewById(R.id.editEmail)).getText().toString());
		// The main list signs in with the new address and, the account not yet verified, opens the
		// mail check with that address.
		await("the sign-in", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent verify = shadowOf(main).getNextStartedActivity();
		assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals(email, verify.getStringExtra("INTENT_TAG_EMAIL"));
	}

	@Test
	public void registerWithATakenEmailShowsItsDialog() throws Exception {
		String email = "taken" + System.nanoTime() + "@mail.example";
		// The address already exists, so the backend refuses the registration and the EM0016
		// dialog appears.
		backend.addAccount(email, MTEncoder.encrypt("other1"), "Old");
		Activity register = start(RegisterActivity.class, null);
		fill(register, email, "secret1", "secret1");
		((TextView) register.findViewById(R.id.editCountry)).setText("台灣");
		click(register, R.id.buttonRegister);
		await("the refusal", () -> dialogText(register.getString(R.string.EM0016)));
		assertFalse(register.isFinishing());
	}

	@Test
	public void registerChecksTheEmailAndThePasswords() throws Exception {
		Activity register = start(RegisterActivity.class, null);
		((TextView) register.findViewById(R.id.editCountry)).setText("台灣");
		// Each case is rejected on the phone; click runs the main looper, so the dialog is already
		// showing when it is checked.
		fill(register, "not-an-email", "secret1", "secret1");
		click(register, R.id.buttonRegister);
		assertTrue(dialogText(register.getString(R.string.string_invalid_email_format)));
		fill(register, "ann@mail.example", "secret1", "secret2");
		click(register, R.id.buttonRegister);
		assertTrue(dialogText(register.getString(R.string.error_password_mismatch)));
		fill(register, "ann@mail.example", "short", "short");
		click(register, R.id.buttonRegister);
		assertTrue(dialogText(register.getString(R.string.string_password_length_short)));
		// None of the three attempts reached the backend.
		assertNull(backend.accountByEmail("ann@mail.example"));
	}

	@Test
	public void signInWithEmailShowsTheNameInTheMenu() throws Exception {
		String email = "amy" + System.nanoTime() + "@mail.example";
		Backend.Account account = backend.addAccount(email, MTEncoder.encrypt("secret1"), "Amy");
		synchronized (backend) {
			// Set under the lock because the server's threads read the account.
			account.country = "TW";
		}
		MainListActivity main = signInPage();
		type(main, R.id.editEmail, email);
		type(main, R.id.editPassword, "secret1");
		click(main, R.id.buttonLogin);
		// isLoginPage turns false once the sign-in has completed.
		await("the sign-in", () -> !main.isLoginPage);
		assertTrue(Public.getAccount(main).isLogin());
		// The auth string held by the app must equal the key the backend issued for this account.
		assertEquals(account.key, Public.getAccount(main).getAuthStr());
		assertEquals("Amy", menuRowTitle(main, 0));
		// The latest dialog shown during the sign-in must be closed again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		synchronized (backend) {
			assertEquals(1, account.deviceTokens.size());
		}
	}

	@Test
	public void signInWithAWrongPasswordShowsItsText() throws Exception {
		String email = "bob" + System.nanoTime() + "@mail.example";
		backend.addAccount(email, MTEncoder.encrypt("secret1"), "Bob");
		MainListActivity main = signInPage();
		type(main, R.id.editEmail, email);
		type(main, R.id.editPassword, "wrong12");
		click(main, R.id.buttonLogin);
		// A refused password shows as a toast, not a dialog.
		await("the refusal", () -> main.getString(R.string.error_failed_login).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Public.getAccount(main).isLogin());
		assertTrue(main.isLoginPage);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signInWithFacebook() throws Exception {
		String id = "fb" + System.nanoTime();
		// Gives the Facebook stub an identity in the form id|name|email.
		System.setProperty("facebook.stub.identity", id + "|Cat Wu|cat@mail.example");
		MainListActivity main = signInPage();
		click(main, R.id.buttonLoginFacebook);
		await("the sign-in", () -> !main.isLoginPage);
		assertEquals("Cat Wu", menuRowTitle(main, 0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		synchronized (backend) {
			Backend.Account account = null;
			// Finds the account that the backend created for this Facebook id.
			for (Backend.Account each : backend.accounts.values())
				if (each.type == Account._ACCOUNT_FACEBOOK && each.account.equals(id))
					account = each;
			assertEquals("Cat Wu", account.firstName);
			assertEquals("cat@mail.example", account.email);
			assertEquals(Public.getAccount(main).getAuthStr(), account.key);
		}
	}

	// ---------------------------------------------------------------- the user's hand

	private static Intent mainIntent() {
		// The same extra is used every time a test starts the main list this way.
		return new Intent(RuntimeEnvironment.getApplication(), MainListActivity.class).putExtra("INTENT_WANT_TYPE", 10);
	}

	/** The main list after the first run's tutorial, with the terms agreed: the sign-in page. */
	private static MainListActivity signInPage() throws Exception {
		MainListActivity main = start(MainListActivity.class, mainIntent());
		// Discards the tutorial's intent, as the terms test does.
		shadowOf(main).getNextStartedActivity();
		tapMenu(main, 0);
		Activity agreement = follow(main);
		click(agreement, R.id.button_agree);
		Activity intro = follow(agreement);
		click(intro, R.id.buttonStart);
		returnTo(intro, agreement);
		returnTo(agreement, main);
		return main;
	}

	private static void fill(Activity register, String email, String password, String confirm) {
		type(register, R.id.editEmail, email);
		type(register, R.id.editPassword, password);
		type(register, R.id.editConfirmPassword, confirm);
		type(register, R.id.editFirstName, "Ann");
		type(register, R.id.editLastName, "Lee");
	}

	/** Taps a row of the sliding menu. */
	private static void tapMenu(MainListActivity main, int row) {
		ListView list = main.menuListFragment.getListView();
		// Builds the row view fresh from the adapter and taps it; idle(600) lets the menu's
		// delayed work run.
		list.getAdapter().getView(row, null, list).performClick();
		idle(600);
	}

	private static String menuRowTitle(MainListActivity main, int row) {
		ListView list = main.menuListFragment.getListView();
		// Reads the title from a row view built fresh from the adapter, so it reflects the current
		// account.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.row_title)).getText().toString();
	}

	/** The finished activity's result goes back to the one that started it. */
	private static void returnTo(Activity done, Activity caller) {
		assertTrue(done.isFinishing());
		// Delivers the finished activity's result code and data to the caller's result handler,
		// matched by the intent that started it.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle(0);
	}

	private static boolean dialogText(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing counts, so a dismissed dialog with the same text is
		// not a match.
		return dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getMessage().toString());
	}
}
