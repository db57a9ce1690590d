package com.velveza.ald1704;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.dalravik.RecordBuffer;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.SelfTesting;
import com.galdeno.SelfTestingOperator;
import com.velveza.ald1704.selfTesting.GenerateTone;
import com.velveza.ald1704.selfTesting.SelfTestingParameters;
import com.velveza.ald1704.selfTesting.tone.Record_Buffer;
import com.velveza.ald1704.selfTesting.tone.Record_Hear_Tone_results;
import com.velveza.ald1704.selfTesting.tone.Single_Frequency_FM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The hearing test jobs (issue 7), driven through the screens from the launcher as a new user.
 * The tone test runs at the app's own pace (its threads sleep out the gaps between tones), so the
 * tests that take it last a minute or two.
 */
@RunWith(RobolectricTestRunner.class)
public class HearingTestJobsTest {
	/** Hears every tone in the right ear, and in the left ear tones whose peak reaches 5. */
	private static final int LEFT_EAR = 5, RIGHT_EAR = 1;

	private AppHost host;
	private Ears ears;
	private String email;

	@Before
	public void setUp() {
		host = new AppHost();
		// Frames come at the pace of the clock, as on a phone, so the noise test's three-second
		// progress runs alongside the microphone thread instead of jumping to its end.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() {
		if (ears != null) ShadowAudioTrack.removeAudioDataListener(ears);
		// Leaving the front screen stops the test's threads (noise test, tone player), which the
		// tone player finishes winding down 1.8 s later.
		if (host.current() != null) host.background();
		AppHost.idleFor(2000);
	}

	// Job 1: the note after the first connection; Skip goes to the main screen.
	@Test
	public void noteAfterFirstConnectionExplainsTheTestAndSkipGoesToMain() {
		Activity note = newUserAtNote();
		assertTrue(AppHost.texts(note).contains(note.getString(R.string.HearingTestNoteHeadline)));
		assertEquals(View.VISIBLE, note.findViewById(R.id.BtnHearingTestNoteStart).getVisibility());

		note.findViewById(R.id.BtnHearingTestNoteSkip).performClick();
		assertEquals("MainActivity", live(500).getLocalClassName());
	}

	// Job 2: in a quiet room the noise test runs its progress to 100 over three seconds, then
	// goes on to the ear choice.
	@Test
	public void noiseTestInAQuietRoomGoesOnToTheEarChoice() {
		newUserAtNote().findViewById(R.id.BtnHearingTestNoteStart).performClick();
		Activity noise = live(1500);
		assertEquals("NoiseTestActivity", noise.getLocalClassName());
		CircularProgressBar bar = noise.findViewById(R.id.circularProgressbar);
		assertTrue(progress(bar) > 0 && progress(bar) < 100);

		Activity next = liveUntil(() -> host.current() != noise, 5000);
		assertEquals(100f, progress(bar), 0f);
		assertEquals("HearingTest1Activity", next.getLocalClassName());
	}

	// Job 2, loud room: "too noisy", and OK goes back to the note that started the test.
	@Test
	public void noiseTestInALoudRoomSaysTooNoisyAndGoesBack() {
		Activity note = newUserAtNote();
		AppHost.loudRoom();
		note.findViewById(R.id.BtnHearingTestNoteStart).performClick();
		Activity noise = live(4000);
		assertEquals("NoiseTestActivity", noise.getLocalClassName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(noise.getString(R.string.msg26), text(dialog, R.id.DialogTVMessage));

		dialog.findViewById(R.id.DialogBtnOk).performClick();
		assertEquals("HearingTestNoteActivity", live(500).getLocalClassName());
	}

	// Jobs 2 and 4: asked for a window before the microphone's first chunk has come in, the
	// buffers answer that there is not enough yet.
	@Test
	public void micBuffersHaveNothingToGiveBeforeTheFirstChunk() {
		assertNull(new RecordBuffer().REBuffer_OutPut(32000));
		assertNull(new Record_Buffer().REBuffer_OutPut(32000));
	}

	// Job 3: the sample sound plays, then the ear buttons are enabled; the chosen ear goes first.
	@Test
	public void earChoicePlaysTheSampleThenTheChosenEarGoesFirst() {
		Activity note = newUserAtNote();
		listen(LEFT_EAR, RIGHT_EAR);
		note.findViewById(R.id.BtnHearingTestNoteStart).performClick();
		Activity ht1 = liveUntil(() -> host.current().getLocalClassName().equals("HearingTest1Activity"), 10000);
		assertFalse(ht1.findViewById(R.id.BtnEarL).isEnabled());
		assertFalse(ht1.findViewById(R.id.BtnEarR).isEnabled());

		liveUntil(() -> ht1.findViewById(R.id.BtnEarR).isEnabled(), 10000);
		assertTrue(ht1.findViewById(R.id.BtnEarL).isEnabled());
		// One second of 16 kHz 16-bit mono, played out loud.
		assertEquals(32000, ears.sampleBytes);
		assertTrue(ears.samplePeak > 0);

		ht1.findViewById(R.id.BtnEarR).performClick();
		Activity ht2 = live(500);
		assertEquals("HearingTest2Activity", ht2.getLocalClassName());
		assertEquals(ht2.getString(R.string.HTRightEar), text(ht2, R.id.TVTitle));
		assertEquals(ht2.getString(R.string.msg15), text(ShadowDialog.getLatestDialog(), R.id.DialogTVHTestMes));
	}

	// Job 3 with another Bluetooth audio device connected that reports no name: the ear choice
	// still opens and plays the sample.
	@Test
	public void earChoiceOpensWithANamelessBluetoothDeviceConnected() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.getProfileProxy(host.app, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				ShadowBluetoothA2dp a2dp = Shadow.extract(proxy);
				a2dp.addDevice(adapter.getRemoteDevice("00:11:22:33:44:66"), BluetoothProfile.STATE_CONNECTED);
			}

			@Override
			public void onServiceDisconnected(int profile) {
			}
		}, BluetoothProfile.A2DP);
		newUserAtNote().findViewById(R.id.BtnHearingTestNoteStart).performClick();
		Activity ht1 = liveUntil(() -> host.current().getLocalClassName().equals("HearingTest1Activity"), 10000);
		assertEquals("HearingTest1Activity", ht1.getLocalClassName());
		liveUntil(() -> ht1.findViewById(R.id.BtnEarL).isEnabled(), 10000);
		assertTrue(ht1.findViewById(R.id.BtnEarL).isEnabled());
	}

	// Job 4: count-down, then warble tones on the tested ear: heard moves the level down, not heard
	// moves it back up; then the other ear.
	@Test
	public void toneTestStepsEachLevelByTheAnswersEarAfterEar() {
		Activity ht2 = toToneTest(R.id.BtnEarL);
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnHTestStart).performClick();
		live(1100);
		assertEquals(View.VISIBLE, ht2.findViewById(R.id.ConLayoutCountDown).getVisibility());
		assertEquals("2", text(ht2, R.id.TVCountDown));
		live(3000);
		assertEquals(View.INVISIBLE, ht2.findViewById(R.id.ConLayoutCountDown).getVisibility());

		takeToneTest(() -> ht2.getString(R.string.msg17).equals(text(ShadowDialog.getLatestDialog(), R.id.DialogTVHTestMes)));
		assertEquals(ht2.getString(R.string.HTRightEar), text(ht2, R.id.TVTitle));
		assertEquals(View.VISIBLE, ht2.findViewById(R.id.ImgvLFinished).getVisibility());
		// 1000 Hz at 50 dB heard, 40 dB heard, 25 dB not heard (played twice), back to 40 dB heard,
		// 25 dB not heard again; then 500 Hz at 50 dB.
		List<Integer> left = new ArrayList<>();
		for (int[] tone : ears.tones) {
			assertEquals(0, tone[1]);
			left.add(tone[0]);
		}
		assertEquals(Arrays.asList(64, 20, 4, 4, 20, 4, 4, 103), left.subList(0, 8));
	}

	// Job 4: a tone sounds in the tested ear for the whole two seconds it is built for.
	@Test
	public void eachToneSoundsForItsWholeTwoSeconds() {
		Single_Frequency_FM tone = new Single_Frequency_FM();
		tone.Single_tone(1000, 1, 0);
		byte[] pcm = tone.Single_Tone_PCM_Byte;
		// The left channel of the last tenth of a second.
		assertTrue(Ears.peak(Arrays.copyOfRange(pcm, pcm.length - 17640, pcm.length), 0, 4) > 0);
	}

	// Job 4: the warble tone generator plays the frequency it is asked for.
	@Test
	public void warbleTonePlaysTheFrequencyAskedFor() {
		byte[][] chunk = new byte[1][];
		int[] channels = new int[1];
		ShadowAudioTrack.OnAudioDataWrittenListener first = (track, data, format) -> {
			if (chunk[0] != null) return;
			channels[0] = format.getChannelCount();
			chunk[0] = data.clone();
		};
		ShadowAudioTrack.addAudioDataListener(first);
		GenerateTone tone = new GenerateTone(host.app);
		tone.setToneParameter(0, 1000, 1000);
		tone.playSound(true);
		assertTrue(AppHost.waitFor(() -> chunk[0] != null));
		tone.playSound(false);
		ShadowAudioTrack.removeAudioDataListener(first);

		// 8-bit samples around 127 rise through it once a period.
		int periods = 0;
		for (int i = 1; i < chunk[0].length; i++)
			if ((chunk[0][i - 1] & 0xff) < 127 && (chunk[0][i] & 0xff) >= 127) periods++;
		double seconds = chunk[0].length / (double) channels[0] / 44100;
		assertEquals(1000, periods / seconds, 100);
	}

	// Job 4 after Home: coming back to the tone test, Start runs the tones again.
	@Test
	public void afterHomeTheToneTestStartsAgain() {
		Activity ht2 = toToneTest(R.id.BtnEarL);
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnHTestStart).performClick();
		liveUntil(() -> !ears.tones.isEmpty(), 60000);
		assertFalse(ears.tones.isEmpty());
		host.background();
		AppHost.idleFor(2000);
		host.foreground();
		ears.tones.clear();
		Dialog start = ShadowDialog.getLatestDialog();
		assertEquals(ht2.getString(R.string.msg14), text(start, R.id.DialogTVHTestMes));
		start.findViewById(R.id.DialogBtnHTestStart).performClick();
		liveUntil(() -> !ears.tones.isEmpty(), 60000);
		assertFalse(ears.tones.isEmpty());
	}

	// Job 4, leaving as the first ear ends: the other ear's start dialog is not shown once the
	// screen is gone.
	@Test
	public void leavingAsTheFirstEarEndsShowsNoFurtherDialog() {
		Activity ht2 = toToneTest(R.id.BtnEarL);
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnHTestStart).performClick();
		takeToneTest(() -> ht2.findViewById(R.id.ImgvLFinished).getVisibility() == View.VISIBLE);
		ht2.findViewById(R.id.BtnSkip).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnYes).performClick();
		assertEquals("MainActivity", live(2500).getLocalClassName());
		assertNotEquals(ht2.getString(R.string.msg17), text(ShadowDialog.getLatestDialog(), R.id.DialogTVHTestMes));
	}

	// Job 4, rule: an ear whose catch trials were answered is unreliable; the test offers a redo
	// or a skip, and a redo starts that ear again.
	@Test
	public void answeringTheBlankTrialsMakesTheEarUnreliable() {
		Activity ht2 = toToneTest(R.id.BtnEarL);
		ears.pressAlways = true;
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnHTestStart).performClick();
		takeToneTest(() -> ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnYes) != null);

		Dialog unreliable = ShadowDialog.getLatestDialog();
		assertEquals(ht2.getString(R.string.msg28) + "\n" + ht2.getString(R.string.msg29), text(unreliable, R.id.DialogTVMessage));
		assertEquals(ht2.getString(R.string.SkipTheTest), text(unreliable, R.id.DialogBtnYes));
		assertEquals(ht2.getString(R.string.reset), text(unreliable, R.id.DialogBtnNo));

		unreliable.findViewById(R.id.DialogBtnNo).performClick();
		live(200);
		assertEquals(ht2.getString(R.string.msg14), text(ShadowDialog.getLatestDialog(), R.id.DialogTVHTestMes));
	}

	// Job 5: OK stores the test in SQLite and on the DynamoDB stand-in; the result shows the grades.
	@Test
	public void okStoresTheTestAndTheResultShowsEachEarsGrade() {
		Activity result = toResult();
		assertEquals("HearingTestResultActivity", result.getLocalClassName());
		assertEquals(level(result, "B", R.string.Level_B), text(result, R.id.TVLeftResult));
		assertEquals(level(result, "A", R.string.Level_A), text(result, R.id.TVRightResult));

		List<SelfTesting> stored = new SelfTestingOperator(host.app).getAll(email);
		assertEquals(1, stored.size());
		SelfTesting test = stored.get(0);
		assertEquals(2, test.getScore_L());
		assertEquals(1, test.getScore_R());
		assertTrue(test.getL_1000Hz().startsWith("40|"));
		assertTrue(test.getR_4000Hz().startsWith("25|"));
		DynamoDBMapper cloud = cloud();
		assertTrue(AppHost.waitFor(() -> cloud.load(SelfTesting.class, email, test.getTestDate_L_Start()) != null));
		SelfTesting saved = cloud.load(SelfTesting.class, email, test.getTestDate_L_Start());
		assertEquals(2, saved.getScore_L());
		assertEquals(1, saved.getScore_R());
		// The noise readings stored with the test are the quiet room's level.
		assertQuietRoomReadings(test.getL_1000Hz());
		assertQuietRoomReadings(saved.getR_500Hz());
	}

	// Job 5: a level heard once in four plays is kept as a miss.
	@Test
	public void aLevelHeardOnceInFourPlaysIsKeptAsAMiss() {
		SelfTestingParameters params = new SelfTestingParameters();
		params.Right_Channel = 0;
		params.Left_Channel = 1;
		params.iRL_Channel = 0;
		params.Hear_Process[0][3] = new int[]{4, 0, 1, 0, 0};
		new Record_Hear_Tone_results(params).Hear_Tone_results(new SelfTesting());
		assertNotNull(params.Record_Hear_Tone_TF[0][3]);
		assertTrue(params.Record_Hear_Tone_TF[0][3].startsWith("F 0100 "));
		assertTrue(params.Record_Hear_Tone_DB[0][3].startsWith("4"));
	}

	// Job 6: "set mode" opens the mode setting with the test's thresholds; the saved mode carries
	// the audiogram, which goes to the headset.
	@Test
	public void setModeFromTheResultSavesAModeWithTheAudiogram() {
		Activity result = toResult();
		result.findViewById(R.id.BtnGoToSetMode).performClick();
		Activity setting = live(500);
		assertEquals("ModeSettingActivity", setting.getLocalClassName());
		// R then L at 500, 1000, 2000 and 4000 Hz.
		assertArrayEquals(new int[]{25, 25, 25, 40, 25, 40, 25, 25}, host.headset.getAudiogram());

		GridView icons = setting.findViewById(R.id.GVModes);
		icons.performItemClick(icons.getAdapter().getView(0, null, icons), 0, 0);
		assertEquals("A001", text(setting, R.id.ETInputName));
		setting.findViewById(R.id.BtnNext).performClick();
		Activity setting2 = live(500);
		assertEquals("ModeSetting2Activity", setting2.getLocalClassName());
		setting2.findViewById(R.id.BtnSaveMode).performClick();
		assertEquals("MainActivity", live(500).getLocalClassName());

		Customization mode = null;
		for (Customization c : new CustomizationOperator(host.app).getAll(email))
			if (c.getProfile_name().equals("A001")) mode = c;
		assertNotNull(mode);
		assertEquals(1, mode.getTested());
		assertArrayEquals(new int[]{40, 25, 40, 25, 25, 25, 25, 25}, new int[]{mode.getL_1000Hz(), mode.getL_500Hz(),
				mode.getL_2000Hz(), mode.getL_4000Hz(), mode.getR_1000Hz(), mode.getR_500Hz(), mode.getR_2000Hz(), mode.getR_4000Hz()});
		assertArrayEquals(new int[]{25, 25, 25, 40, 25, 40, 25, 25}, host.headset.getAudiogram());
		assertEquals(mode.getMode_idx(), new SelfTestingOperator(host.app).getAll(email).get(0).getModeIdx());
	}

	// Job 7: the list shows the stored tests, adds the server's, uploads what the server lacks;
	// a row opens its result, and Start begins a new test.
	@Test
	public void testListSyncsWithTheCloudAndOpensResults() {
		Activity main = mainScreen();
		SelfTestingOperator tests = new SelfTestingOperator(host.app);
		DynamoDBMapper cloud = cloud();
		// A test of this phone that the server lacks, and one the server holds from elsewhere.
		SelfTesting local = tests.insert(storedTest("2026/01/05 10:00:00", 3, 2));
		assertTrue(AppHost.waitFor(() -> cloud.load(SelfTesting.class, email, local.getTestDate_L_Start()) != null));
		cloud.delete(cloud.load(SelfTesting.class, email, local.getTestDate_L_Start()));
		cloud.save(storedTest("2026/02/07 11:00:00", 1, 4));

		main.findViewById(R.id.BtnMainSetting).performClick();
		live(300).findViewById(R.id.BtnStListHearingTest).performClick();
		Activity list = live(300);
		assertEquals("HearingTestListActivity", list.getLocalClassName());
		assertTrue(AppHost.waitFor(() -> {
			live(50);
			return tests.getAll(email).size() == 2 && cloud.load(SelfTesting.class, email, local.getTestDate_L_Start()) != null;
		}));
		live(100);
		List<String> shown = AppHost.texts(list);
		assertTrue(shown.containsAll(Arrays.asList("2026.01.05", level(list, "C", R.string.Level_C), level(list, "B", R.string.Level_B),
				"2026.02.07", level(list, "A", R.string.Level_A), level(list, "D", R.string.Level_D))));

		ListView rows = list.findViewById(R.id.LVTestedList);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity result = live(300);
		assertEquals("HearingTestResultActivity", result.getLocalClassName());
		assertEquals("2026.02.07", text(result, R.id.TVTestDate));
		assertEquals(level(result, "A", R.string.Level_A), text(result, R.id.TVLeftResult));
		assertEquals(level(result, "D", R.string.Level_D), text(result, R.id.TVRightResult));
		assertEquals(View.INVISIBLE, result.findViewById(R.id.BtnGoToSetMode).getVisibility());

		result.findViewById(R.id.IBtnTitleCancel).performClick();
		Activity back = live(300);
		assertEquals("HearingTestListActivity", back.getLocalClassName());
		back.findViewById(R.id.BtnStartHearingTest).performClick();
		assertEquals("NoiseTestActivity", live(300).getLocalClassName());
	}

	// Job 7, a test changed later on this phone than on the server: the list uploads this phone's copy.
	@Test
	public void testListUploadsTheNewerLocalCopy() {
		Activity main = mainScreen();
		SelfTestingOperator tests = new SelfTestingOperator(host.app);
		DynamoDBMapper cloud = cloud();
		SelfTesting local = tests.insert(storedTest("2026/01/05 10:00:00", 3, 2));
		assertTrue(AppHost.waitFor(() -> cloud.load(SelfTesting.class, email, local.getTestDate_L_Start()) != null));
		SelfTesting older = cloud.load(SelfTesting.class, email, local.getTestDate_L_Start());
		older.setScore_L(1);
		older.setTimeInterval(local.getTimeInterval() - 1000);
		cloud.save(older);

		main.findViewById(R.id.BtnMainSetting).performClick();
		live(300).findViewById(R.id.BtnStListHearingTest).performClick();
		assertEquals("HearingTestListActivity", live(300).getLocalClassName());
		assertTrue(AppHost.waitFor(() -> {
			live(50);
			return cloud.load(SelfTesting.class, email, local.getTestDate_L_Start()).getScore_L() == 3;
		}));
		assertEquals(local.getTimeInterval(), cloud.load(SelfTesting.class, email, local.getTestDate_L_Start()).getTimeInterval());
	}


	// Job 7: a newer server copy of one stored test replaces that test alone, not the others of
	// its mode.
	@Test
	public void aNewerServerCopyReplacesOnlyItsOwnStoredTest() {
		Activity main = mainScreen();
		SelfTestingOperator tests = new SelfTestingOperator(host.app);
		DynamoDBMapper cloud = cloud();
		tests.insert(storedTest("2026/01/05 10:00:00", 3, 2));
		tests.insert(storedTest("2026/01/06 10:00:00", 2, 2));
		assertTrue(AppHost.waitFor(() -> cloud.load(SelfTesting.class, email, "2026/01/06 10:00:00") != null));
		SelfTesting newer = storedTest("2026/01/05 10:00:00", 1, 4);
		newer.setTimeInterval(1800000000);
		cloud.save(newer);

		main.findViewById(R.id.BtnMainSetting).performClick();
		live(300).findViewById(R.id.BtnStListHearingTest).performClick();
		assertEquals("HearingTestListActivity", live(300).getLocalClassName());
		assertTrue(AppHost.waitFor(() -> {
			live(50);
			return tests.getAll(email).get(0).getScore_L() == 1;
		}));
		List<SelfTesting> stored = tests.getAll(email);
		assertEquals(2, stored.size());
		assertEquals("2026/01/06 10:00:00 2 2", stored.get(1).getTestDate_L_Start() + " " + stored.get(1).getScore_L()
				+ " " + stored.get(1).getScore_R());
	}

	// Job 8, leaving the ear choice within its first second: the user's volume stays as it was.
	@Test
	public void leavingTheEarChoiceAtOnceKeepsTheUsersVolume() {
		AudioManager audio = host.app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		newUserAtNote().findViewById(R.id.BtnHearingTestNoteStart).performClick();
		Activity ht1 = liveUntil(() -> host.current().getLocalClassName().equals("HearingTest1Activity"), 10000);
		assertEquals("HearingTest1Activity", ht1.getLocalClassName());
		ht1.findViewById(R.id.BtnSkip).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnYes).performClick();
		assertEquals("MainActivity", live(1500).getLocalClassName());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// Job 8, leaving the ear choice after coming back from the tone test: the user's volume is
	// put back, not the raised one.
	@Test
	public void leavingTheEarChoiceAfterTheToneTestPutsBackTheUsersVolume() {
		AudioManager audio = host.app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Activity ht2 = toToneTest(R.id.BtnEarL);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnHTestStart).performClick();
		live(4500);
		ht2.onBackPressed();
		Activity ht1 = live(1500);
		assertEquals("HearingTest1Activity", ht1.getLocalClassName());
		ht1.findViewById(R.id.BtnSkip).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnYes).performClick();
		assertEquals("MainActivity", live(500).getLocalClassName());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	// Job 8: from the main screen's add-a-mode choice (tag 107), a loud room goes back to the main
	// screen.
	@Test
	public void testFromTheMainScreensAddChoiceGoesBackToTheMainScreen() {
		mainScreen();
		Activity choice = host.start(new Intent(host.app, AddModeTypeChooseActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		live(300);
		AppHost.loudRoom();
		choice.findViewById(R.id.ImgBtnHearingTest).performClick();
		choice.findViewById(R.id.BtnOK).performClick();
		Activity noise = live(4000);
		assertEquals("NoiseTestActivity", noise.getLocalClassName());

		ShadowDialog.getLatestDialog().findViewById(R.id.DialogBtnOk).performClick();
		assertEquals("MainActivity", live(500).getLocalClassName());
	}

	/** Each "(max,min,avg)" noise reading in a stored frequency field is near the quiet room's level. */
	private static void assertQuietRoomReadings(String field) {
		Matcher reading = Pattern.compile("\\((-?\\d+),(-?\\d+),(-?\\d+)\\)").matcher(field);
		int readings = 0;
		for (; reading.find(); readings++)
			for (int i = 1; i <= 3; i++)
				assertEquals(field, AppHost.QUIET_ROOM_DB, Integer.parseInt(reading.group(i)), 2);
		assertTrue(field, readings > 0);
	}

	/** Signs up as a new user and connects the headset for the first time, which opens the note. */
	private Activity newUserAtNote() {
		host.launch();
		Activity login = live(300);
		login.findViewById(R.id.BtnLiIntrSkip).performClick();
		login.findViewById(R.id.BtnCreateAccount).performClick();
		Activity create = live(300);
		email = "hearing" + System.nanoTime() + "@example.com";
		((EditText) create.findViewById(R.id.EDCAEmail)).setText(email);
		((EditText) create.findViewById(R.id.EDCAPassword)).setText("secret1");
		((EditText) create.findViewById(R.id.EDCAConfirm)).setText("secret1");
		touch(create.findViewById(R.id.IBtnCombox));
		create.findViewById(R.id.BtnCAOk).performClick();

		Activity profile = liveUntil(() -> host.current() != create, 10000);
		touch(profile.findViewById(R.id.EDBirthday));
		live(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnTimePickerviewYes).performClick();
		profile.findViewById(R.id.RadioBtnMale).performClick();
		touch(profile.findViewById(R.id.EDOccupation));
		live(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnPickerviewYes).performClick();
		touch(profile.findViewById(R.id.EDSurrounding));
		live(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.BtnPickerviewYes).performClick();
		profile.findViewById(R.id.BtnPSettingOK).performClick();

		live(300).findViewById(R.id.BtnConYourDevice).performClick();
		Activity note = liveUntil(() -> host.current().getLocalClassName().equals("HearingTestNoteActivity"), 10000);
		assertEquals("HearingTestNoteActivity", note.getLocalClassName());
		return note;
	}

	private Activity mainScreen() {
		newUserAtNote().findViewById(R.id.BtnHearingTestNoteSkip).performClick();
		return live(500);
	}

	/** From the note, through a quiet noise test and the sample sound, to the chosen ear's tone test. */
	private Activity toToneTest(int earButton) {
		Activity note = newUserAtNote();
		listen(LEFT_EAR, RIGHT_EAR);
		note.findViewById(R.id.BtnHearingTestNoteStart).performClick();
		Activity ht1 = liveUntil(() -> host.current().getLocalClassName().equals("HearingTest1Activity"), 10000);
		liveUntil(() -> ht1.findViewById(earButton).isEnabled(), 10000);
		ht1.findViewById(earButton).performClick();
		Activity ht2 = live(500);
		assertEquals("HearingTest2Activity", ht2.getLocalClassName());
		return ht2;
	}

	/** The whole tone test, left ear first, then OK. */
	private Activity toResult() {
		Activity ht2 = toToneTest(R.id.BtnEarL);
		View ok = ht2.findViewById(R.id.BtnOK);
		takeToneTest(() -> ok.getVisibility() == View.VISIBLE);
		assertEquals(ht2.getString(R.string.TestCompleted), text(ht2, R.id.TVTestCompleted));
		ok.performClick();
		return live(500);
	}

	/**
	 * Takes the tone test as the user: taps Start on each ear's dialog and presses "I heard it"
	 * whenever the ears hear a tone, until done.
	 */
	private void takeToneTest(BooleanSupplier done) {
		liveUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (done.getAsBoolean()) return true;
			if (dialog.isShowing() && dialog.findViewById(R.id.DialogBtnHTestStart) != null)
				dialog.findViewById(R.id.DialogBtnHTestStart).performClick();
			if (ears.takeHeard()) host.current().findViewById(R.id.BtnHeard).performClick();
			return false;
		}, 300000);
		assertTrue(done.getAsBoolean());
	}

	private void listen(int left, int right) {
		ears = new Ears(left, right);
		ShadowAudioTrack.addAudioDataListener(ears);
	}

	/** Lets time pass as on the phone: the main looper's clock keeps pace with the app's threads. */
	private Activity live(long ms) {
		for (long t = 0; t < ms; t += 50) {
			host.advance(50);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return host.current();
	}

	private Activity liveUntil(BooleanSupplier done, long maxMs) {
		for (long end = System.currentTimeMillis() + maxMs; !done.getAsBoolean() && System.currentTimeMillis() < end; )
			live(50);
		return host.current();
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	/** The ring's progress as drawn (it has no getter). */
	private static float progress(CircularProgressBar bar) {
		return ReflectionHelpers.getField(bar, "progress");
	}

	private static String level(Activity activity, String grade, int name) {
		return String.format("| %s %s : %s", activity.getString(R.string._Level), grade, activity.getString(name));
	}

	private SelfTesting storedTest(String start, int scoreL, int scoreR) {
		SelfTesting test = new SelfTesting();
		test.setEmail(email);
		test.setModeIdx(-1);
		test.setTestDate_L_Start(start);
		test.setTestDate_L_End(start);
		test.setTestDate_R_Start(start);
		test.setTestDate_R_End(start);
		test.setScore_L(scoreL);
		test.setScore_R(scoreR);
		test.setTimeInterval(1700000000);
		return test;
	}

	/** The DynamoDB stand-in, read as the AWS mapper reads it. */
	private static DynamoDBMapper cloud() {
		AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"));
		client.setEndpoint(System.getProperty("dynamodb.endpoint"));
		return DynamoDBMapper.builder().dynamoDBClient(client).build();
	}

	/**
	 * The user's ears, listening to what the phone plays: a tone is heard in an ear when its peak
	 * sample reaches that ear's threshold.
	 */
	private static class Ears implements ShadowAudioTrack.OnAudioDataWrittenListener {
		private final int left, right;
		/** Peak sample of each tone played, left and right. */
		final List<int[]> tones = Collections.synchronizedList(new ArrayList<>());
		volatile int sampleBytes, samplePeak;
		/** Presses the button all along, tone or no tone. */
		volatile boolean pressAlways;
		private volatile boolean heard, sounding;

		Ears(int left, int right) {
			this.left = left;
			this.right = right;
		}

		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			if (format.getChannelCount() == 1) {
				sampleBytes += data.length;
				samplePeak = Math.max(samplePeak, peak(data, 0, 2));
				return;
			}
			int l = peak(data, 0, 4), r = peak(data, 2, 4);
			boolean sound = l > 0 || r > 0;
			if (sound && !sounding) {
				tones.add(new int[]{l, r});
				if (l >= left || r >= right) heard = true;
			}
			sounding = sound;
		}

		boolean takeHeard() {
			boolean press = heard || pressAlways;
			heard = false;
			return press;
		}

		private static int peak(byte[] data, int first, int step) {
			int peak = 0;
			for (int i = first; i + 1 < data.length; i += step)
				peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))));
			return peak;
		}
	}
}
