/*
 * Robolectric tests that start the app through AppHost and drive its screens with clicks, key
 * events and touches. They check the screen in front, dialog texts, local database rows, shared
 * preferences, and records on the DynamoDB endpoint named by the dynamodb.endpoint system
 * property. Each test gets a new host and an email made from the nanosecond clock, so its server
 * records don't collide with those of other tests. The helpers build on each other: openSetting
 * seeds the server, logs in, waits for the headset and opens the settings list, and the reset and
 * logout helpers start from there. Effects that reach the server are polled with AppHost.waitFor
 * rather than asserted at once.
 */
package com.velveza.ald1704;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.Person;
import com.galdeno.PersonOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import headset.HeadsetStandIn;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account and settings jobs, driven through the screens with the DynamoDB and headset stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * This is the password seeded on the server and typed at login; changePassword always types
	 * secret2 as the new one.
	 */
	private static final String PASSWORD = "secret1";

	private AppHost host;
	/**
	 * JUnit makes a new instance for each test method, so each test works on its own account on
	 * the shared server.
	 */
	private final String email = "user" + System.nanoTime() + "@example.com";

	@Before
	public void startPhone() {
		host = new AppHost();
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void firstStartShowsTheIntroAndALaterStartLogsInByItself() {
		// The account is seeded so that the login further down succeeds against the server.
		seedAccount();
		Activity login = host.launch();
		ViewPager pager = login.findViewById(R.id.VPager);
		assertTrue(AppHost.texts(login).contains(login.getString(R.string.IntrPage1)));
		// Three d-pad presses move the pager from the first intro page to the fourth.
		for (int page = 1; page < 4; page++)
			pager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(AppHost.texts(login).contains(login.getString(R.string.IntrPage4)));
		// The skip button is hidden on the last page, leaving only the start button.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.BtnLiIntrSkip).getVisibility());
		login.findViewById(R.id.BtnLiIntrStart).performClick();
		assertNotEquals(View.VISIBLE, login.findViewById(R.id.CLayoutAnimationV).getVisibility());
		logIn(login);
		// The server copy is deleted, so the second start must log in without it.
		server().delete(onServer(email));

		// A new start shows the login screen first; after one second of clock it must have moved
		// to the main screen by itself.
		assertEquals("LoginActivity", host.launch().getLocalClassName());
		assertEquals("MainActivity", host.advance(1000).getLocalClassName());
	}

	@Test
	public void logInRestoresTheAccountAndItsModesFromTheServer() {
		seedAccount();
		Activity main = logIn(skipIntro(host.launch()));

		assertEquals("MainActivity", main.getLocalClassName());
		// The birthday and both modes are read from the local store, which shows that login copied
		// the seeded server rows to the phone.
		assertEquals("March 05 1990", new PersonOperator(host.app).getPerson(email, PASSWORD).getBirthday());
		assertEquals(2, new CustomizationOperator(host.app).getAll(email).size());
		// Noisy is the name seeded for mode 0, so the main screen lists the restored modes.
		assertTrue(AppHost.texts(main).contains("Noisy"));
	}

	@Test
	public void createAccountGoesThroughTermsAndProfileToTheFirstBluetoothScreen() {
		Activity login = skipIntro(host.launch());
		login.findViewById(R.id.BtnCreateAccount).performClick();
		Activity create = host.advance(0);
		// The terms link sits at the end of the text, which is where tapLink touches.
		tapLink(create.findViewById(R.id.TVAcceptTerms));
		Activity terms = host.advance(0);
		assertEquals("TermsOfServicesActivity", terms.getLocalClassName());
		terms.findViewById(R.id.IBtnTitleBack).performClick();
		// Back from the terms returns to the same create-account instance.
		assertEquals(create, host.advance(0));
		signUp(create, PASSWORD);
		Activity profile = advanceTill(create, "ProfileSettingActivity");

		touch(profile.findViewById(R.id.EDBirthday));
		List<NumberPicker> date = wheels();
		// The year, month and day wheels are set to 1990, 3 and 5; the stored form checked below
		// is March 05 1990.
		turn(date.get(0), 1990);
		turn(date.get(1), 3);
		turn(date.get(2), 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnTimePickerviewYes).performClick();
		profile.findViewById(R.id.RadioBtnFemale).performClick();
		pickOption(profile.findViewById(R.id.EDOccupation), 2);
		pickOption(profile.findViewById(R.id.EDSurrounding), 1);
		profile.findViewById(R.id.BtnPSettingOK).performClick();

		assertEquals("BluetoothConnectFirstActivity", host.advance(0).getLocalClassName());
		Person person = new PersonOperator(host.app).getPerson(email, PASSWORD);
		// Gender 0 follows the female radio button, and occupation 2 and environment 1 follow the
		// wheel positions picked above.
		assertEquals("March 05 1990 0 2 1", person.getBirthday() + " " + person.getGender() + " "
				+ person.getOccupation() + " " + person.getEnvironment());
		// The server copy arrives later than the local row, so it is polled until its birthday
		// matches.
		assertTrue(AppHost.waitFor(() -> onServer(email) != null && "March 05 1990".equals(onServer(email).getBirthday())));
		// Sign-up creates the two default modes locally, sorted by index, and the server must hold
		// the same noise reduction values.
		List<Customization> modes = new CustomizationOperator(host.app).getAllIdxSort(email);
		assertEquals("Noisy 6, Quiet 3", modes.get(0).getProfile_name() + " " + modes.get(0).getNoise_reduction()
				+ ", " + modes.get(1).getProfile_name() + " " + modes.get(1).getNoise_reduction());
		assertTrue(AppHost.waitFor(() -> modeOnServer(0) != null && modeOnServer(1) != null));
		assertEquals(6, modeOnServer(0).getNoise_reduction());
		assertEquals(3, modeOnServer(1).getNoise_reduction());
	}

	@Test
	public void forgetPasswordFindsTheAccount() {
		seedAccount();
		Activity forget = openForgetPassword(email);
		// Polled, because the dialog appears only after the server lookup has answered.
		assertTrue(AppHost.waitFor(() -> forget.getString(R.string.msg4).equals(dialogMessage())));
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnOk).performClick();
		assertEquals("LoginActivity", host.advance(0).getLocalClassName());
	}

	@Test
	public void changePasswordUpdatesTheLocalRowTheServerAndTheSavedLogin() {
		Activity reset = openResetPassword();
		changePassword(reset, PASSWORD);
		assertEquals(reset.getString(R.string.msg9), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnOk).performClick();

		// The local row must now open with secret2.
		assertEquals(email, new PersonOperator(host.app).getPerson(email, "secret2").getEmail());
		// The new password must not appear among the saved preferences.
		assertFalse(prefs().getAll().containsValue("secret2"));
		assertTrue(AppHost.waitFor(() -> "secret2".equals(onServer(email).getPassword())));
	}

	@Test
	public void editProfileSavesThePickedValuesLocallyAndOnTheServer() {
		Activity profile = openSetting(R.id.BtnStListProfile);
		// The screen shows the birthday as year.month.day, although it is stored as month name,
		// day and year.
		assertEquals("1990.03.05", ((TextView) profile.findViewById(R.id.EDBirthday)).getText().toString());
		touch(profile.findViewById(R.id.EDBirthday));
		// Only the year wheel is turned, so month and day stay 03 and 05.
		turn(wheels().get(0), 1985);
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnTimePickerviewYes).performClick();
		pickOption(profile.findViewById(R.id.EDOccupation), 5);
		pickOption(profile.findViewById(R.id.EDSurrounding), 2);
		profile.findViewById(R.id.BtnPSettingSave).performClick();
		assertEquals("SettingListActivity", host.advance(0).getLocalClassName());

		Person person = new PersonOperator(host.app).getPerson(email, PASSWORD);
		assertEquals("March 05 1985 5 2", person.getBirthday() + " " + person.getOccupation() + " " + person.getEnvironment());
		assertTrue(AppHost.waitFor(() -> "March 05 1985".equals(onServer(email).getBirthday())));
		assertEquals(5, onServer(email).getOccupation());
		assertEquals(2, onServer(email).getEnvironment());
	}

	@Test
	public void switchLanguageSavesTheChoiceAndTheScreensShowIt() {
		Activity language = openSetting(R.id.BtnStListLanguage);
		touch(language.findViewById(R.id.ImgBtnTC));
		language.findViewById(R.id.BtnOk).performClick();
		Activity main = host.advance(0);

		assertEquals("MainActivity", main.getLocalClassName());
		// 0 is the code that tapping ImgBtnTC saves. The default 2 makes a missing key fail this
		// check.
		assertEquals(0, prefs().getInt("APP_Language", 2));
		assertEquals(0, new PersonOperator(host.app).getPerson(email, PASSWORD).getLanguage());
		main.findViewById(R.id.BtnMainSetting).performClick();
		// The settings screen opened next must show its label in the chosen language.
		assertTrue(AppHost.texts(host.advance(0)).contains("設定"));
		assertTrue(AppHost.waitFor(() -> onServer(email).getLanguage() == 0));
	}

	@Test
	public void termsOfServiceShowsTheAssetPage() throws Exception {
		Activity terms = openSetting(R.id.BtnStListTermsOfServices);
		WebView web = terms.findViewById(R.id.WebVTermsOfServices);
		// Robolectric records the URL the WebView was told to load; the next line checks that the
		// asset exists and is not empty.
		assertEquals("file:///android_asset/terms_of_service.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(terms.getAssets().open("terms_of_service.html").read() != -1);
		assertTrue(AppHost.texts(terms).contains("Terms of Service"));
	}

	@Test
	public void settingsListOpensEachScreenSendsTheMixerSwitchAndLogsOut() {
		// Entry 0 stops at the settings list itself.
		Activity settings = openSetting(0);
		int[] entries = {R.id.BtnStListProfile, R.id.BtnStListModes, R.id.BtnStListBTSetting, R.id.BtnStListLanguage,
				R.id.BtnStListHearingTest, R.id.BtnStListInstruction, R.id.BtnStListProductInfo, R.id.BtnStListTermsOfServices};
		String[] screens = {"ProfileSetting2Activity", "ModesActivity", "BluetoothSettingActivity", "LanguageActivity",
				"HearingTestListActivity", "InstructionActivity", "ProductInfoActivity", "TermsOfServicesActivity"};
		// Each entry is opened and left with back, and the list must be the same instance
		// afterwards, so no entry finishes it.
		for (int i = 0; i < entries.length; i++) {
			settings.findViewById(entries[i]).performClick();
			Activity screen = host.advance(0);
			assertEquals(screens[i], screen.getLocalClassName());
			screen.onBackPressed();
			assertEquals(settings, host.advance(0));
		}

		assertFalse(host.headset.isMixerOn());
		// The touch on the switch must reach the headset, which keeps the mixer state the test
		// reads.
		touch(settings.findViewById(R.id.BtnMusicMixerSW));
		assertTrue(AppHost.waitFor(host.headset::isMixerOn));

		settings.findViewById(R.id.BtnLogout).performClick();
		assertEquals(settings.getString(R.string.msg6), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnYes).performClick();
		assertEquals("LoginActivity", host.advance(0).getLocalClassName());
		// Logout stores empty strings rather than removing the keys; the null default would make a
		// removed key fail.
		assertEquals("", prefs().getString("USER_ID", null));
		assertEquals("", prefs().getString("PASSWORD", null));
	}

	@Test
	public void instructionScreenOpensFromTheSettingsList() {
		Activity instruction = openSetting(R.id.BtnStListInstruction);
		assertTrue(AppHost.texts(instruction).contains("Instructions"));
		instruction.findViewById(R.id.IBtnTitleBack).performClick();
		assertEquals("SettingListActivity", host.advance(0).getLocalClassName());
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void wrongPasswordIsRefused() {
		seedAccount();
		Activity login = skipIntro(host.launch());
		type(login, R.id.EDEmail, email);
		type(login, R.id.EDPassword, "wrong1");
		login.findViewById(R.id.BtnLogin).performClick();
		// The refusal dialog comes after the server answers; one more second of clock must still
		// leave the login screen in front.
		assertTrue(AppHost.waitFor(() -> login.getString(R.string.msg21).equals(dialogMessage())));
		assertEquals("LoginActivity", host.advance(1000).getLocalClassName());
	}

	@Test
	public void withoutTheServerCopyTheLocalAccountStillLogsIn() {
		Activity login = logOutAndDropTheServerCopy();

		// The local account alone is enough to log in once the server copy is gone.
		assertEquals("MainActivity", logIn(login).getLocalClassName());
	}

	@Test
	public void createAccountRefusesAnEmailThatHasAnAccount() {
		seedAccount();
		Activity login = skipIntro(host.launch());
		login.findViewById(R.id.BtnCreateAccount).performClick();
		Activity create = host.advance(0);
		signUp(create, PASSWORD);
		// An email that already has a server record is refused with msg41, and the create screen
		// stays in front.
		assertTrue(AppHost.waitFor(() -> create.getString(R.string.msg41).equals(dialogMessage())));
		assertEquals(create, host.advance(0));
	}

	@Test
	public void createAccountForAnEmailOnlyThePhoneHoldsSendsNothingToTheServer() {
		Activity login = logOutAndDropTheServerCopy();
		login.findViewById(R.id.BtnCreateAccount).performClick();
		Activity create = host.advance(0);
		signUp(create, "secret2");
		Activity profile = advanceTill(create, "ProfileSettingActivity");
		touch(profile.findViewById(R.id.EDBirthday));
		// The date picker is confirmed without turning any wheel.
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnTimePickerviewYes).performClick();
		pickOption(profile.findViewById(R.id.EDOccupation), 0);
		pickOption(profile.findViewById(R.id.EDSurrounding), 0);
		profile.findViewById(R.id.RadioBtnMale).performClick();
		profile.findViewById(R.id.BtnPSettingOK).performClick();

		// After OK the profile screen stays in front, and no server record is ever written for
		// this email.
		assertEquals(profile, host.advance(0));
		// assertFalse passes only if waitFor gives up without ever seeing the record.
		assertFalse(AppHost.waitFor(() -> onServer(email) != null));
		// The local row keeps the first password, not secret2 from this sign-up.
		assertEquals(PASSWORD, new PersonOperator(host.app).getPerson(email, PASSWORD).getPassword());
	}

	@Test
	public void forgetPasswordReportsAnUnknownEmail() {
		Activity forget = openForgetPassword(email);
		assertTrue(AppHost.waitFor(() -> forget.getString(R.string.msg5).equals(dialogMessage())));
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnOk).performClick();
		assertEquals(forget, host.advance(0));
	}

	@Test
	public void changePasswordRefusesAWrongOldPassword() {
		Activity reset = openResetPassword();
		changePassword(reset, "wrong1");
		assertEquals(reset.getString(R.string.msg7), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnOk).performClick();
		// After the refusal the local row still opens with the old password.
		assertEquals(PASSWORD, new PersonOperator(host.app).getPerson(email, PASSWORD).getPassword());
		// The old password must not be found in the saved preferences.
		assertFalse(prefs().getAll().containsValue(PASSWORD));
	}

	@Test
	public void logInKeepsThePasswordOutOfTheSavedLogin() {
		seedAccount();
		logIn(skipIntro(host.launch()));

		// The saved login keeps the email under USER_ID while the password value stays out.
		assertEquals(email, prefs().getString("USER_ID", ""));
		assertFalse(prefs().getAll().containsValue(PASSWORD));
	}

	@Test
	public void backKeyOnTheSignUpScreensAsksAndNoStays() {
		Activity login = skipIntro(host.launch());
		login.findViewById(R.id.BtnCreateAccount).performClick();
		Activity create = host.advance(0);
		// Back on the create screen asks for confirmation; No keeps the user on the same instance.
		pressBack(create);
		assertEquals(create.getString(R.string.msg3), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnNo).performClick();
		assertEquals(create, host.advance(0));

		signUp(create, PASSWORD);
		Activity profile = advanceTill(create, "ProfileSettingActivity");
		pressBack(profile);
		assertEquals(profile.getString(R.string.msg3), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnNo).performClick();
		assertEquals(profile, host.advance(0));
	}

	@Test
	public void editProfileWithAnUnreadableBirthdaySavesTheOtherChoices() {
		seedAccount();
		// The server birthday is set to the dotted display form instead of the month-name form, so
		// the profile screen gets a birthday it cannot parse.
		Person stored = onServer(email);
		stored.setBirthday("1990.03.05");
		server().save(stored);
		Activity main = logIn(skipIntro(host.launch()));
		// Polls with 100 ms of clock per round until the headset reports a link; the result is not
		// asserted.
		AppHost.waitFor(() -> host.advance(100) != null && host.headset.isConnected());
		main.findViewById(R.id.BtnMainSetting).performClick();
		host.advance(0).findViewById(R.id.BtnStListProfile).performClick();
		Activity profile = host.advance(0);
		pickOption(profile.findViewById(R.id.EDOccupation), 5);
		profile.findViewById(R.id.BtnPSettingSave).performClick();

		assertEquals("SettingListActivity", host.advance(0).getLocalClassName());
		assertEquals(5, new PersonOperator(host.app).getPerson(email, PASSWORD).getOccupation());
	}

	@Test
	public void changePasswordDoneDialogWaitsForOk() {
		Activity reset = openResetPassword();
		changePassword(reset, PASSWORD);
		// Back on the done dialog must not dismiss it, so the same message is still shown
		// afterwards.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertEquals(reset.getString(R.string.msg9), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnOk).performClick();

		assertEquals(email, new PersonOperator(host.app).getPerson(email, "secret2").getEmail());
	}

	// ---------------------------------------------------------------- shared steps

	private static DynamoDBMapper server() {
		// The client uses fixed test credentials and takes its endpoint from a system property;
		// each call builds a new client and mapper.
		AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"));
		client.setEndpoint(System.getProperty("dynamodb.endpoint"));
		return DynamoDBMapper.builder().dynamoDBClient(client).build();
	}

	private static Person onServer(String email) {
		// Loads by email as the key; the mapper returns null if there is no record.
		return server().load(Person.class, email);
	}

	private Customization modeOnServer(int modeIdx) {
		// Mode records are keyed by email plus mode index.
		return server().load(Customization.class, email, modeIdx);
	}

	/** An account on the server as sign-up and pairing leave it: the Person and the two default modes. */
	private void seedAccount() {
		// The birthday, the headset MAC and the password are the values other tests check; the
		// other numbers are fixed seed values.
		server().save(new Person(-1, email, "March 05 1990", 1, 35, 2, 1, 2, 0, 0, HeadsetStandIn.MAC, PASSWORD, 1, 1));
		// Mode 0 is Noisy and mode 1 Quiet. They differ in icon, volume, noise reduction and the
		// flag fields; bass and treble are 6 for both.
		for (int i = 0; i < 2; i++) {
			Customization mode = new Customization();
			mode.setEmail(email);
			mode.setMode_idx(i);
			mode.setProfile_name(i == 0 ? "Noisy" : "Quiet");
			mode.setIcon(i == 0 ? "A_default02.png" : "A_default01.png");
			mode.setVolume_l(i == 0 ? 9 : 4);
			mode.setVolume_r(i == 0 ? 9 : 4);
			mode.setNoise_reduction(i == 0 ? 6 : 3);
			mode.setFrequency_adj_bass(6);
			mode.setFrequency_adj_treble(6);
			mode.setBeamforming(1 - i);
			mode.setiDuplicateParent(1 - i);
			mode.setiCreationTime(1 + i);
			mode.setTimeInterval(1 + i);
			server().save(mode);
		}
	}

	private static Activity skipIntro(Activity login) {
		login.findViewById(R.id.BtnLiIntrSkip).performClick();
		return login;
	}

	/** Logs in through the form and walks the main screen's first-run tour; returns MainActivity. */
	private Activity logIn(Activity login) {
		type(login, R.id.EDEmail, email);
		type(login, R.id.EDPassword, PASSWORD);
		login.findViewById(R.id.BtnLogin).performClick();
		Activity main = advanceTill(login, "MainActivity");
		// Up to three coach steps are dismissed, stopping early once the OK button is hidden; each
		// click is followed by a clock advance so the next step is shown.
		for (int step = 0; step < 3 && main.findViewById(R.id.BtnCoachOK).getVisibility() == View.VISIBLE; step++) {
			main.findViewById(R.id.BtnCoachOK).performClick();
			host.advance(0);
		}
		return main;
	}

	/** A logged-in user with the headset linked opens the settings list and, unless entry is 0, that entry. */
	private Activity openSetting(int entry) {
		seedAccount();
		Activity main = logIn(skipIntro(host.launch()));
		// The wait's result is ignored, so a headset that never links shows up in later checks,
		// not here.
		AppHost.waitFor(() -> host.advance(100) != null && host.headset.isConnected());
		main.findViewById(R.id.BtnMainSetting).performClick();
		Activity settings = host.advance(0);
		// Entry 0 is not a view id here; it means stop at the settings list.
		if (entry == 0)
			return settings;
		settings.findViewById(entry).performClick();
		return host.advance(0);
	}

	private Activity openResetPassword() {
		Activity profile = openSetting(R.id.BtnStListProfile);
		profile.findViewById(R.id.BtnResetPasswrd).performClick();
		return host.advance(0);
	}

	/** Fills the change-password form with the given old password and "secret2" as the new one, and taps OK. */
	private static void changePassword(Activity reset, String oldPassword) {
		type(reset, R.id.EDOldPassword, oldPassword);
		type(reset, R.id.EDNewPassword, "secret2");
		type(reset, R.id.EDNewPasswordConfirm, "secret2");
		reset.findViewById(R.id.BtnRePasswordOk).performClick();
	}

	private Activity openForgetPassword(String email) {
		Activity login = skipIntro(host.launch());
		login.findViewById(R.id.BtnForgetPassword).performClick();
		Activity forget = host.advance(0);
		type(forget, R.id.EDFPEmail, email);
		forget.findViewById(R.id.BtnFPReset).performClick();
		return forget;
	}

	/** Waits for the DynamoDB round trip that makes the screen leave, then lets the next one start. */
	private Activity advanceTill(Activity leaving, String next) {
		// Advances 50 ms of clock per poll until the activity in front differs from the one being
		// left.
		assertTrue(AppHost.waitFor(() -> host.advance(50) != leaving));
		Activity activity = host.current();
		assertEquals(next, activity.getLocalClassName());
		return activity;
	}

	private SharedPreferences prefs() {
		return host.app.getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
	}

	/** Presses and releases the back key on a screen. */
	private static void pressBack(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Lets queued work run, so a dialog opened by the key is showing when the caller checks
		// it.
		AppHost.idle();
	}

	/** Logs out from the settings list and deletes the account's server copy; the login screen is left. */
	private Activity logOutAndDropTheServerCopy() {
		Activity settings = openSetting(0);
		settings.findViewById(R.id.BtnLogout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnYes).performClick();
		Activity login = host.advance(0);
		// The record is deleted after logout, so the app has only its local copy of the account.
		server().delete(onServer(email));
		return login;
	}

	/** Fills the sign-up form with this test's email and a password, accepts the terms and taps OK. */
	private void signUp(Activity create, String password) {
		type(create, R.id.EDCAEmail, email);
		type(create, R.id.EDCAPassword, password);
		type(create, R.id.EDCAConfirm, password);
		// The terms checkbox is ticked with a touch, because that is how a user ticks it.
		touch(create.findViewById(R.id.IBtnCombox));
		create.findViewById(R.id.BtnCAOk).performClick();
	}

	/** Types into a field and presses the keyboard's Done key. */
	private static void type(Activity activity, int id, String text) {
		EditText field = activity.findViewById(id);
		field.setText(text);
		// Done runs the field's editor-action handling as a real keyboard would, so handlers tied
		// to it run too.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static void touch(View view) {
		// Touches the centre of the view, in its own coordinates.
		touchAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	private static void touchAt(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The same down time with an event time 50 ms later gives a short tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.idle();
	}

	/** Taps the middle of the text's last character, where the terms link ends. */
	private static void tapLink(TextView text) {
		Layout layout = text.getLayout();
		// The offset of the last character; the text must already be laid out, or getLayout gives
		// nothing to measure.
		int offset = text.getText().length() - 1;
		int line = layout.getLineForOffset(offset);
		// x lies midway between that character's left edge and the line's right end, and y midway
		// between the line's top and bottom; both are shifted by the total padding into view
		// coordinates.
		touchAt(text, text.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getLineRight(line)) / 2,
				text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f);
	}

	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog is showing or the latest one has no message view, so polling
		// callers keep waiting.
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.DialogTVMessage) == null)
			return null;
		return ((TextView) dialog.findViewById(R.id.DialogTVMessage)).getText().toString();
	}

	/** The wheels of the picker dialog on screen, left to right. */
	private static List<NumberPicker> wheels() {
		List<NumberPicker> wheels = new ArrayList<>();
		collectWheels(ShadowDialog.getLatestDialog().getWindow().getDecorView(), wheels);
		return wheels;
	}

	private static void collectWheels(View view, List<NumberPicker> wheels) {
		// Depth-first in child order, so wheels come out in the order the dialog holds them.
		if (view instanceof NumberPicker)
			wheels.add((NumberPicker) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectWheels(((ViewGroup) view).getChildAt(i), wheels);
	}

	/**
	 * Turns a wheel notch by notch with the d-pad to the target value. The wheel moves in its
	 * scroll animation, so the frames the display would draw run its computeScroll.
	 */
	private static void turn(NumberPicker wheel, int target) {
		// Capped at 200 notches, so a target that can't be reached ends in the failing assert
		// instead of an endless loop.
		for (int notches = 0; wheel.getValue() != target && notches < 200; notches++) {
			// Down raises the value and up lowers it; each press moves one notch.
			int key = target > wheel.getValue() ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP;
			wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			// 25 frames of 16 ms, about 400 ms, let the scroll settle so that getValue shows the
			// new notch.
			for (int frame = 0; frame < 25; frame++) {
				AppHost.idleFor(16);
				wheel.computeScroll();
			}
		}
		assertEquals(target, wheel.getValue());
	}

	/** Opens an option picker by touching its field, turns the wheel and presses the layout's OK. */
	private static void pickOption(View field, int index) {
		touch(field);
		// Option pickers have a single wheel, and index is the option's position on it.
		turn(wheels().get(0), index);
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnPickerviewYes).performClick();
		AppHost.idle();
	}
}
