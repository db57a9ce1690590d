/*
 * Drives the app through its own screens under Robolectric to check the main screen and its mode
 * jobs. Each test first builds a new signed-in user with `newUserOnMain` and its wrappers, which
 * set the shared `host` and `email` fields that every later helper depends on. The tests then
 * change modes and settings with taps, slider drags and dialog buttons. They check three places:
 * `host.headset`, the phone's store through `CustomizationOperator`, and the DynamoDB table
 * through a mapper. `sent` and `settle` let queued headset frames and database work finish before
 * an assertion reads them.
 */
package com.velveza.ald1704;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.velveza.ald1704.activity.ServiceActivity;
import com.welritro.ArcSliderBar;
import com.welritro.LineSliderBar;
import com.welritro.LineSliderForFreqAdj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the main screen and the mode jobs, driven through the screens with the stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public class ModeJobsTest {
	/**
	 * The same password is typed when the account is created and again when `logOutAndIn` signs
	 * back in.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * Static so the counter keeps growing across test instances; appended to the email with the
	 * clock so that two accounts made in the same millisecond still differ.
	 */
	private static int sUser;

	/**
	 * Set only by `newUserOnMain`; every helper that reads `host.current()`, `host.headset` or
	 * `host.app` needs that call to have run first.
	 */
	private AppHost host;
	/**
	 * The account key: `localMode` filters the phone's store by it, and `serverMode` uses it with
	 * a mode index to load a row.
	 */
	private String email;

	// Job 1
	@Test
	public void stripShowsTheModesAndATapSavesTheOldOneAndSendsTheNewOne() {
		// `mainReady` leaves Quiet as the current mode, so the slide below changes Quiet before
		// the switch away from it.
		MainActivity main = mainReady();
		assertTrue(AppHost.texts(main).containsAll(Arrays.asList("Noisy", "Quiet")));
		slideArc(main, R.id.SliderBarLeftVolume, 7);
		tapMode(main, "Noisy");
		// The switch to Noisy queues frames; waiting on the queue lets the headset's mode and
		// volumes be read afterwards.
		sent();
		assertEquals(7, localMode("Quiet").getVolume_l());
		// The upload runs off the main thread, so the server copy is polled rather than read once.
		assertTrue(AppHost.waitFor(() -> serverMode(1).getVolume_l() == 7));
		assertEquals("Noisy" + main.getString(R.string._Default_), text(main, R.id.TVModeName));
		assertEquals(1, host.headset.getMode());
		// Noisy's stored volume is 9 in later tests while the headset reports 10, so the headset
		// level is one above the stored or slider level.
		assertEquals(10, host.headset.getVolumeL());
		assertEquals(10, host.headset.getVolumeR());
		assertFalse(host.headset.isMuteL() || host.headset.isMuteR());
	}

	// Job 2
	@Test
	public void volumeSlidersBindAndMuteReachTheHeadsetAndFollowIt() {
		MainActivity main = mainReady();
		slideArc(main, R.id.SliderBarLeftVolume, 8);
		slideArc(main, R.id.SliderBarRightVolume, 2);
		sent();
		// Slider levels 8 and 2 arrive as 9 and 3: each ear is one above its slider.
		assertEquals(9, host.headset.getVolumeL());
		assertEquals(3, host.headset.getVolumeR());

		tap(main.findViewById(R.id.ImgBtnVolumeBindSW));
		slideLine(main.findViewById(R.id.LineBarBlindVolume), "mThumb", "mLine", 4);
		sent();
		// With the bind switch on, the single bar moves both ears by the same step: 9→11 and 3→5,
		// keeping the gap of 6.
		assertEquals(11, host.headset.getVolumeL());
		assertEquals(5, host.headset.getVolumeR());
		tap(main.findViewById(R.id.ImgBtnVRLMute));
		sent();
		assertTrue(host.headset.isMuteL() && host.headset.isMuteR());
		// Unbinding first means the left mute button acts on the left ear alone, so the right ear
		// stays muted from the bound mute.
		tap(main.findViewById(R.id.ImgBtnVolumeBindSW));
		tap(main.findViewById(R.id.ImgBtnVLMute));
		sent();
		assertFalse(host.headset.isMuteL());
		assertTrue(host.headset.isMuteR());

		// Levels pushed from the headset map back one lower on the arcs: 3 shows as 2 and 6 shows
		// as 5.
		host.headset.pressVolume(3, 6);
		host.advance(200);
		assertEquals(2, ((ArcSliderBar) main.findViewById(R.id.SliderBarLeftVolume)).getProgress());
		assertEquals(5, ((ArcSliderBar) main.findViewById(R.id.SliderBarRightVolume)).getProgress());
		// A mode pushed by the headset also updates the mode name, not just the volumes.
		host.headset.pushMode(1);
		host.advance(200);
		assertEquals("Noisy" + main.getString(R.string._Default_), text(main, R.id.TVModeName));
	}

	// Job 2's right arc runs reversed: while dragged it reports the level it shows.
	@Test
	public void theReversedRightArcReportsTheLevelItShowsWhileDragged() {
		MainActivity main = mainReady();
		ArcSliderBar right = main.findViewById(R.id.SliderBarRightVolume);
		// The app's own listener is read out and wrapped, so the app still reacts to the drag
		// while the test records what the bar reports.
		ArcSliderBar.OnProgressChangeListener app = ReflectionHelpers.getField(right, "mOnProgressChangeListener");
		List<Integer> reported = new ArrayList<>();
		right.setOnProgressChangeListener(new ArcSliderBar.OnProgressChangeListener() {
			public void onProgressChanged(ArcSliderBar bar, int progress, boolean fromUser) {
				// Only user-driven reports are kept, so programmatic updates cannot satisfy the
				// check.
				if (fromUser) reported.add(progress);
				app.onProgressChanged(bar, progress, fromUser);
			}
			public void onStartTrackingTouch(ArcSliderBar bar) { app.onStartTrackingTouch(bar); }
			public void onStopTrackingTouch(ArcSliderBar bar) { app.onStopTrackingTouch(bar); }
		});
		slideArc(main, R.id.SliderBarRightVolume, 2);
		assertEquals(2, right.getProgress());
		// The last value reported during the drag must match the progress the reversed arc shows.
		assertEquals(Integer.valueOf(2), reported.get(reported.size() - 1));
	}

	// A volume arc at its defaults (reversed, 120° opening): the fill runs from the thumb to the arc's end.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aReversedArcFillsFromItsThumbToTheArcEnd() {
		ArcSliderBar bar = new ArcSliderBar(RuntimeEnvironment.getApplication());
		// Both ends of the gradient are red, so any filled pixel is exactly `Color.RED`.
		bar.setArcColors(new int[]{Color.RED, Color.RED});
		bar.layout(0, 0, 600, 600);
		Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		// Progress is set before the thumb fields are read, so the radius is taken from a laid-out
		// thumb position.
		bar.setProgress(100);
		float cx = f(bar, "mCenterX"), cy = f(bar, "mCenterY");
		double radius = Math.hypot(f(bar, "mThumbX") - cx, f(bar, "mThumbY") - cy);
		// 280° on the arc, 20° before its end at 300°, as the bar's rotation turns it.
		double angle = Math.toRadians(280 + f(bar, "mRotateAngle"));
		int x = (int) (cx + radius * Math.cos(angle)), y = (int) (cy + radius * Math.sin(angle));
		bar.draw(new Canvas(bitmap));
		// At full progress the fill reaches the sample point 20° before the arc's end.
		assertEquals(Color.RED, bitmap.getPixel(x, y));
		bar.setProgress(0);
		// The bitmap is cleared so that a red pixel from the first draw cannot pass the second
		// check.
		bitmap.eraseColor(Color.TRANSPARENT);
		bar.draw(new Canvas(bitmap));
		// At progress 0 the reversed fill no longer covers that point.
		assertFalse(bitmap.getPixel(x, y) == Color.RED);
	}

	// Job 3. The frequency bar tells its two thumbs apart by where they are drawn, which only
	// native graphics work out (a path's points), as a phone does.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void settingCardsSendOnChangeAndSaveKeepsWhileCancelAndResetSendTheOldValue() {
		MainActivity main = mainReady();
		// After `addMode`, the new Office mode is current, so the cards below edit Office and not
		// a preset.
		addMode(main, "Office", 3, false);
		main.findViewById(R.id.BtnNoiseReduction).performClick();
		host.advance(100);
		slideLine(main.findViewById(R.id.LineBarNoise), "mThumb", "mLine", 12);
		sent();
		// Slider 12 on the noise card arrives at the headset as 3, and the card's image switches
		// to the 13th noise drawable.
		assertEquals(3, host.headset.getNoiseReduction());
		assertEquals(R.drawable.noise_13, shadowOf(((ImageView) main.findViewById(R.id.ImgvNoiseReduction)).getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.ImgBtnCardNoiseCancel).performClick();
		sent();
		// Cancel sends the value the card opened with, 2, undoing the live change.
		assertEquals(2, host.headset.getNoiseReduction());
		main.findViewById(R.id.BtnNoiseReduction).performClick();
		host.advance(100);
		slideLine(main.findViewById(R.id.LineBarNoise), "mThumb", "mLine", 9);
		main.findViewById(R.id.BtnCardNoiseSave).performClick();
		sent();
		// Save keeps the sent value: slider 9 also arrives as 3, and the headset records a save.
		assertEquals(3, host.headset.getNoiseReduction());
		assertEquals(1, host.headset.getSavedSetting());

		main.findViewById(R.id.BtnFrequencyAdj).performClick();
		host.advance(100);
		slideLine(main.findViewById(R.id.LineBarFreqAdj), "mThumb", "mLine", 10);
		slideLine(main.findViewById(R.id.LineBarFreqAdj), "mThumb2", "mLine2", 2);
		// Each thumb is dragged on its own line; the bar tells them apart by their drawn
		// positions, which need native graphics.
		sent();
		assertEquals(10, host.headset.getBass());
		assertEquals(2, host.headset.getTreble());
		main.findViewById(R.id.ImgBtnFreqAdjReset).performClick();
		sent();
		// Reset sends 6 for both bass and treble, whatever was slid before.
		assertEquals(6, host.headset.getBass());
		assertEquals(6, host.headset.getTreble());
		slideLine(main.findViewById(R.id.LineBarFreqAdj), "mThumb", "mLine", 3);
		main.findViewById(R.id.BtnCardFreqAdjSave).performClick();
		sent();
		assertEquals(3, host.headset.getBass());
		// The second save on the same mode raises the headset's saved-setting count to 2.
		assertEquals(2, host.headset.getSavedSetting());

		main.findViewById(R.id.BtnSoundRange).performClick();
		host.advance(100);
		main.findViewById(R.id.ImgBtnSR360).performClick();
		sent();
		assertEquals(0, host.headset.getBeamform());
		// The frame count is taken before Auto, so only frames sent from here on are examined.
		int before = host.headset.getFrames().size();
		main.findViewById(R.id.ImgBtnSRAuto).performClick();
		// Cancel at once: auto's animation runs for as long as the card shows it.
		main.findViewById(R.id.ImgBtnCardSRCancel).performClick();
		sent();
		List<byte[]> beamforms = new ArrayList<>();
		// Frames with 18 in their second byte are collected as the beamforming frames this
		// sequence sent.
		for (byte[] frame : host.headset.getFrames().subList(before, host.headset.getFrames().size()))
			if (frame[1] == 18) beamforms.add(frame);
		// Auto then cancel sends exactly two such frames: the first carries 2 at index 4, and the
		// second restores the value the card opened with, so the headset ends at 1.
		assertEquals(2, beamforms.size());
		assertEquals(2, beamforms.get(0)[4]);
		assertEquals(1, host.headset.getBeamform());

		// Switching modes stores Office's values in the phone's store, where they are read below.
		tapMode(main, "Quiet");
		sent();
		Customization office = localMode("Office");
		// The store keeps slider values, not headset values: noise 9 (the headset had 3), bass 3,
		// treble 6 from the reset, since the 2 slid before it was never saved, and beamforming 1
		// after the cancel.
		assertEquals(9, office.getNoise_reduction());
		assertEquals(3, office.getFrequency_adj_bass());
		assertEquals(6, office.getFrequency_adj_treble());
		assertEquals(1, office.getBeamforming());
	}

	// Job 3's frequency card: the bar draws on a canvas of its own, and each thumb dragged down past
	// its line's bottom end settles there.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void frequencyThumbsGoDownToTheBottomAndTheBarDrawsOnABitmap() {
		MainActivity main = mainReady();
		main.findViewById(R.id.BtnFrequencyAdj).performClick();
		host.advance(100);
		LineSliderForFreqAdj bar = main.findViewById(R.id.LineBarFreqAdj);
		// Each thumb is dragged 40 px past its line's start Y, which the helper treats as the
		// bottom end; both thumbs must clamp to 0.
		slideBelow(bar, "mThumb", "mLine");
		slideBelow(bar, "mThumb2", "mLine2");
		sent();
		assertEquals("0 0", bar.getProgress() + " " + bar.getProgress2());
		// The clamped values also reach the headset as 0 for bass and treble.
		assertEquals("0 0", host.headset.getBass() + " " + host.headset.getTreble());
		Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bitmap));
		// Drawing onto a plain bitmap shows the bar paints without its window's canvas; the pixel
		// under the first thumb's centre is white.
		assertEquals(Color.WHITE, bitmap.getPixel((int) f(bar, "mThumbX"), (int) f(bar, "mThumbY")));
	}

	// Job 3 after the first-run tour, which lifts the volume controls and the buttons: the card
	// opens above them, and a finger on the screen reaches its slider.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void afterTheTourTheNoiseCardIsOnTopAndTakesTheFinger() throws Exception {
		MainActivity main = mainReady();
		// The screenshots are files for a person to inspect; no assertion reads them.
		AppHost.screenshot(main, "main-after-tour.png");
		main.findViewById(R.id.BtnNoiseReduction).performClick();
		host.advance(100);
		AppHost.screenshot(main, "main-noise-card.png");
		View bar = main.findViewById(R.id.LineBarNoise);
		// The drag is dispatched through the decor view, so the window's own touch routing must
		// deliver it to the card's slider and not to views under the card.
		slideLine(bar, "mThumb", "mLine", 12, main.getWindow().getDecorView());
		sent();
		assertEquals(12, ((LineSliderBar) bar).getProgress());
		assertEquals(3, host.headset.getNoiseReduction());
	}

	// Job 3's noise card: a tap on the track away from the thumb moves the thumb there and sends it.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTapOnTheNoiseTrackMovesTheThumbThereAndSendsIt() {
		MainActivity main = mainReady();
		main.findViewById(R.id.BtnNoiseReduction).performClick();
		host.advance(100);
		LineSliderBar bar = main.findViewById(R.id.LineBarNoise);
		float sx = f(bar, "mLineStartX"), ex = f(bar, "mLineEndX");
		// An empty path makes `drag` a down and up at one point: 3/12 of the way along the track.
		drag(bar, sx + (ex - sx) * 3 / 12, f(bar, "mLineStartY"), new float[0][]);
		sent();
		assertEquals(3, bar.getProgress());
		// Slider 3 reaches the headset as 1.
		assertEquals(1, host.headset.getNoiseReduction());
	}

	// The line bars built otherwise than on the cards: with the disabled colours named in the
	// layout the bar still takes a finger, and a vertical one dragged down past its start ends at 0.
	@Test
	public void aLineBarWithItsDisabledColoursSetStillTakesAFinger() {
		// Built from an attribute set with the layout's disabled colour array and orientation
		// attribute, as in the app's layouts rather than the cards.
		LineSliderBar bar = new LineSliderBar(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.sk_lineColorsDisable, "@array/arc_colors_disable").addAttribute(R.attr.sk_orientation, "1").build());
		// A wide, short layout; without a layout the track fields that `slideLine` reads would not
		// be set.
		bar.layout(0, 0, 400, 48);
		slideLine(bar, "mThumb", "mLine", 60);
		assertEquals(60, bar.getProgress());
	}

	@Test
	public void aVerticalLineBarDraggedBelowItsStartEndsAtZero() {
		LineSliderBar bar = new LineSliderBar(RuntimeEnvironment.getApplication());
		// A tall layout, matching the vertical path that `slideBelow` takes.
		bar.layout(0, 0, 60, 400);
		bar.setProgress(50);
		// The thumb moves from 50 to 40 px below the track's start Y.
		slideBelow(bar, "mThumb", "mLine");
		assertEquals(0, bar.getProgress());
	}

	// The sliders' values on a range above 100 read back as set.
	@Test
	public void aValueSetOnARangeAbove100ReadsBackTheSame() {
		LineSliderBar line = new LineSliderBar(RuntimeEnvironment.getApplication());
		// The maximum is raised before setting progress, so 123 lies inside the range.
		line.setMaxValue(1000);
		line.setProgress(123);
		ArcSliderBar arc = new ArcSliderBar(RuntimeEnvironment.getApplication());
		arc.setMaxValue(1000);
		arc.setProgress(123);
		// The frequency bar's second range is set only through the `maxValue2` attribute here; the
		// first range is left at its default.
		LineSliderForFreqAdj freq = new LineSliderForFreqAdj(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.maxValue2, "1000").build());
		freq.setProgress(123);
		freq.setProgress2(457);
		// All four values are joined into one string, so a single failure message shows every
		// read-back.
		assertEquals("123 123 123 457", line.getProgress() + " " + arc.getProgress() + " " + freq.getProgress() + " " + freq.getProgress2());
	}

	// Job 4 (and the mend: a copy of Noisy, parent 1, is reset to the Noisy preset)
	@Test
	public void moreMenuResetsAModeToItsPresetAndDeletesAUserMode() {
		MainActivity main = mainReady();
		main.findViewById(R.id.BtnMore).performClick();
		// On the Quiet preset, the delete entry is hidden by giving it zero height rather than by
		// its visibility.
		assertEquals(0, main.findViewById(R.id.BtnDeleteThisMode).getLayoutParams().height);
		main.findViewById(R.id.BtnMoreCancel).performClick();

		// Office is a copy of Noisy, so a reset must restore Noisy's preset values.
		addMode(main, "Office", 3, false);
		slideArc(main, R.id.SliderBarLeftVolume, 2);
		main.findViewById(R.id.BtnMore).performClick();
		main.findViewById(R.id.BtnResetToDefault).performClick();
		// The confirmation text is compared with string resource `msg23`, so a wording change in
		// the app does not break the test.
		assertEquals(main.getString(R.string.msg23), dialogText());
		dialogButton(R.id.DialogBtnYes);
		sent();
		Customization office = localMode("Office");
		// The stored Office values return to volume 9, noise 6 and beamforming 1, and the headset
		// gets 10, 2 and 1, again one above for volume.
		assertEquals(9, office.getVolume_l());
		assertEquals(6, office.getNoise_reduction());
		assertEquals(1, office.getBeamforming());
		assertEquals(10, host.headset.getVolumeL());
		assertEquals(2, host.headset.getNoiseReduction());
		assertEquals(1, host.headset.getBeamform());

		// The index is kept before the delete, because `localMode` will return null afterwards.
		int modeIdx = office.getMode_idx();
		main.findViewById(R.id.BtnMore).performClick();
		main.findViewById(R.id.BtnDeleteThisMode).performClick();
		assertEquals(main.getString(R.string.msg10), dialogText());
		dialogButton(R.id.DialogBtnYes);
		assertNull(localMode("Office"));
		assertTrue(AppHost.waitFor(() -> serverMode(modeIdx) == null));
		// Deleting the current mode opens the chooser, listing the two modes that remain.
		assertEquals(View.VISIBLE, main.findViewById(R.id.LLayoutChoose).getVisibility());
		GridView choose = main.findViewById(R.id.gridViewChooseMode);
		assertEquals(2, choose.getAdapter().getCount());
		// Row 1 of the chooser is Noisy, whose headset mode is 1.
		choose.performItemClick(null, 1, 1);
		sent();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.LLayoutChoose).getVisibility());
		assertEquals("Noisy" + main.getString(R.string._Default_), text(main, R.id.TVModeName));
		assertEquals(1, host.headset.getMode());
	}

	// Job 5
	@Test
	public void addModeStoresItLocallyAndOnTheServerAndShowsAndSendsIt() {
		MainActivity main = mainReady();
		// Icon 3 is the third cell in the icon grid; the stored icon name is checked below as
		// "a003".
		Activity setting2 = toModeSetting2(main, R.id.BtnAddMode, "Office", 3);
		setting2.findViewById(R.id.ImgBtnVolume).performClick();
		host.advance(100);
		slideArc(setting2, R.id.SliderBarLeftVolume, 10);
		// Each card's save keeps its slider value for the new mode before the next card opens.
		setting2.findViewById(R.id.BtnCardVolumeSave).performClick();
		setting2.findViewById(R.id.ImgvBtnNoise).performClick();
		host.advance(100);
		slideLine(setting2.findViewById(R.id.LineBarNoise), "mThumb", "mLine", 3);
		setting2.findViewById(R.id.BtnCardNoiseSave).performClick();
		setting2.findViewById(R.id.ImgvBtnFrequency).performClick();
		host.advance(100);
		slideLine(setting2.findViewById(R.id.LineBarFreqAdj), "mThumb", "mLine", 8);
		setting2.findViewById(R.id.BtnCardFreqAdjSave).performClick();
		// Saving with the location tag on stores the current fix with the mode and returns to the
		// main screen.
		saveMode(setting2, true);
		assertTrue(host.current() == main);
		sent();

		Customization office = localMode("Office");
		assertEquals("a003", office.getIcon());
		assertEquals(10, office.getVolume_l());
		assertEquals(3, office.getNoise_reduction());
		assertEquals(8, office.getFrequency_adj_bass());
		// The duplicate parent is 1 because the copy was made from Noisy.
		assertEquals(1, office.getiDuplicateParent());
		assertEquals(25.0330, office.getLocation_lat(), 1e-6);
		assertEquals(121.5654, office.getLocation_lng(), 1e-6);
		// The server row appears after the upload thread finishes, so it is polled by the mode's
		// index.
		assertTrue(AppHost.waitFor(() -> serverMode(office.getMode_idx()) != null));
		assertEquals("Office", serverMode(office.getMode_idx()).getProfile_name());

		assertTrue(AppHost.texts(main).contains("Office"));
		assertEquals("Office", text(main, R.id.TVModeName));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ImgvLocation).getVisibility());
		// A user mode's headset mode number is its `mode_idx` plus 2.
		assertEquals(office.getMode_idx() + 2, host.headset.getMode());
		assertEquals(1, host.headset.getDataPattern());
		// Noise slider 3 reaches the headset as 1, and volume 10 as 11.
		assertEquals(1, host.headset.getNoiseReduction());
		assertEquals(8, host.headset.getBass());
		assertEquals(1, host.headset.getBeamform());
		assertEquals(1, host.headset.getSavedSetting());
		assertEquals(11, host.headset.getVolumeL());

		// The settings screen's mode list also shows the new mode.
		Activity modes = toModesList(main);
		assertTrue(AppHost.texts(modes).contains("Office"));
	}

	// Job 5's rule: the add button is refused when the mode list is full
	@Test
	public void addIsRefusedWithItsMessageWhenTheListIsFull() {
		MainActivity main = mainReady();
		// Eight user modes are added next to the two presets; the ninth add below is refused.
		for (int i = 1; i <= 8; i++)
			addMode(main, "M" + i, i, false);
		main.findViewById(R.id.BtnAddMode).performClick();
		host.advance(100);
		// Refusal keeps the main screen in front and shows the dialog with string resource
		// `msg11`.
		assertTrue(host.current() == main);
		assertEquals(main.getString(R.string.msg11), dialogText());
	}

	// Job 5's rule: a location tag offers to take over a stored mode saved within 1000 m
	@Test
	public void aLocatedModeOffersToReplaceAModeSavedWithin1000m() {
		MainActivity main = mainReady();
		// Home is saved with the location tag, so Garden, located at the same fix below, is within
		// the 1000 m radius.
		addMode(main, "Home", 1, true);
		Activity setting2 = toModeSetting2(main, R.id.BtnAddMode, "Garden", 2);
		setting2.findViewById(R.id.ImgvBtnLocation).performClick();
		dialogButton(R.id.DialogBtnYes);
		setting2.findViewById(R.id.BtnSaveMode).performClick();
		// The replace dialog names the stored mode that is already tagged near this place.
		assertEquals("Home", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TVLocationRepeat)).getText().toString());
		dialogButton(R.id.DialogBtnYes);
		// 1100 ms lets the save finish and return to the main screen.
		host.advance(1100);
		assertTrue(host.current() == main);
		// Accepting moves the tag: Home's latitude is cleared to 0 and Garden keeps the fix.
		assertEquals(0, localMode("Home").getLocation_lat(), 0);
		assertEquals(25.0330, localMode("Garden").getLocation_lat(), 1e-6);
	}

	// Job 6
	@Test
	public void modesListMarksTheCurrentModeDeletesOneAndAddsOne() {
		MainActivity main = mainReady();
		addMode(main, "Office", 3, false);
		// The app stamps creation times from the real clock in whole seconds: Garden's comes a second
		// later, so newest first is defined.
		long officeSecond = System.currentTimeMillis() / 1000;
		// Polls until the clock second changes, so Garden's stamp is strictly later than Office's.
		assertTrue(AppHost.waitFor(() -> System.currentTimeMillis() / 1000 > officeSecond));
		addMode(main, "Garden", 4, false);
		Activity modes = toModesList(main);
		AdapterView<?> list = modes.findViewById(R.id.LVModes);
		assertEquals(2, list.getAdapter().getCount());
		// Rows are built straight from the adapter, so the check does not depend on what the list
		// has laid out.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Garden", ((TextView) first.findViewById(R.id.TVModeName)).getText().toString());
		// Garden is the newest mode and also the current one, since the last add made it current.
		assertEquals(View.VISIBLE, first.findViewById(R.id.ImgvCurrented).getVisibility());

		// Row 1 is Office, the older mode.
		list.getAdapter().getView(1, null, list).findViewById(R.id.ImgBtnDelete).performClick();
		assertEquals(modes.getString(R.string.msg10), dialogText());
		dialogButton(R.id.DialogBtnYes);
		assertNull(localMode("Office"));
		// The list's adapter updates in place after the delete; the same `list` reference is read
		// again.
		assertEquals(1, list.getAdapter().getCount());

		Activity setting2 = toModeSetting2(modes, R.id.BtnAddMode, "Hall", 5);
		saveMode(setting2, false);
		// An add started from the modes list returns to that list, not to the main screen.
		assertTrue(host.current() == modes);
		assertNotNull(localMode("Hall"));
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(AppHost.texts(modes).contains("Hall"));
	}

	// Job 6 with none of the account's modes stored on this phone: the list opens, empty.
	@Test
	public void modesListOpensEmptyWhenThePhoneHoldsNoModes() {
		MainActivity main = mainReady();
		CustomizationOperator stored = new CustomizationOperator(host.app);
		// Both batches of the account's modes are removed from the phone's store, leaving the
		// server untouched.
		stored.deleteBatch(email, 0);
		stored.deleteBatch(email, 1);
		Activity modes = toModesList(main);
		// The list screen must still open, not fall back to another screen, when the store is
		// empty.
		assertEquals("ModesActivity", modes.getLocalClassName());
		assertEquals(0, ((AdapterView<?>) modes.findViewById(R.id.LVModes)).getAdapter().getCount());
	}

	// Job 7
	@Test
	public void onConnectionTheModeSavedNearTheLastFixBecomesCurrentElseTheChooserAsks() {
		MainActivity main = tourDone();
		// With no located mode yet, the chooser card shows after the tour.
		assertEquals(View.VISIBLE, main.findViewById(R.id.include_card_choose_mode).getVisibility());
		((AdapterView<?>) main.findViewById(R.id.LVChooseAMode)).performItemClick(null, 0, 0);
		addMode(main, "Home", 1, true);
		// Switching to Quiet means Home is not current at logout, so the later choice of Home can
		// only come from the location match.
		tapMode(main, "Quiet");
		sent();
		main = logOutAndIn(main);
		// After signing back in, the mode saved near the last fix becomes current, and the chooser
		// stays hidden.
		assertEquals("Home", text(main, R.id.TVModeName));
		assertEquals(View.GONE, main.findViewById(R.id.include_card_choose_mode).getVisibility());
		assertEquals(localMode("Home").getMode_idx() + 2, host.headset.getMode());
	}

	// Job 8
	@Test
	public void syncKeepsTheNewerCopyAddsServerOnlyModesAndUploadsLocalOnlyOnes() {
		MainActivity main = mainReady();
		addMode(main, "Hall", 1, false);
		// The switch away from Hall stores Hall before the server copies are edited.
		tapMode(main, "Quiet");
		sent();
		int hallIdx = localMode("Hall").getMode_idx();
		// Another phone of the user's changed Hall later and Noisy earlier than this one did,
		// and added a mode of its own.
		Customization hall = serverMode(hallIdx);
		// The server's Hall is made newer by 1000 and given volume 11, so sync must take it.
		hall.setVolume_l(11);
		hall.setTimeInterval(hall.getTimeInterval() + 1000);
		server().save(hall);
		Customization noisy = serverMode(0);
		noisy.setVolume_l(2);
		// The server's Noisy is made older by 1000, so sync must keep the phone's Noisy (volume 9)
		// and upload it.
		noisy.setTimeInterval(noisy.getTimeInterval() - 1000);
		server().save(noisy);
		// The same object is saved again under index 5 with a new name, creating a server-only
		// mode without touching row 0.
		noisy.setMode_idx(5);
		noisy.setProfile_name("Elsewhere");
		server().save(noisy);
		// This phone adds a mode while offline.
		ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
		NetworkInfo online = network.getActiveNetworkInfo();
		// Clearing the active network makes the app treat the phone as offline during the next
		// add.
		shadowOf(network).setActiveNetworkInfo(null);
		addMode(main, "Offline", 2, false);
		tapMode(main, "Quiet");
		int offlineIdx = localMode("Offline").getMode_idx();
		// `settle` runs the DynamoDB thread's queue, so a missing server row means no upload
		// happened rather than one still pending.
		settle();
		assertNull(serverMode(offlineIdx));
		shadowOf(network).setActiveNetworkInfo(online);

		// Opening settings and coming back to the main screen starts the sync checked below.
		main.findViewById(R.id.BtnMainSetting).performClick();
		host.advance(100).onBackPressed();
		host.advance(100);
		settle();
		host.advance(100);
		assertEquals(11, localMode("Hall").getVolume_l());
		// The phone's Noisy stays at 9 because its copy is newer, and the server is later updated
		// to 9.
		assertEquals(9, localMode("Noisy").getVolume_l());
		assertTrue(AppHost.waitFor(() -> serverMode(0).getVolume_l() == 9));
		assertNotNull(localMode("Elsewhere"));
		// The server-only mode is added to the phone's store and to the main screen's strip.
		assertTrue(AppHost.texts(main).contains("Elsewhere"));
		// The mode added offline is uploaded by the sync.
		assertTrue(AppHost.waitFor(() -> serverMode(offlineIdx) != null));
	}

	// Job 9
	@Test
	public void coachTourHasFourStepsOnTheFirstMainScreenThenNeverAgain() {
		MainActivity main = newUserOnMain();
		// A brand-new user's first main screen shows the coach layer at its volume step.
		assertEquals(View.VISIBLE, main.findViewById(R.id.CLayoutCoach).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.TVCoachVolume).getVisibility());
		main.findViewById(R.id.BtnCoachOK).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.TVCoachNoise).getVisibility());
		main.findViewById(R.id.BtnCoachOK).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.TVCoachMore).getVisibility());
		main.findViewById(R.id.BtnCoachOK).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.CLayoutCoach).getVisibility());
		// Finishing the tour writes `FirstInMain` as false in the `mHearInfo` preferences; the
		// default of true would fail this check if no value were written.
		assertFalse(main.getSharedPreferences("mHearInfo", 0).getBoolean("FirstInMain", true));
		((AdapterView<?>) main.findViewById(R.id.LVChooseAMode)).performItemClick(null, 0, 0);
		main = logOutAndIn(main);
		// A second main screen for the same account reads that preference and skips the tour.
		assertEquals(View.GONE, main.findViewById(R.id.CLayoutCoach).getVisibility());
	}

	// Job 10
	@Test
	public void engineeringOverlayShowsTheCurrentModesValues() {
		MainActivity main = mainReady();
		main.findViewById(R.id.BtnMainSetting).performClick();
		Activity settings = host.advance(100);
		settings.findViewById(R.id.BtnStListProductInfo).performClick();
		Activity info = host.advance(100);
		// Seven touch-downs on the app-version text turn on the engineering overlay; only
		// `ACTION_DOWN` events are sent.
		for (int i = 0; i < 7; i++)
			info.findViewById(R.id.TVAppVersion).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		info.onBackPressed();
		host.advance(100);
		settings.onBackPressed();
		host.advance(100);
		// The overlay is checked on the main screen after both screens above it are closed.
		assertTrue(host.current() == main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.TVEngineeringMsg).getVisibility());
		String shown = text(main, R.id.TVEngineeringMsg);
		// The shown text is passed as the failure message, so a mismatch prints the whole overlay.
		assertTrue(shown, shown.contains("profile name = Quiet") && shown.contains("L Volume:5"));
		tapMode(main, "Noisy");
		shown = text(main, R.id.TVEngineeringMsg);
		// The overlay follows the current mode: Quiet shows left volume 5 and Noisy shows 10.
		assertTrue(shown, shown.contains("profile name = Noisy") && shown.contains("L Volume:10"));
	}

	// Job 11
	@Test
	public void remoteMicRoutesThePhoneMicToTheHeadsetAndStopsBoth() {
		AtomicReference<AudioRecord> mic = new AtomicReference<>();
		AtomicReference<AudioTrack> speaker = new AtomicReference<>();
		AtomicInteger heard = new AtomicInteger();
		// Records the track the app writes to and counts nonzero bytes, so any count above zero
		// means mic data reached the output.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			speaker.set(track);
			for (byte b : data) if (b != 0) heard.incrementAndGet();
		};
		// The listener is static Robolectric state; the `finally` block removes it so that it does
		// not leak into other tests.
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			MainActivity main = mainReady();
			// In place of the host's quiet room, the phone's mic hears a steady tone; the headset's
			// output gets what it is sent.
			ShadowAudioRecord.setSourceProvider(record -> {
				mic.set(record);
				return new ShadowAudioRecord.AudioRecordSource() {
					@Override
					public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
						// A 5 ms pause per read keeps the app's read loop from spinning.
						SystemClock.sleep(5);
						// Values run from 1 to 50 and are never 0, so silence and real data can be
						// told apart at the output.
						for (int i = 0; i < size; i++) data[offset + i] = (byte) (i % 50 + 1);
						return size;
					}
				};
			});
			tap(main.findViewById(R.id.ImgBtnRemoteMicSWShow));
			assertEquals(View.VISIBLE, main.findViewById(R.id.ConLayoutRemoteMic).getVisibility());
			tap(main.findViewById(R.id.ImgBtnRemoteMicSW));
			// 600 ms lets the routing start on its own thread before the output is polled.
			host.advance(600);
			assertTrue(AppHost.waitFor(() -> heard.get() > 0));
			assertEquals(AudioRecord.RECORDSTATE_RECORDING, mic.get().getRecordingState());
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, speaker.get().getPlayState());
			// Robolectric's AudioRecord and AudioTrack keep no preferred device, so the choice is read
			// where the controller holds it.
			Object controller = ReflectionHelpers.getStaticField(ServiceActivity.class, "mRemoteMic");
			// The controller is a static field of `ServiceActivity`; the input must be the
			// built-in mic and the output Bluetooth A2DP.
			assertEquals(AudioDeviceInfo.TYPE_BUILTIN_MIC, ((AudioDeviceInfo) ReflectionHelpers.getField(controller, "mInputDevice")).getType());
			assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, ((AudioDeviceInfo) ReflectionHelpers.getField(controller, "mOutputDevice")).getType());

			tap(main.findViewById(R.id.ImgBtnRemoteMicSW));
			host.advance(1000);
			// Turning the switch off must leave both the recorder and the track uninitialized,
			// polled because stopping runs off the main thread.
			assertTrue(AppHost.waitFor(() -> mic.get().getState() == AudioRecord.STATE_UNINITIALIZED
					&& speaker.get().getState() == AudioTrack.STATE_UNINITIALIZED));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			// The source provider is also static and is cleared for the same reason as the
			// listener.
			ShadowAudioRecord.clearSource();
		}
	}

	// Setup shared by the tests

	/** A new user: launcher, create account, terms box, profile (which stores the default modes), connect, skip the hearing test. */
	private MainActivity newUserOnMain() {
		// A fresh host per test gives each test its own app and headset state.
		host = new AppHost();
		Activity login = host.launch();
		login.findViewById(R.id.BtnLiIntrSkip).performClick();
		login.findViewById(R.id.BtnCreateAccount).performClick();
		Activity create = host.advance(100);
		// A unique address per run keeps server rows from earlier runs out of this account.
		email = "modes" + System.currentTimeMillis() + "." + (++sUser) + "@example.com";
		((EditText) create.findViewById(R.id.EDCAEmail)).setText(email);
		((EditText) create.findViewById(R.id.EDCAPassword)).setText(PASSWORD);
		((EditText) create.findViewById(R.id.EDCAConfirm)).setText(PASSWORD);
		// The terms box is ticked by a touch, not `performClick`, so its touch handling runs.
		tap(create.findViewById(R.id.IBtnCombox));
		create.findViewById(R.id.BtnCAOk).performClick();
		// Account creation finishes asynchronously, so time advances until the create screen is
		// left.
		AppHost.waitFor(() -> !"CreateAccountActivity".equals(host.advance(0).getLocalClassName()));
		Activity profile = until("ProfileSettingActivity");
		// Each picker is opened and accepted at its preset value.
		tap(profile.findViewById(R.id.EDBirthday));
		dialogButton(R.id.BtnTimePickerviewYes);
		tap(profile.findViewById(R.id.EDOccupation));
		dialogButton(R.id.BtnPickerviewYes);
		tap(profile.findViewById(R.id.EDSurrounding));
		dialogButton(R.id.BtnPickerviewYes);
		profile.findViewById(R.id.RadioBtnFemale).performClick();
		profile.findViewById(R.id.BtnPSettingOK).performClick();
		host.advance(100).findViewById(R.id.BtnConYourDevice).performClick();
		until("HearingTestNoteActivity").findViewById(R.id.BtnHearingTestNoteSkip).performClick();
		MainActivity main = (MainActivity) until("MainActivity");
		// `settle` delivers the DynamoDB replies, so the default modes stored by the profile step
		// are present before tests read them.
		settle();
		host.advance(100);
		return main;
	}

	/** The first main screen after its coach tour (three OKs). */
	private MainActivity tourDone() {
		MainActivity main = newUserOnMain();
		// Three OKs close the coach tour.
		for (int i = 0; i < 3; i++)
			main.findViewById(R.id.BtnCoachOK).performClick();
		host.advance(100);
		return main;
	}

	/** After the tour no mode is located, so the chooser asks: the user picks Quiet. */
	private MainActivity mainReady() {
		MainActivity main = tourDone();
		((AdapterView<?>) main.findViewById(R.id.LVChooseAMode)).performItemClick(null, 0, 0);
		// `sent` lets the chosen mode reach the headset before the test starts.
		sent();
		return main;
	}

	/** Add button, duplicate, copy Noisy, name and icon (1..21), on to ModeSetting2Activity. */
	private Activity toModeSetting2(Activity from, int addButton, String name, int icon) {
		from.findViewById(addButton).performClick();
		Activity type = host.advance(100);
		type.findViewById(R.id.ImgBtnDuplicate).performClick();
		type.findViewById(R.id.BtnOK).performClick();
		Activity duplicate = host.advance(100);
		AdapterView<?> rows = duplicate.findViewById(R.id.LVDupliateModes);
		// The last row of the duplicate list is taken as Noisy, the mode every copy here comes
		// from.
		int noisy = rows.getAdapter().getCount() - 1;
		rows.performItemClick(null, noisy, noisy);
		duplicate.findViewById(R.id.BtnOK).performClick();
		Activity setting = host.advance(100);
		((AdapterView<?>) setting.findViewById(R.id.GVModes)).performItemClick(null, icon - 1, icon - 1);
		EditText input = setting.findViewById(R.id.ETInputName);
		input.setText(name);
		// The done action on the keyboard commits the typed name before Next is pressed.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		setting.findViewById(R.id.BtnNext).performClick();
		Activity setting2 = host.advance(100);
		assertEquals("ModeSetting2Activity", setting2.getLocalClassName());
		// The screen's coach layer appears only on its first visit; its OK is pressed when it
		// shows, so later calls work either way.
		if (setting2.findViewById(R.id.BtnCoachOK).getVisibility() == View.VISIBLE)
			setting2.findViewById(R.id.BtnCoachOK).performClick();
		return setting2;
	}

	/** Save on ModeSetting2Activity, with the location tag on or off; back to the screen it returns to. */
	private void saveMode(Activity setting2, boolean located) {
		if (located) {
			// Location tagging asks for confirmation before it is set.
			setting2.findViewById(R.id.ImgvBtnLocation).performClick();
			dialogButton(R.id.DialogBtnYes);
		}
		setting2.findViewById(R.id.BtnSaveMode).performClick();
		host.advance(100);
		// `settle` runs the save's DynamoDB work, and the next advance delivers the return to the
		// previous screen.
		settle();
		host.advance(100);
	}

	private void addMode(Activity from, String name, int icon, boolean located) {
		saveMode(toModeSetting2(from, R.id.BtnAddMode, name, icon), located);
		// The new mode becomes current, so its frames are also left to go out.
		sent();
	}

	private Activity toModesList(MainActivity main) {
		main.findViewById(R.id.BtnMainSetting).performClick();
		// Settings opens first, then its modes entry.
		host.advance(100).findViewById(R.id.BtnStListModes).performClick();
		return host.advance(100);
	}

	/** Settings, log out, then log in again with the same account: a new main screen connects. */
	private MainActivity logOutAndIn(MainActivity main) {
		main.findViewById(R.id.BtnMainSetting).performClick();
		host.advance(100).findViewById(R.id.BtnLogout).performClick();
		// Logout asks for confirmation.
		dialogButton(R.id.DialogBtnYes);
		Activity login = until("LoginActivity");
		((EditText) login.findViewById(R.id.EDEmail)).setText(email);
		((EditText) login.findViewById(R.id.EDPassword)).setText(PASSWORD);
		login.findViewById(R.id.BtnLogin).performClick();
		// The wait ends when the current screen is the main screen; `until` then confirms it and
		// returns it.
		AppHost.waitFor(() -> "MainActivity".equals(host.advance(100).getLocalClassName()));
		MainActivity again = (MainActivity) until("MainActivity");
		settle();
		// The new main screen reconnects to the headset on its own; this waits up to 100 steps of
		// 100 ms and then requires the connection.
		for (int i = 0; i < 100 && !host.headset.isConnected(); i++)
			host.advance(100);
		assertTrue(host.headset.isConnected());
		sent();
		return again;
	}

	// The user's hands

	/** Lets time pass, 100 ms a step, until the named screen is in front (at most 10 s). */
	private Activity until(String screen) {
		// Up to 100 steps of 100 ms, or 10 s, then the assertion fails with the names of the
		// expected and actual screens.
		for (int i = 0; i < 100 && !screen.equals(host.current().getLocalClassName()); i++)
			host.advance(100);
		assertEquals(screen, host.current().getLocalClassName());
		return host.current();
	}

	/** Lets the headset link send what the app queued. */
	private void sent() {
		// The current screen must be a `ServiceActivity`, or the cast fails. The loop polls its
		// BLE transmit queue for up to 100 steps of 50 ms, or 5 s.
		for (int i = 0; i < 100 && ((ServiceActivity) host.current()).mBLEManageService.getmTxQueueSize() > 0; i++)
			host.advance(50);
		// The extra 200 ms after the queue empties gives the headset's replies time to be handled.
		host.advance(200);
	}

	/** Waits for the DynamoDB service's thread to finish its queue, then delivers its replies. */
	private static void settle() {
		// Only a live thread named "DynamoDBService" has its looper idled; the main looper is left
		// to `AppHost.idle`, so queued database work runs before main-thread replies are
		// delivered.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && "DynamoDBService".equals(looper.getThread().getName()))
				shadowOf(looper).idle();
		AppHost.idle();
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up at (1,1), 50 ms apart, so the view sees a short press in its corner.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.idle();
	}

	private static void drag(View v, float x0, float y0, float[][] path) {
		// With the view as its own dispatcher, the offset computed in the longer overload is zero.
		drag(v, v, x0, y0, path);
	}

	/** A finger moving over v (in v's coordinates), its events dispatched to the view through, which holds v. */
	private static void drag(View v, View through, float x0, float y0, float[][] path) {
		int[] at = new int[2], from = new int[2];
		v.getLocationInWindow(at);
		through.getLocationInWindow(from);
		// The offset between the two windows' locations turns v's coordinates into coordinates in
		// `through`.
		float dx = at[0] - from[0], dy = at[1] - from[1];
		long t = SystemClock.uptimeMillis();
		through.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 + dx, y0 + dy, 0));
		float[] last = {x0, y0};
		for (float[] p : path) {
			// Each move is 20 ms after the previous one. `t` advances while the down time stays at
			// the first `t`, so the events form one gesture.
			through.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy, 0));
			last = p;
		}
		// The finger lifts at the last path point, or at the start point when the path is empty,
		// which makes a tap.
		through.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, last[0] + dx, last[1] + dy, 0));
		AppHost.idle();
	}

	private static float f(Object o, String field) {
		// Private slider fields may hold any numeric type; they are read as float.
		return ((Number) ReflectionHelpers.getField(o, field)).floatValue();
	}

	/** A finger on a straight slider: from the thumb (fields thumb+X/Y) along its track (line+Start/End) to the value. */
	private static void slideLine(View bar, String thumb, String line, int value) {
		slideLine(bar, thumb, line, value, bar);
	}

	private static void slideLine(View bar, String thumb, String line, int value, View through) {
		float min = f(bar, "mMinValue"), max = f(bar, "mMaxValue");
		float sx = f(bar, line + "StartX"), sy = f(bar, line + "StartY"), ex = f(bar, line + "EndX"), ey = f(bar, line + "EndY");
		// The target as a fraction of the range: for example, value 3 on 0..12 gives 0.25.
		float to = (value - min) / (max - min);
		float[][] path = new float[10][];
		for (int i = 1; i <= 10; i++)
			path[i - 1] = new float[]{sx + (ex - sx) * to * i / 10 + (f(bar, thumb + "X") - sx) * (10 - i) / 10,
					sy + (ey - sy) * to * i / 10 + (f(bar, thumb + "Y") - sy) * (10 - i) / 10};
		drag(bar, through, f(bar, thumb + "X"), f(bar, thumb + "Y"), path);
	}

	/** A finger on a vertical slider: from the thumb straight down, in four steps, to 40 px below the track's bottom end. */
	private static void slideBelow(View bar, String thumb, String line) {
		// The line's start Y is treated as its bottom end, and the finger goes 40 px past it.
		float x = f(bar, thumb + "X"), y = f(bar, thumb + "Y"), to = f(bar, line + "StartY") + 40;
		float[][] path = new float[4][];
		for (int i = 1; i <= 4; i++)
			path[i - 1] = new float[]{x, y + (to - y) * i / 4};
		drag(bar, x, y, path);
	}

	/** A finger on a volume arc: from its thumb around the arc to the level. */
	private static void slideArc(Activity activity, int id, int level) {
		ArcSliderBar bar = activity.findViewById(id);
		float cx = f(bar, "mCenterX"), cy = f(bar, "mCenterY");
		float radius = (float) Math.hypot(f(bar, "mThumbX") - cx, f(bar, "mThumbY") - cy);
		float rotate = f(bar, "mRotateAngle"), open = f(bar, "mOpenAngle");
		boolean reverse = ReflectionHelpers.getField(bar, "mReverse");
		float min = f(bar, "mMinValue"), max = f(bar, "mMaxValue");
		// The current and target levels as fractions of the range.
		float from = (bar.getProgress() - min) / (max - min), to = (level - min) / (max - min);
		float[] thumb = {f(bar, "mThumbX"), f(bar, "mThumbY")};
		Matrix turn = new Matrix();
		turn.setRotate(rotate, cx, cy);
		// The stored thumb point is turned by the bar's rotation around its centre before it is
		// used as the touch-down point, matching where the thumb is drawn.
		turn.mapPoints(thumb);
		float[][] path = new float[10][];
		for (int i = 1; i <= 10; i++) {
			float value = from + (to - from) * i / 10;
			// A reversed bar runs the other way, so its fraction is flipped.
			float present = reverse ? 1 - value : value;
			// The bar measures angles as atan2 * 180 / 3.14.
			double angle = (rotate + open / 2 + present * (360 - open)) * 3.14 / 180;
			path[i - 1] = new float[]{cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle)};
		}
		drag(bar, thumb[0], thumb[1], path);
	}

	private void tapMode(MainActivity main, String name) {
		GridView strip = main.findViewById(R.id.GridViewModes);
		for (int i = 0; i < strip.getAdapter().getCount(); i++)
			if (name.equals(text(strip.getAdapter().getView(i, null, strip), R.id.TVGVItems))) {
				strip.performItemClick(null, i, i);
				return;
			}
		// A missing mode fails the test at once instead of tapping nothing.
		throw new AssertionError("no mode " + name + " in the strip");
	}

	private static void dialogButton(int id) {
		// Acts on the most recently shown dialog, so the call must follow the step that opened it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
		AppHost.idle();
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.DialogTVMessage)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window, so views in included layouts are found as well.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	// What is stored

	private Customization localMode(String name) {
		// Returns the first stored mode for this account with that name, or null if there is none.
		for (Customization c : new CustomizationOperator(host.app).getAll(email))
			if (name.equals(c.getProfile_name()))
				return c;
		return null;
	}

	private static DynamoDBMapper server() {
		// Fixed test credentials. The endpoint comes from the `dynamodb.endpoint` system property,
		// with a local default.
		AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"));
		client.setEndpoint(System.getProperty("dynamodb.endpoint", "http://127.0.0.1:8000"));
		return DynamoDBMapper.builder().dynamoDBClient(client).build();
	}

	private Customization serverMode(int modeIdx) {
		// Loads by the account's email and mode index; the tests check for null to tell that a row
		// is absent.
		return server().load(Customization.class, email, modeIdx);
	}
}
