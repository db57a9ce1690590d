package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import headset.HeadsetStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, played inside Robolectric: the phone the app runs on (permissions granted,
 * location on with a last fix, a built-in mic and the headset's A2DP output, the headset stand-in
 * paired), the DynamoDB stand-in on this machine, and the activity manager that launches the
 * manifest's LAUNCHER activity and then each activity the app starts.
 */
public class AppHost {
	public static final String DYNAMODB_HOST = "127.0.0.1";
	public static final int DYNAMODB_PORT = 8000;
	private static Process sDynamoDB;
	/** The sound levels (dB) the phone's microphone hears in a quiet room and in a loud one. */
	public static final int QUIET_ROOM_DB = 30;
	public static final int LOUD_ROOM_DB = 85;
	private static long sRawAudioStart = -1;

	public final Application app;
	public final HeadsetStandIn headset;
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	public AppHost() {
		startDynamoDB();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(25.0330);
			fix.setLongitude(121.5654);
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, fix);
		}
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
		// The builder knows output types only: the mic's port takes AudioSystem.DEVICE_IN_BUILTIN_MIC.
		ReflectionHelpers.setField(ReflectionHelpers.getField(mic, "mPort"), "mType", 0x80000004);
		shadowOf(am).setInputDevices(Arrays.asList(mic));
		shadowOf(am).setOutputDevices(Arrays.asList(
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
		installSound();
		headset = HeadsetStandIn.install(app);
	}

	/**
	 * The phone's sound: the microphone hears a quiet room unless a run calls loudRoom(); AudioTrack
	 * plays what it is given; res/raw/audio (a PCM WAV) is extracted as an "audio/raw" track, which
	 * the raw decoder passes through as a phone's does.
	 */
	private void installSound() {
		quietRoom();
		int raw = app.getResources().getIdentifier("audio", "raw", app.getPackageName());
		try (InputStream in = app.getResources().openRawResource(raw)) {
			ByteBuffer wav = ByteBuffer.wrap(readAll(in)).order(ByteOrder.LITTLE_ENDIAN);
			MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.getInt(24), wav.getShort(22));
			byte[] pcm = Arrays.copyOfRange(wav.array(), 44, 44 + wav.getInt(40));
			// An app opens the file by descriptor, as HearingTest1Activity does: its offset in the
			// package names it. (Closing a descriptor fails under Robolectric on Java 17, so the
			// one opened here is opened once and left open, as the app leaves its own.)
			if (sRawAudioStart < 0) sRawAudioStart = app.getResources().openRawResourceFd(raw).getStartOffset();
			long start = sRawAudioStart;
			DataSource.setFileDescriptorTransform((descriptor, offset) -> offset == start ? "res/raw/audio" : descriptor + "@" + offset);
			ShadowMediaExtractor.addTrack(DataSource.toDataSource("res/raw/audio"), format, pcm);
			ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
					new ShadowMediaCodec.CodecConfig(pcm.length, pcm.length, (input, output) -> output.put(input)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The phone is in a quiet room: its microphone hears a low noise at QUIET_ROOM_DB, in real time. */
	public static void quietRoom() {
		room(QUIET_ROOM_DB);
	}

	/** The phone is in a loud room: its microphone hears noise at LOUD_ROOM_DB, in real time. */
	public static void loudRoom() {
		room(LOUD_ROOM_DB);
	}

	/** The microphone hears noise whose mean amplitude is dB (20·log10 of it), at the recording's pace. */
	private static void room(int dB) {
		short level = (short) Math.round(Math.pow(10, dB / 20.0));
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private final Random random = new Random();

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					short sample = random.nextBoolean() ? level : (short) -level;
					data[i] = (byte) sample;
					data[i + 1] = (byte) (sample >> 8);
				}
				try {
					Thread.sleep(size * 1000L / (2L * record.getChannelCount() * record.getSampleRate()));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Starts the DynamoDB stand-in (stubs/dynamodb) unless one already answers on its port. */
	public static synchronized void startDynamoDB() {
		try (Socket ignored = new Socket(DYNAMODB_HOST, DYNAMODB_PORT)) {
			return;
		} catch (IOException notRunning) {
			// start it below
		}
		try {
			sDynamoDB = new ProcessBuilder("node", "stubs/dynamodb/start.js", String.valueOf(DYNAMODB_PORT))
					.redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(sDynamoDB.getInputStream()));
			String line = out.readLine();
			if (!"ready".equals(line)) throw new IllegalStateException("DynamoDB stand-in: " + line);
			Runtime.getRuntime().addShutdownHook(new Thread(sDynamoDB::destroy));
		} catch (IOException e) {
			throw new IllegalStateException("DynamoDB stand-in did not start", e);
		}
	}

	/** Launches the activity that the manifest names for MAIN/LAUNCHER, as the phone's launcher does. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		return start(main.setClassName(app, info.activityInfo.name));
	}

	/** Starts an activity for an intent, pausing and stopping the one in front, as Android does. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		ActivityController<? extends Activity> front = stack.peek();
		if (front != null) front.pause();
		List<ActivityController<? extends Activity>> closing = clearTop(intent);
		if (!stack.isEmpty() && stack.peek().get().getClass().getName().equals(intent.getComponent().getClassName())
				&& !stack.peek().get().isFinishing() && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			// FLAG_ACTIVITY_SINGLE_TOP: the instance hears onNewIntent and comes back to the front.
			ActivityController<? extends Activity> top = stack.peek();
			top.newIntent(intent);
			if (top != front) top.restart();
			top.resume();
		} else {
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				stack.push(Robolectric.buildActivity(cls, intent).setup());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		if (front != null && front != stack.peek() && !closing.contains(front)) {
			front.stop();
			if (front.get().isFinishing()) {
				front.destroy();
				stack.remove(front);
			}
		}
		for (ActivityController<? extends Activity> c : closing) {
			if (c == front) c.stop();
			c.destroy();
		}
		idle();
		return current();
	}

	/**
	 * Takes off the task what the intent's flags close, as Android does: FLAG_ACTIVITY_CLEAR_TASK every
	 * activity, FLAG_ACTIVITY_CLEAR_TOP those above an instance of the same class (and that instance too
	 * unless FLAG_ACTIVITY_SINGLE_TOP). They are destroyed once the next one is in front.
	 */
	private List<ActivityController<? extends Activity>> clearTop(Intent intent) {
		List<ActivityController<? extends Activity>> closing = new ArrayList<>();
		int flags = intent.getFlags();
		ActivityController<? extends Activity> target = null;
		for (ActivityController<? extends Activity> c : stack)
			if (target == null && c.get().getClass().getName().equals(intent.getComponent().getClassName())) target = c;
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) target = null;
		else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 || target == null) return closing;
		boolean keep = target != null && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		while (!stack.isEmpty() && !(keep && stack.peek() == target)) {
			ActivityController<? extends Activity> c = stack.pop();
			closing.add(c);
			if (c == target) break;
		}
		return closing;
	}

	/** Runs the main looper (and the given milliseconds of clock) and then launches what the app started. */
	public Activity advance(long ms) {
		idleFor(ms);
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) start(next);
		}
		ActivityController<? extends Activity> front = stack.peek();
		while (front != null && front.get().isFinishing()) {
			// As Android does: the one behind comes to the front before the finished one stops.
			ActivityController<? extends Activity> done = stack.pop().pause();
			front = stack.peek();
			if (front != null) front.restart().resume();
			done.stop().destroy();
		}
		return current();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Puts the app in the background (Home), then brings it back when asked. */
	public void background() {
		stack.peek().pause().stop();
		idle();
	}

	public void foreground() {
		stack.peek().restart().resume();
		idle();
	}

	/**
	 * The user closes the app: the activity in front finishes, and the process then ends without
	 * the stopped activities behind it hearing of it.
	 */
	public void close() {
		if (!stack.isEmpty())
			stack.pop().close();
		stack.clear();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits up to ten seconds for work on other threads (DynamoDB, timers), running the main looper meanwhile. */
	public static boolean waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			idle();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return done.getAsBoolean();
	}

	/** The texts shown on the screen, top to bottom. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws the screen into a PNG (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
