package com.velveza.ald1704;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.Headset;
import com.galdeno.HeadsetOperator;
import com.velveza.ald1704.activity.ServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadsetJobsTest {
	private static final String FIRMWARE = "headset_fw_V1.0.5_ota.bin";

	private AppHost host;
	private String email;

	@Before
	public void setUp() {
		host = new AppHost();
		email = "headset" + System.nanoTime() + "@example.com";
	}

	/** The user closes the app, so the next test's screens start the shared timers afresh. */
	@After
	public void tearDown() {
		host.close();
	}

	// Shared steps, as a user takes them

	/** A touch on the view, for the screens that act on the touch itself. */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String dialogMessage() {
		return ((TextView) dialog().findViewById(R.id.DialogTVMessage)).getText().toString();
	}

	private static void clickInDialog(int id) {
		dialog().findViewById(id).performClick();
		AppHost.idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Creates an account (terms ticked, profile through the pickers) and lands on the first connection. */
	/** Back from the home screen the app reads the headset's version again and offers the file. */
	private void backFromTheHomeScreen() {
		host.background();
		host.advance(5000);
		host.foreground();
		host.advance(2000);
	}

	private Activity newUser() {
		Activity login = host.launch();
		login.findViewById(R.id.BtnLiIntrSkip).performClick();
		login.findViewById(R.id.BtnCreateAccount).performClick();
		Activity create = host.advance(0);
		((EditText) create.findViewById(R.id.EDCAEmail)).setText(email);
		((EditText) create.findViewById(R.id.EDCAPassword)).setText("secret1");
		((EditText) create.findViewById(R.id.EDCAConfirm)).setText("secret1");
		touch(create.findViewById(R.id.IBtnCombox));
		create.findViewById(R.id.BtnCAOk).performClick();
		assertTrue(AppHost.waitFor(() -> host.advance(0) != create));
		Activity profile = host.current();
		assertEquals("ProfileSettingActivity", profile.getLocalClassName());
		touch(profile.findViewById(R.id.EDBirthday));
		clickInDialog(R.id.BtnTimePickerviewYes);
		touch(profile.findViewById(R.id.EDOccupation));
		clickInDialog(R.id.BtnPickerviewYes);
		touch(profile.findViewById(R.id.EDSurrounding));
		clickInDialog(R.id.BtnPickerviewYes);
		profile.findViewById(R.id.RadioBtnMale).performClick();
		profile.findViewById(R.id.BtnPSettingOK).performClick();
		Activity first = host.advance(1000);
		assertEquals("BluetoothConnectFirstActivity", first.getLocalClassName());
		return first;
	}

	/** A new user connects the headset, skips the hearing test and is on the main screen. */
	private Activity toMain() {
		newUser().findViewById(R.id.BtnConYourDevice).performClick();
		host.advance(0);
		Activity note = host.advance(3000);
		assertEquals("HearingTestNoteActivity", note.getLocalClassName());
		note.findViewById(R.id.BtnHearingTestNoteSkip).performClick();
		Activity main = host.advance(1000);
		assertEquals("MainActivity", main.getLocalClassName());
		return main;
	}

	/** The user leaves for the phone's settings screen that the activity opened, and comes back. */
	private Activity backFromSettings(Activity activity) {
		host.background();
		shadowOf(activity).receiveResult(new Intent(Settings.ACTION_SETTINGS), Activity.RESULT_CANCELED, null);
		host.foreground();
		return host.advance(0);
	}

	/** Lets the cloud requests sent so far finish and hands their answers to the screens. */
	private static void settleCloud() {
		HandlerThread cloud = null;
		// The newest DynamoDBService worker is this test's; earlier tests of the class may leave theirs.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof HandlerThread && "DynamoDBService".equals(thread.getName())
					&& (cloud == null || thread.getId() > cloud.getId()))
				cloud = (HandlerThread) thread;
		shadowOf(cloud.getLooper()).idle();
		AppHost.idle();
	}

	private static DynamoDBMapper cloud() {
		AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"));
		client.setEndpoint(System.getProperty("dynamodb.endpoint"));
		return DynamoDBMapper.builder().dynamoDBClient(client).build();
	}

	private byte[] firmware() throws IOException {
		try (InputStream in = host.app.getAssets().open("firmware/" + FIRMWARE)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	// The jobs

	@Test
	public void firstConnectionConnectsAndMovesOnToTheHearingTestNote() {
		Activity first = newUser();
		assertTrue(AppHost.texts(first).contains(first.getString(R.string.ConnectYouDevice)));
		first.findViewById(R.id.BtnConYourDevice).performClick();
		Activity connecting = host.advance(1000);
		assertEquals("BluetoothConnectingActivity", connecting.getLocalClassName());
		assertEquals(headset.HeadsetStandIn.NAME, text(connecting, R.id.TVDeviceName));
		assertEquals(connecting.getString(R.string.Connected), text(connecting, R.id.TVBTConnected));
		assertTrue(host.headset.isConnected());
		assertEquals("HearingTestNoteActivity", host.advance(2000).getLocalClassName());
	}

	// The headset notifies only once the app has turned its notifications on at the headset.
	@Test
	public void theHeadsetsOwnReportsReachTheAppAfterConnecting() {
		Activity main = toMain();
		host.headset.pushMode(1);
		host.advance(200);
		assertTrue(text(main, R.id.TVModeName).startsWith("Noisy"));
	}

	@Test
	public void bluetoothSettingShowsTheDeviceAndConnectsAgain() {
		Activity main = toMain();
		main.findViewById(R.id.BtnMainSetting).performClick();
		host.advance(0).findViewById(R.id.BtnStListBTSetting).performClick();
		Activity setting = host.advance(0);
		assertEquals("BluetoothSettingActivity", setting.getLocalClassName());
		assertEquals(headset.HeadsetStandIn.NAME, text(setting, R.id.TVDeviceName));
		assertEquals(setting.getString(R.string.ConnectOtherDevcie), text(setting, R.id.BtnConnectDevice));

		setting.findViewById(R.id.BtnConnectDevice).performClick();
		host.advance(1000);
		assertFalse(host.headset.isConnected());
		Activity connecting = backFromSettings(setting);
		assertEquals("BluetoothConnectingActivity", connecting.getLocalClassName());
		host.advance(1000);
		assertTrue(host.headset.isConnected());
		assertEquals(connecting.getString(R.string.Connected), text(connecting, R.id.TVBTConnected));
		assertEquals("MainActivity", host.advance(2000).getLocalClassName());
	}

	@Test
	public void lostLinkOpensDisconnectAndCheckingGoesBackToTheFirstConnection() {
		toMain();
		host.headset.switchOff();
		Activity disconnect = host.advance(0);
		assertEquals("DisconnectActivity", disconnect.getLocalClassName());
		assertTrue(AppHost.texts(disconnect).contains(disconnect.getString(R.string.lbl_hs_check_device_note)));

		host.advance(3000);
		disconnect.findViewById(R.id.BtnCheckYourDevice).performClick();
		Activity first = host.advance(0);
		assertEquals("BluetoothConnectFirstActivity", first.getLocalClassName());

		// Back on, the headset is connected again from the first connection, which now ends on the main screen.
		host.headset.switchOn();
		first.findViewById(R.id.BtnConYourDevice).performClick();
		Activity connecting = backFromSettings(first);
		assertEquals("BluetoothConnectingActivity", connecting.getLocalClassName());
		host.advance(1000);
		assertTrue(host.headset.isConnected());
		assertEquals("MainActivity", host.advance(2000).getLocalClassName());
	}

	// A write the lost link cut off is never acknowledged; the requests after reconnecting still go out.
	@Test
	public void aWriteCutOffByTheLostLinkDoesNotHoldBackTheRequestsAfterReconnecting() {
		Activity main = toMain();
		host.headset.dropLink();
		touch(main.findViewById(R.id.ImgBtnVLMute));
		Activity disconnect = host.advance(0);
		assertEquals("DisconnectActivity", disconnect.getLocalClassName());
		host.advance(1000);
		assertTrue(host.headset.isConnected());
		disconnect.findViewById(R.id.BtnCheckYourDevice).performClick();
		assertEquals("MainActivity", host.advance(1000).getLocalClassName());
	}

	// A command that reaches the service after the link is gone is dropped.
	@Test
	public void aCommandAfterTheLinkIsLostIsDropped() throws RemoteException {
		toMain();
		host.headset.switchOff();
		ServiceActivity disconnect = (ServiceActivity) host.advance(0);
		assertEquals("DisconnectActivity", disconnect.getLocalClassName());
		int sent = host.headset.getFrames().size();
		Message command = Message.obtain(null, 0);
		Bundle payload = new Bundle();
		payload.putByteArray("PAYLOAD", new byte[]{1, 2, 5, 1, 0});
		command.setData(payload);
		disconnect.mBLEManageServiceMessenger.send(command);
		assertEquals(disconnect, host.advance(1000));
		assertEquals(sent, host.headset.getFrames().size());
	}

	@Test
	public void productInfoShowsVersionsAndBatteryAndSevenTapsToggleEngineering() {
		host.headset.setFwVersion("1.0.2");
		host.headset.setDspVersion("2.1.0");
		host.headset.setBattery(64);
		Activity main = toMain();
		main.findViewById(R.id.BtnMainSetting).performClick();
		host.advance(0).findViewById(R.id.BtnStListProductInfo).performClick();
		Activity info = host.advance(0);
		assertEquals("ProductInfoActivity", info.getLocalClassName());
		assertEquals("V1.0", text(info, R.id.TVAppVersion));
		assertEquals("1.0.2", text(info, R.id.TVFwVersion));
		assertEquals("2.1.0", text(info, R.id.TVDSPVersion));
		assertEquals("64%", text(info, R.id.TVBattaryPercent));
		// The bundled firmware is newer than the headset's: its Install button shows.
		assertEquals(View.VISIBLE, info.findViewById(R.id.BtnFWAction).getVisibility());
		assertEquals(info.getString(R.string._Install), text(info, R.id.BtnFWAction));

		for (int i = 0; i < 7; i++)
			touch(info.findViewById(R.id.TVAppVersion));
		assertEquals(info.getString(R.string.Engineering_mode), ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.IBtnTitleBack).performClick();
		host.advance(0);
		host.current().findViewById(R.id.IBtnTitleCancel).performClick();
		Activity back = host.advance(0);
		assertEquals("MainActivity", back.getLocalClassName());
		assertEquals(View.VISIBLE, back.findViewById(R.id.TVEngineeringMsg).getVisibility());

		back.findViewById(R.id.BtnMainSetting).performClick();
		host.advance(0).findViewById(R.id.BtnStListProductInfo).performClick();
		info = host.advance(0);
		for (int i = 0; i < 7; i++)
			touch(info.findViewById(R.id.TVAppVersion));
		assertEquals(info.getString(R.string.Leave_engineering_mode), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firmwareUpdateSendsTheFileAndReturnsToMainWithTheNewVersion() throws IOException {
		Activity main = toMain();
		backFromTheHomeScreen();
		assertEquals(main.getString(R.string.msg44), dialogMessage());
		assertEquals(main.getString(R.string.Later), ((TextView) dialog().findViewById(R.id.DialogBtnNo)).getText().toString());
		clickInDialog(R.id.DialogBtnYes);

		Activity update = host.advance(0);
		assertEquals("FwUpdateActivity", update.getLocalClassName());
		assertTrue(text(update, R.id.TVFwUpdatePercent).matches("\\d+%"));
		host.advance(1000);
		// All sent and acknowledged: the headset restarts into the new firmware and the screen waits for it.
		assertEquals("99%", text(update, R.id.TVFwUpdatePercent));
		assertFalse(host.headset.isConnected());
		assertArrayEquals(firmware(), host.headset.getOtaImage());
		for (byte[] frame : host.headset.getFrames())
			if (frame[1] == (byte) 0xBB)
				assertTrue(frame.length <= 3 + 96);

		// The screen reconnects 20 s after the link drops; the headset took the file's version
		// because the end frame's CRC-16 matched what it received.
		Activity back = host.advance(21000);
		assertEquals("MainActivity", back.getLocalClassName());
		assertTrue(host.headset.isConnected());
		assertEquals("1.0.5", host.headset.getFwVersion());
	}

	// Closing the app soon after coming back from the home screen, when no background round lets
	// the headset go: the services' ends let go of the headset and end the cloud worker.
	@Test
	public void closingTheAppLetsTheHeadsetAndTheCloudWorkerGo() throws InterruptedException {
		toMain();
		backFromTheHomeScreen();
		assertTrue(host.headset.isConnected());
		Thread cloudWorker = null;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof HandlerThread && "DynamoDBService".equals(thread.getName())
					&& (cloudWorker == null || thread.getId() > cloudWorker.getId()))
				cloudWorker = thread;
		host.close();
		host.advance(2000);
		cloudWorker.join(5000);
		assertFalse(cloudWorker.isAlive());
		assertFalse(host.headset.isConnected());
	}

	@Test
	public void firmwareUpdateWithoutItsFileGoesBackToMain() {
		toMain();
		Activity update = host.start(new Intent("/headset_fw_V1.0.6_ota.bin").setClass(host.app, FwUpdateActivity.class));
		assertEquals("MainActivity", host.advance(1000).getLocalClassName());
		assertTrue(update.isFinishing());
		assertEquals(0, host.headset.getOtaImage().length);
	}

	@Test
	public void batteryPollUpdatesTheBatteryAndTheBackgroundRoundLogsTheHeadset() {
		// Robolectric empties the main looper after each test but keeps the app's statics, so the
		// 5-minute poll that the first screen of a process posts would be gone in any later test of
		// this class: let this test's first screen post it, as in a new process.
		try {
			Field polling = ServiceActivity.class.getDeclaredField("mHandlerPolling");
			polling.setAccessible(true);
			polling.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Activity main = toMain();
		assertEquals("80%", text(main, R.id.TVBattaryPercent));
		host.headset.setBattery(55);
		host.advance(300000);
		assertEquals("55%", text(main, R.id.TVBattaryPercent));

		host.background();
		host.advance(5000);
		List<Headset> rows = new HeadsetOperator(host.app).getAll(email);
		assertEquals(1, rows.size());
		Headset row = rows.get(0);
		assertEquals(36000, row.getTotalUseTime());
		assertEquals(12, row.getNumber_of_boots());
		assertEquals(120, row.getMute_l_duration());
		assertEquals(121, row.getMute_r_duration());
		assertEquals(1000, row.getUse_time_quite());
		assertEquals(6000, row.getUse_time_music_mixer());
		assertEquals(40000, row.getPower_time());
		assertEquals("1,2,3,4,5,1,2,3,4,5,1,2,3,4,5", row.getVolume_l_quiet());
		assertEquals("4,8,12,16,20,4,8,12,16,20,4,8,12,16,20", row.getVolume_r_user());
		// The round run on going to the background lets the headset go once it is logged.
		assertFalse(host.headset.isConnected());

		assertTrue(AppHost.waitFor(() -> cloud().load(Headset.class, email) != null));
		Headset saved = cloud().load(Headset.class, email);
		assertEquals(36000, saved.getTotalUseTime());
		assertEquals("1,2,3,4,5,1,2,3,4,5,1,2,3,4,5", saved.getVolume_l_quiet());
	}

	/** Lets real time pass, as the app's own timers count it, while the main looper runs. */
	private static void letTimePass(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			AppHost.idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void usageCountingAddsVolumeAndModeTimeToTheCurrentMode() {
		Activity main = toMain();
		assertTrue(text(main, R.id.TVModeName).startsWith("Quiet"));
		settleCloud();
		// The headset's buttons set levels 6 and 7, which the app keeps 0-based. The counter ticks
		// once a second on its own timer, and a level counts once it has stayed ten ticks.
		host.headset.pressVolume(6, 7);
		letTimePass(12500);
		// The headset's mode button: the app follows it to the other default mode.
		host.headset.pushMode(1);
		host.advance(0);
		assertTrue(text(main, R.id.TVModeName).startsWith("Noisy"));
		letTimePass(3500);
		host.background();

		Customization quiet = null, noisy = null;
		for (Customization c : new CustomizationOperator(host.app).getAll(email))
			if (c.getProfile_name().equals("Quiet")) quiet = c;
			else noisy = c;
		assertTrue(quiet.getMode_use_time() >= 11);
		assertEquals(5, quiet.getVolume_l());
		assertEquals("0,0,0,0,0,1,0,0,0,0,0,0,0,0,0", quiet.getVolume_L_1_15());
		assertEquals("0,0,0,0,0,0,1,0,0,0,0,0,0,0,0", quiet.getVolume_R_1_15());
		assertTrue(noisy.getMode_use_time() >= 2);
		assertTrue(noisy.getMode_use_time() < quiet.getMode_use_time());
		assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", noisy.getVolume_L_1_15());
	}

	// Rules the jobs rest on

	@Test
	public void firmwareUpdateIsRefusedAtTwentyPercentBattery() {
		host.headset.setBattery(20);
		Activity main = toMain();
		backFromTheHomeScreen();
		assertEquals(main.getString(R.string.msg44), dialogMessage());
		clickInDialog(R.id.DialogBtnYes);
		assertEquals(main.getString(R.string.msg35), dialogMessage());
		assertEquals("MainActivity", host.advance(1000).getLocalClassName());
		assertEquals(0, host.headset.getOtaImage().length);
		assertEquals("1.0.0", host.headset.getFwVersion());
	}

	@Test
	public void connectingWithoutTheHeadsetShowsDisconnectedAndMovesOn() {
		host.headset.switchOff();
		Activity first = newUser();
		// Not connected over A2DP: the button sends the user to the phone's Bluetooth settings first.
		first.findViewById(R.id.BtnConYourDevice).performClick();
		Activity connecting = backFromSettings(first);
		assertEquals("BluetoothConnectingActivity", connecting.getLocalClassName());
		host.advance(1000);
		assertEquals(connecting.getString(R.string.Disonnect), text(connecting, R.id.TVBTConnected));
		assertEquals(View.INVISIBLE, connecting.findViewById(R.id.TVDeviceName).getVisibility());
		assertEquals("HearingTestNoteActivity", host.advance(2000).getLocalClassName());
	}
}
