/*
 * Stand-in for the headset device, built on Robolectric's Bluetooth shadows (ShadowBluetoothAdapter,
 * ShadowBluetoothDevice, ShadowBluetoothGatt, ShadowBluetoothLeScanner). Test scope only: the host
 * start and the tests install it inside a Robolectric test.
 */
package headset;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.velveza.ald1704.R;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * One bonded headset that A2DP reports as connected and an LE scan finds under the same MAC. Its
 * GATT service has the app's five characteristics. General and OTA notify only once the link has
 * written ENABLE_NOTIFICATION_VALUE to their client configuration descriptor, as a headset's
 * do. Every command frame {type, id, length, payload...} written to General or OTA is answered on
 * the same characteristic:
 * <ul>
 * <li>a write (type 1) is echoed as it came, which the app ignores for volume and mode;</li>
 * <li>a read (type 2) is answered with type 3 and the same payload layout a write of that command
 * carries, for example {3, 1, 5, L, R} for the volume;</li>
 * <li>OTA start, chunk and end (0xAA, 0xBB, 0xCC) get {3, id, 4, status}, 0 meaning success; OTA
 * state (0xDD) gets {3, 0xDD, 4, state}, 0 idle and 1 receiving.</li>
 * </ul>
 * Callbacks go to the app on the main looper, as Android hands them over from its binder thread.
 */
public class HeadsetStandIn {
	public static final String MAC = "00:11:22:33:44:55";
	public static final String NAME = "ALD Headset";
	public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final byte TYPE_WRITE = 1;
	private static final byte TYPE_READ = 2;
	private static final byte TYPE_REPORT = 3;

	private static final byte CMD_PRODUCT_INFO = 0;
	private static final byte CMD_VOLUME = 1;
	private static final byte CMD_MUTE = 2;
	private static final byte CMD_MODE = 3;
	private static final byte CMD_DEFAULT_MUTE = 4;
	private static final byte CMD_MIXER = 5;
	private static final byte CMD_MIXER_RATIO = 6;
	private static final byte CMD_IN_EAR = 7;
	private static final byte CMD_NOISE_REDUCTION = 16;
	private static final byte CMD_FREQ_ADJUST = 17;
	private static final byte CMD_BEAMFORM = 18;
	private static final byte CMD_AUDIOGRAM = 19;
	private static final byte CMD_DATA_PATTERN = 20;
	private static final byte CMD_DATA_LOGGING = 32;
	private static final byte CMD_SAVE_SETTING = (byte) 0xF0;
	private static final byte CMD_OTA_START = (byte) 0xAA;
	private static final byte CMD_OTA_TRANSFER = (byte) 0xBB;
	private static final byte CMD_OTA_END = (byte) 0xCC;
	private static final byte CMD_OTA_STATE = (byte) 0xDD;

	/** The selector byte the app puts before noise reduction, frequency and beamform values. */
	private static final byte SIDE_BOTH = 4;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic general, ota, fwVersion, dspVersion, battery;
	private final BluetoothA2dp a2dp;

	/** The link of the latest connectGatt and the app's callback for it. */
	private BluetoothGatt gatt;
	private BluetoothGattCallback appCallback;
	/** The characteristics that link turned notifications on for. */
	private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
	/** Off: A2DP has let it go and a connectGatt to it is never answered. */
	private boolean poweredOn = true;
	private final ScanResult advertisement;

	private int productId = 1704;
	private String fwVersionText;
	private String dspVersionText;
	private int batteryPercent;

	private int volumeL = 8, volumeR = 8;
	private boolean muteL, muteR;
	private int mode;
	private boolean defaultMuteL, defaultMuteR;
	private boolean mixer;
	private int mixerRatioL = 5, mixerRatioR = 5;
	private boolean inEarDetection = true;
	private int noiseReduction;
	private int bass = 6, treble = 6;
	private int beamform;
	private int[] audiogram = new int[8];
	private int dataPattern;
	private int savedSetting = -1;

	private int otaState;
	private int otaChunkSize;
	private ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
	private final List<byte[]> frames = new ArrayList<>();

	private HeadsetStandIn(Context context) {
		this.context = context;
		adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);

		// getRemoteDevice caches per address, so the app's look-ups return this same instance.
		device = adapter.getRemoteDevice(MAC);
		ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(NAME);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
		shadowDevice.setGattConnectionInterceptor(this::onNewGatt);

		Set<BluetoothDevice> bonded = new HashSet<>();
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		shadowAdapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
		// Android hands out a BluetoothA2dp for A2DP, and the app casts to it.
		a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp.class, ClassParameter.from(Context.class, context),
				ClassParameter.from(BluetoothAdapter.class, adapter));
		((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
		offerA2dp();

		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		byte[] advertising = new byte[5 + name.length];
		advertising[0] = 2;
		advertising[1] = 0x01;          // flags
		advertising[2] = 0x06;
		advertising[3] = (byte) (1 + name.length);
		advertising[4] = 0x09;          // complete local name
		System.arraycopy(name, 0, advertising, 5, name.length);
		advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertising), -50, SystemClock.elapsedRealtimeNanos());
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement);

		service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		general = characteristic(R.string.GeneralCharacteristicUUID, true);
		ota = characteristic(R.string.OTACharacteristicUUID, true);
		fwVersion = characteristic(R.string.FWVersionCharacteristicUUID, false);
		dspVersion = characteristic(R.string.DSPVersionCharacteristicUUID, false);
		battery = characteristic(R.string.BatteryCharacteristicUUID, false);
		setFwVersion("1.0.0");
		setDspVersion("1.0.0");
		setBattery(80);
	}

	/**
	 * Makes Bluetooth enabled with the headset bonded, connected over A2DP and advertising over LE.
	 * Call once per test, after the Application is created and before an activity starts.
	 */
	public static HeadsetStandIn install(Context context) {
		return new HeadsetStandIn(context);
	}

	private BluetoothGattCharacteristic characteristic(int uuidRes, boolean notifies) {
		UUID uuid = UUID.fromString(context.getString(uuidRes));
		BluetoothGattCharacteristic c;
		if (notifies) {
			c = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		} else {
			c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
					BluetoothGattCharacteristic.PERMISSION_READ);
		}
		service.addCharacteristic(c);
		return c;
	}

	/**
	 * Robolectric drops the A2DP proxy once a caller closes it, where Android serves a new one on
	 * every getProfileProxy. A listener of the headset's own offers it again whenever that happens.
	 */
	private void offerA2dp() {
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
			}

			@Override
			public void onServiceDisconnected(int profile) {
				offerA2dp();
			}
		}, BluetoothProfile.A2DP);
	}

	/**
	 * Called by ShadowBluetoothDevice inside connectGatt: the headset takes the link, offers its
	 * service and reports CONNECTED once connectGatt has returned.
	 */
	private void onNewGatt(final BluetoothGatt g) {
		if (!poweredOn)
			return;
		final ShadowBluetoothGatt shadowGatt = shadowOf(g);
		BluetoothGattCallback callback = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new Link(callback));
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(general);
		shadowGatt.allowCharacteristicNotification(ota);
		gatt = g;
		appCallback = callback;
		notifying.clear();
		handler.post(() -> {
			if (!shadowGatt.isClosed())
				shadowGatt.notifyConnection(MAC);
		});
	}

	/**
	 * Sits between ShadowBluetoothGatt, which calls back at once on the caller's thread, and the
	 * app's callback, which hears it later on the main looper. A closed link hears nothing more.
	 */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			deliver(g, () -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			deliver(g, () -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
			byte[] frame = c.getValue().clone();
			deliver(g, () -> app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS));
			onFrame(g, c, frame);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			deliver(g, () -> app.onCharacteristicRead(g, c, status));
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			if (g == gatt && CCC_UUID.equals(d.getUuid())) {
				if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
					notifying.add(d.getCharacteristic());
				else
					notifying.remove(d.getCharacteristic());
			}
			deliver(g, () -> app.onDescriptorWrite(g, d, status));
		}
	}

	private void deliver(final BluetoothGatt g, final Runnable callback) {
		handler.post(() -> {
			if (!shadowOf(g).isClosed())
				callback.run();
		});
	}

	/** Sends a notification through the instance that discovery handed out. */
	@SuppressWarnings("deprecation")
	private void send(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] frame) {
		if (g == null || g != gatt || !notifying.contains(c))
			return;
		final BluetoothGattCallback callback = appCallback;
		deliver(g, () -> {
			if (shadowOf(g).isConnected()) {
				c.setValue(frame);
				callback.onCharacteristicChanged(g, c);
			}
		});
	}

	private static byte[] frame(byte type, byte id, byte... payload) {
		byte[] f = new byte[3 + payload.length];
		f[0] = type;
		f[1] = id;
		f[2] = (byte) f.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		return f;
	}

	private void onFrame(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] f) {
		frames.add(f);
		if ((c != general && c != ota) || f.length < 3)
			return;
		byte type = f[0];
		byte id = f[1];
		byte[] p = Arrays.copyOfRange(f, 3, f.length);
		switch (id) {
			case CMD_OTA_STATE:
				send(g, c, frame(TYPE_REPORT, id, (byte) otaState));
				return;
			case CMD_OTA_START:
			case CMD_OTA_TRANSFER:
			case CMD_OTA_END:
				if (type == TYPE_WRITE)
					onOta(g, c, id, p);
				return;
		}
		if (type == TYPE_WRITE) {
			if (store(id, p))
				send(g, c, f);
		} else if (type == TYPE_READ) {
			byte[] value = value(id, p);
			if (value != null)
				send(g, c, frame(TYPE_REPORT, id, value));
		}
	}

	/** Keeps what a write sets; false for an unknown command or a payload too short for it. */
	private boolean store(byte id, byte[] p) {
		switch (id) {
			case CMD_VOLUME:
				if (p.length < 2) return false;
				volumeL = p[0];
				volumeR = p[1];
				return true;
			case CMD_MUTE:
				if (p.length < 2) return false;
				muteL = p[0] != 0;
				muteR = p[1] != 0;
				return true;
			case CMD_MODE:
				if (p.length < 1) return false;
				mode = p[0];
				return true;
			case CMD_DEFAULT_MUTE:
				if (p.length < 2) return false;
				defaultMuteL = p[0] != 0;
				defaultMuteR = p[1] != 0;
				return true;
			case CMD_MIXER:
				if (p.length < 1) return false;
				mixer = p[0] != 0;
				return true;
			case CMD_MIXER_RATIO:
				if (p.length < 2) return false;
				mixerRatioL = p[0];
				mixerRatioR = p[1];
				return true;
			case CMD_IN_EAR:
				if (p.length < 1) return false;
				inEarDetection = p[0] != 0;
				return true;
			case CMD_NOISE_REDUCTION:
				if (p.length < 2) return false;
				noiseReduction = p[1];
				return true;
			case CMD_FREQ_ADJUST:
				if (p.length < 3) return false;
				bass = p[1];
				treble = p[2];
				return true;
			case CMD_BEAMFORM:
				if (p.length < 2) return false;
				beamform = p[1];
				return true;
			case CMD_AUDIOGRAM:
				if (p.length < 8) return false;
				for (int i = 0; i < 8; i++)
					audiogram[i] = p[i];
				return true;
			case CMD_DATA_PATTERN:
				if (p.length < 1) return false;
				dataPattern = p[0];
				return true;
			case CMD_DATA_LOGGING:
				// The counters are the headset's own; a write is only acknowledged.
				return p.length >= 2;
			case CMD_SAVE_SETTING:
				if (p.length < 1) return false;
				savedSetting = p[0];
				return true;
			default:
				return false;
		}
	}

	/** The payload that answers a read; null for an unknown command. */
	private byte[] value(byte id, byte[] p) {
		byte side = p.length > 0 ? p[0] : SIDE_BOTH;
		switch (id) {
			case CMD_PRODUCT_INFO:
				// Low byte first, each holding two decimal digits: 1704 is {0x04, 0x17}.
				return new byte[]{bcd(productId % 100), bcd(productId / 100 % 100)};
			case CMD_VOLUME:
				return new byte[]{(byte) volumeL, (byte) volumeR};
			case CMD_MUTE:
				return new byte[]{bit(muteL), bit(muteR)};
			case CMD_MODE:
				return new byte[]{(byte) mode};
			case CMD_DEFAULT_MUTE:
				return new byte[]{bit(defaultMuteL), bit(defaultMuteR)};
			case CMD_MIXER:
				return new byte[]{bit(mixer)};
			case CMD_MIXER_RATIO:
				return new byte[]{(byte) mixerRatioL, (byte) mixerRatioR};
			case CMD_IN_EAR:
				return new byte[]{bit(inEarDetection)};
			case CMD_NOISE_REDUCTION:
				return new byte[]{side, (byte) noiseReduction};
			case CMD_FREQ_ADJUST:
				return new byte[]{side, (byte) bass, (byte) treble};
			case CMD_BEAMFORM:
				return new byte[]{side, (byte) beamform};
			case CMD_AUDIOGRAM: {
				byte[] v = new byte[8];
				for (int i = 0; i < 8; i++)
					v[i] = (byte) audiogram[i];
				return v;
			}
			case CMD_DATA_PATTERN:
				return new byte[]{(byte) dataPattern};
			case CMD_DATA_LOGGING: {
				if (p.length < 2) return null;
				byte[] counters = dataLogging(p[0], p[1]);
				byte[] v = new byte[2 + counters.length];
				v[0] = p[0];
				v[1] = p[1];
				System.arraycopy(counters, 0, v, 2, counters.length);
				return v;
			}
			case CMD_SAVE_SETTING:
				return new byte[]{(byte) savedSetting};
			default:
				return null;
		}
	}

	/**
	 * The counters the headset keeps for a data-logging item and sub-index, big-endian: item 1
	 * (boots) is 2 bytes, items 16 to 21 are five 2-byte counts, the rest 4 bytes.
	 * Values: item 0 is 36000, item 1 is 12, item 2 is 120 + sub, item 3 is 1000 * (sub + 1),
	 * item 4 is 40000, and items 16 to 21 count (k + 1) * (sub + 1) for k = 0..4.
	 */
	public byte[] dataLogging(int item, int sub) {
		switch (item) {
			case 0:
				return int32(36000);
			case 1:
				return new byte[]{0, 12};
			case 2:
				return int32(120 + sub);
			case 3:
				return int32(1000 * (sub + 1));
			case 4:
				return int32(40000);
			case 16: case 17: case 18: case 19: case 20: case 21: {
				byte[] v = new byte[10];
				for (int k = 0; k < 5; k++)
					v[2 * k + 1] = (byte) ((k + 1) * (sub + 1));
				return v;
			}
			default:
				return int32(0);
		}
	}

	private void onOta(BluetoothGatt g, BluetoothGattCharacteristic c, byte id, byte[] p) {
		byte status = 0;
		switch (id) {
			case CMD_OTA_START: {
				// {chunk size, offset (4 bytes, big-endian)}: a nonzero offset resumes the image.
				if (p.length < 5) return;
				int offset = ((p[1] & 0xFF) << 24) | ((p[2] & 0xFF) << 16) | ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
				byte[] kept = otaImage.toByteArray();
				if (offset < 0 || offset > kept.length) {
					status = 1;
				} else {
					otaChunkSize = p[0] & 0xFF;
					otaImage = new ByteArrayOutputStream();
					otaImage.write(kept, 0, offset);
					otaState = 1;
				}
				send(g, c, frame(TYPE_REPORT, id, status));
				// Ready for data: the app starts the transfer when the state turns 1.
				if (status == 0)
					send(g, c, frame(TYPE_REPORT, CMD_OTA_STATE, (byte) otaState));
				return;
			}
			case CMD_OTA_TRANSFER:
				if (otaState != 1 || p.length == 0 || p.length > otaChunkSize)
					status = 1;
				else
					otaImage.write(p, 0, p.length);
				send(g, c, frame(TYPE_REPORT, id, status));
				return;
			case CMD_OTA_END: {
				// The CRC-16/MODBUS of the image comes low byte first.
				if (p.length < 2) return;
				int crc = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
				byte[] image = otaImage.toByteArray();
				if (otaState != 1 || crc != crc16(image)) {
					status = 1;
				} else {
					takeVersionFrom(image);
				}
				otaState = 0;
				send(g, c, frame(TYPE_REPORT, id, status));
				// A headset restarts into the new firmware and drops the link.
				if (status == 0)
					dropLink();
				return;
			}
		}
	}

	private static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}

	/**
	 * The image says nothing of its version, but the app sends a bundled firmware/ asset whose name
	 * holds "V<a>.<b>.<c>": when the image equals one of them, that becomes the FW version.
	 */
	private void takeVersionFrom(byte[] image) {
		try {
			String[] names = context.getAssets().list("firmware");
			if (names == null)
				return;
			Pattern version = Pattern.compile("V(\\d+)\\.(\\d+)\\.(\\d+)");
			for (String name : names) {
				Matcher m = version.matcher(name);
				if (m.find() && Arrays.equals(asset("firmware/" + name), image)) {
					setFwVersion(m.group(1) + "." + m.group(2) + "." + m.group(3));
					return;
				}
			}
		} catch (IOException e) {
			// no bundled firmware to compare with: the version stays
		}
	}

	private byte[] asset(String path) throws IOException {
		try (InputStream in = context.getAssets().open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	private static byte bcd(int n) {
		return (byte) (((n / 10) << 4) | (n % 10));
	}

	private static byte bit(boolean on) {
		return (byte) (on ? 1 : 0);
	}

	private static byte[] int32(int v) {
		return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	// Headset side

	/** The volume buttons: the headset now plays at levels l and r (1-based) and reports them. */
	public void pressVolume(int l, int r) {
		volumeL = l;
		volumeR = r;
		send(gatt, general, frame(TYPE_REPORT, CMD_VOLUME, (byte) l, (byte) r));
	}

	/** The mode button: the headset switches to mode m (the byte the app's writeMode sends) and reports it. */
	public void pushMode(int m) {
		mode = m;
		send(gatt, general, frame(TYPE_REPORT, CMD_MODE, (byte) m));
	}

	/** The headset goes away: the app's GATT callback hears DISCONNECTED. It can connect again. */
	public void dropLink() {
		final BluetoothGatt g = gatt;
		if (g == null)
			return;
		handler.post(() -> {
			ShadowBluetoothGatt shadowGatt = shadowOf(g);
			if (!shadowGatt.isClosed() && shadowGatt.isConnected())
				shadowGatt.notifyDisconnection(MAC);
		});
	}

	/** Switched off (or out of reach): the link drops, A2DP lets it go and no new link is answered. */
	public void switchOff() {
		poweredOn = false;
		((ShadowBluetoothA2dp) Shadow.extract(a2dp)).removeDevice(device);
		dropLink();
	}

	/**
	 * Switched on again: A2DP reports it connected, and it advertises every second until a link
	 * is up, so a scan that is already running hears it (Robolectric's scanner reports stored
	 * results only when a scan starts).
	 */
	public void switchOn() {
		poweredOn = true;
		((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);
		advertise();
	}

	private void advertise() {
		if (!poweredOn || isConnected())
			return;
		for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())
			if (scan.scanCallback() != null)
				scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
		handler.postDelayed(this::advertise, 1000);
	}

	/** Battery level in percent, served by the Battery characteristic. */
	public void setBattery(int percent) {
		batteryPercent = percent;
		battery.setValue(new byte[]{(byte) percent});
	}

	/** Firmware version "a.b.c", served by the FW version characteristic. */
	public void setFwVersion(String version) {
		fwVersionText = version;
		fwVersion.setValue(version.getBytes(StandardCharsets.US_ASCII));
	}

	/** DSP version text, served by the DSP version characteristic. */
	public void setDspVersion(String version) {
		dspVersionText = version;
		dspVersion.setValue(version.getBytes(StandardCharsets.US_ASCII));
	}

	/** Product id in decimal digits, as the app reads it (for example 610 or 630). */
	public void setProductId(int id) {
		productId = id;
	}

	// What the headset was sent

	public BluetoothDevice getDevice() {
		return device;
	}

	/** True while a GATT link is up. */
	public boolean isConnected() {
		return gatt != null && !shadowOf(gatt).isClosed() && shadowOf(gatt).isConnected();
	}

	/** Every frame written to any characteristic, oldest first. */
	public List<byte[]> getFrames() {
		return Collections.unmodifiableList(frames);
	}

	/** Left volume level as the headset holds it (1-based, the app's slider value + 1). */
	public int getVolumeL() {
		return volumeL;
	}

	public int getVolumeR() {
		return volumeR;
	}

	public boolean isMuteL() {
		return muteL;
	}

	public boolean isMuteR() {
		return muteR;
	}

	public int getMode() {
		return mode;
	}

	public boolean isDefaultMuteL() {
		return defaultMuteL;
	}

	public boolean isDefaultMuteR() {
		return defaultMuteR;
	}

	public boolean isMixerOn() {
		return mixer;
	}

	public int getMixerRatioL() {
		return mixerRatioL;
	}

	public int getMixerRatioR() {
		return mixerRatioR;
	}

	public boolean isInEarDetection() {
		return inEarDetection;
	}

	/** Noise reduction level 0 to 3. */
	public int getNoiseReduction() {
		return noiseReduction;
	}

	public int getBass() {
		return bass;
	}

	public int getTreble() {
		return treble;
	}

	public int getBeamform() {
		return beamform;
	}

	/** The eight audiogram values, in the order the app sends them. */
	public int[] getAudiogram() {
		return audiogram.clone();
	}

	public int getDataPattern() {
		return dataPattern;
	}

	/** The last save-setting value, -1 before any. */
	public int getSavedSetting() {
		return savedSetting;
	}

	/** 0 idle, 1 receiving an image. */
	public int getOtaState() {
		return otaState;
	}

	/** The firmware bytes received since the last OTA start. */
	public byte[] getOtaImage() {
		return otaImage.toByteArray();
	}

	public String getFwVersion() {
		return fwVersionText;
	}

	public String getDspVersion() {
		return dspVersionText;
	}

	public int getBattery() {
		return batteryPercent;
	}
}
