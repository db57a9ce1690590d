/*
 * Runs a firmware update screen. It loads a firmware image from the app's assets, streams it to
 * the connected BLE headset in acknowledged chunks, then waits for the device to come back and
 * report its product info before returning to the main screen. Response callbacks feed _parser,
 * which moves mStateOTA from none to start to updating to end (or error) and triggers each next
 * step, so a chunk is sent only after the previous one is acknowledged. Stopping the activity
 * pauses the transfer, and restarting it asks the device to resume from the last sent offset.
 */
package com.velveza.ald1704;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.application.mApplication;
import com.quatetia.Logg;
import com.welritro.BatteryCapacityView;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;
import com.velveza.ald1704.services.CmdSet;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FwUpdateActivity extends ServiceActivity {
    private static final String TAG = "FwUpdateActivity";
    private TextView TVBattaryPercent, TVFwUpdateTitle, TVFwUpdatePercent, TVFwUpdateNote;
    private BatteryCapacityView BatteryView;
    private Typeface fontType;
    /**
     * Percentage shown in TVFwUpdatePercent, rewritten by the progress listener from the bar's
     * current value.
     */
    int iUpdatePercent = 0;
    private CircularProgressBar circularProgressbar;
    /**
     * Guards product-info handling so that only the first reply saves the id and navigates away.
     */
    private Boolean bProductIdReceived = false;

    // OTA parameters
    private String mFilePath;
    /**
     * Set in onStop and checked at the next _transferStream call, which then drops the transfer
     * instead of sending another chunk.
     */
    private boolean isPauseOTA;
    private Handler mHandler;
    /**
     * The whole firmware image held in memory; chunks are sliced from it and its CRC16 is sent at
     * the end.
     */
    private byte[] mBinaryData;
    /**
     * mTransferLength is the chunk size (96 bytes once the device's state reply arrives),
     * mTransferedSize is the offset of the next unsent byte, and mPercent is the last percentage
     * computed, so the bar is touched only when the integer value changes.
     */
    private int mTransferLength, mTransferedSize, mPercent;
    /**
     * Starts as STATE_OTA_NONE (0) by default; changed by _parser, _endStream, the abort path and
     * a failed image load.
     */
    private int mStateOTA;

    // OTA state
    private static final int STATE_OTA_NONE      = 0;
    private static final int STATE_OTA_START     = 1;
    private static final int STATE_OTA_UPDATING  = 2;
    private static final int STATE_OTA_END       = 3;
    private static final int STATE_OTA_ERROR     = 4;

    /**
     * Back key does nothing, so this screen is left only through the navigation calls below.
     */
    @Override
    public void onBackPressed() {
        // disable back key
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_update);
        findViewId();
        init();
        setFont();
        progressBarAnimation();

        // Any running remote mic recording is stopped and its reference dropped before the update
        // begins.
        if (mRemoteMic != null) {
            mRemoteMic.stopRecord();
            mRemoteMic = null;
        }

        // The firmware file name travels as the intent action; with none there is nothing to flash
        // and the screen returns to main. The leading slash is stripped, so "/a.bin" becomes
        // "a.bin", looked up under firmware/ in assets.
        String filePath = getIntent().getAction();
        if (filePath == null) {
            bIsBackMainActivity = true;
            startActivity(this, MainActivity.class, 0);
        } else {
            filePath = filePath.replaceFirst("/", "");
            // Created on the main thread here, so the chunk sends and polling posted to it run on
            // the UI thread.
            mHandler = new Handler();
            _initFileStream(filePath);
        }
    }

    @Override
    protected void onRestart() {
        // After a pause mid-transfer, asks the device to start again at the offset already sent,
        // keeping the same chunk size.
        if (mTransferedSize > 0) {
            writeOTAStart(mTransferLength, mTransferedSize);
        }
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // Only flags the pause; the chunk already in flight is still acknowledged, and the abort
        // happens in the next _transferStream call.
        isPauseOTA = true;
        super.onStop();
    }

    private void findViewId() {
        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();
        TVBattaryPercent = findViewById(R.id.TVBattaryPercent);
        TVFwUpdateTitle = findViewById(R.id.TVFwUpdateTitle);
        TVFwUpdatePercent = findViewById(R.id.TVFwUpdatePercent);
        TVFwUpdateNote = findViewById(R.id.TVFwUpdateNote);
        BatteryView = findViewById(R.id.BatteryView);
        circularProgressbar = findViewById(R.id.circularProgressbar);
    }

    private void init() {
        iUpdatePercent = 0;
        TVFwUpdatePercent.setText(String.format("%d%%", iUpdatePercent));
    }

    private void setFont() {
        // Languages 0 and 1 differ only in the Noto Sans font used for title and note. Any other
        // value uses the bold caviar font for those, with a larger title and a smaller note.
        if (profileInfo.iLanguage == 0) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVFwUpdateTitle.setTypeface(fontType);
            TVFwUpdateNote.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            TVBattaryPercent.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVFwUpdatePercent.setTypeface(fontType);

            TVFwUpdateTitle.setTextSize(20);
            TVBattaryPercent.setTextSize(14);
            TVFwUpdateNote.setTextSize(18);
            TVFwUpdatePercent.setTextSize(56);
        } else if (profileInfo.iLanguage == 1) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVFwUpdateTitle.setTypeface(fontType);
            TVFwUpdateNote.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            TVBattaryPercent.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVFwUpdatePercent.setTypeface(fontType);

            TVFwUpdateTitle.setTextSize(20);
            TVBattaryPercent.setTextSize(14);
            TVFwUpdateNote.setTextSize(18);
            TVFwUpdatePercent.setTextSize(56);
        } else {
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            TVBattaryPercent.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVFwUpdateTitle.setTypeface(fontType);

            TVFwUpdateNote.setTypeface(fontType);
            TVFwUpdatePercent.setTypeface(fontType);

            TVFwUpdateTitle.setTextSize(24);
            TVBattaryPercent.setTextSize(14);
            TVFwUpdateNote.setTextSize(16);
            TVFwUpdatePercent.setTextSize(56);
        }
    }

    private void progressBarAnimation() {
        // The text follows each progress change truncated to an int, so 42.7 shows as 42%.
        circularProgressbar.setOnProgressChangedListener(new CircularProgressBar.ProgressChangeListener() {
            @Override
            public void onProgressChanged(float progress) {
                Log.v("circularProgressbar", "progress = " + progress);
                iUpdatePercent = (int) progress;
                TVFwUpdatePercent.setText(String.format("%d%%", iUpdatePercent));
            }
        });
    }

    //region OTA flow
    private final Runnable mPollingConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted 20 seconds after the device drops in the end state: asks the service to
            // reconnect to the saved address and fills the bar to 100.
            mBLEManageService.setBLEConnection(profileInfo.strMac_address);
            circularProgressbar.setProgress(100);
        }
    };

    /**
     * CRC-16 with initial value 0xFFFF and the reflected polynomial 0xA001 (the MODBUS variant),
     * processed bit by bit with the least significant bit first; an empty array returns 0xFFFF.
     * The same value is logged after loading and sent with the end command.
     */
    private int _crc16(byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < data.length; i++) {
            // Masking the byte keeps negative Java bytes from sign-extending into the upper bits.
            crc ^= (0xFF & data[i]);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) == 0x0001) {
                        crc = (crc >> 1) ^ 0xA001;
                } else {
                        crc = (crc >> 1);
                }
            }
            crc = crc & 0xFFFF;
        }
        return crc;
    }

    private void _initFileStream(String path) {
        Logg.d1(TAG, "OTA file: " + path);

        try {
            // available() is taken as the full asset size, and readFully then fills exactly that
            // many bytes or throws.
            InputStream is = getAssets().open("firmware/" + path);
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            mBinaryData = new byte[size];
            Logg.d1(TAG, "Binary size = " + size);

            new DataInputStream(is).readFully(mBinaryData);
            is.close();

            // Clear the pause flag
            isPauseOTA = false;

            // mFilePath is set only after a complete read, so it doubles as the success flag
            // checked below.
            mFilePath = path;
            Logg.d1(TAG, "Binary CRC = " + String.format("%x", _crc16(mBinaryData)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logg.d1(TAG, "Read binary fail and abort OTA flow");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without the binary there is nothing to send: the OTA flow does not start and the screen
        // goes back to main.
        if (mFilePath == null) {
            mStateOTA = STATE_OTA_ERROR;
            bIsBackMainActivity = true;
            startActivity(this, MainActivity.class, 0);
        }
    }

    /**
     * Sends one chunk per call; the next call comes from the device's transfer acknowledgement in
     * _parser, so chunks never overlap. When paused, the flag is cleared and the state reset to
     * none, while mTransferedSize keeps the offset used to resume.
     */
    private void _transferStream() {
        if (isPauseOTA) {
            isPauseOTA = false;
            mStateOTA = STATE_OTA_NONE;
            Logg.d1(TAG, "Abort OTA[" + mTransferedSize + "]...");
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Example: for a 1000-byte image and 96-byte chunks, the tenth call reaches
                    // offset 960 (96%), and the eleventh sends the last 40 bytes and reaches 100,
                    // which the bar skips. The acknowledgement of that chunk finds 0 bytes left
                    // and ends the stream.
                    int size = mBinaryData.length - mTransferedSize;

                    if (size == 0) {
                        _endStream();
                    } else {
                        if (size > mTransferLength)
                            size = mTransferLength;

                        writeOTATransfer(Arrays.copyOfRange(mBinaryData, mTransferedSize, mTransferedSize + size));
                        mTransferedSize += size;

                        int percent = mTransferedSize * 100 / mBinaryData.length;
                        if (mPercent != percent) {
                            mPercent = percent;
                            // Values above 98 are held back, so 99 marks the accepted end command
                            // and 100 the reconnect poll.
                            if (mPercent <= 98) circularProgressbar.setProgress(mPercent);
                        }
                    }
                }
            }, 5);
        }
    }

    /**
     * Waits 100 ms after the last acknowledged chunk, then sends the CRC16 of the whole image and
     * marks the state as end before the device replies.
     */
    private void _endStream() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int crc = _crc16(mBinaryData);
                Logg.d1(TAG, "Transfered CRC16: " + String.format("%x", crc));
                mStateOTA = STATE_OTA_END;
                writeOTAEnd(crc);
            }
        }, 100);
    }

    /**
     * Interprets one OTA response: op selects the command being answered, type 3 marks the replies
     * checked for start, transfer and end, and data[0] holds the device's status. Returns 0 to
     * continue, or a nonzero code that makes onCallbackOTAService show it and leave the screen.
     */
    private int _parser(int type, int op, byte[] data) {
        int error = 0;

        switch (op) {
            case CmdSet.CMD_OTA_STATE_IDX:
                // OTA state query; handled regardless of the package type
                switch (mStateOTA) {
                    case STATE_OTA_NONE:
                        // In the none state a status of 2 is refused as error 2. Any other status
                        // opens a session with 96-byte chunks from the current offset, which is 0
                        // on a first run.
                        if (data[0] == 2) {
                            error = 2;
                        } else {
                            mTransferLength = 96;
                            writeOTAStart(96, mTransferedSize);
                        }
                        break;
                    case STATE_OTA_START:
                        // Status 1 moves the session to updating and sends the first chunk, or the
                        // first one after a resume.
                        if (data[0] == 1) {
                            mStateOTA = STATE_OTA_UPDATING;
                            if (mTransferedSize > 0)
                                Logg.d1(TAG, "Re-Start transfer[" + mTransferedSize + "]...");
                            else
                                Logg.d1(TAG, "Start transfer...");
                            _transferStream();
                        } else {
                            error = 2;
                            Logg.d1(TAG, "Headset OTA state wrong: " + data[0]);
                        }
                        break;
                    default: break;
                }
                break;
            case CmdSet.CMD_OTA_START_IDX:
                if (type == 3) {
                    // A zero status only records that the start was accepted; sending begins when
                    // the state query reports status 1.
                    if (data[0] == 0) {
                        mStateOTA = STATE_OTA_START;
                        Logg.d1(TAG, "Start success!");
                    } else {
                        error = data[0];
                        mStateOTA = STATE_OTA_ERROR;
                        Logg.d1(TAG, "Start error: " + data[0]);
                    }
                }
                break;
            case CmdSet.CMD_OTA_TRANSFER_IDX:
                if (type == 3) {
                    // A zero status acknowledges the previous chunk and triggers the next.
                    if (data[0] == 0) {
                        _transferStream();
                    } else {
                        error = data[0];
                        mStateOTA = STATE_OTA_ERROR;
                        Logg.d1(TAG, "Transfer error: " + data[0]);
                    }
                }
                break;
            case CmdSet.CMD_OTA_END_IDX:
                if (type == 3) {
                    if (data[0] == 0) {
                        mStateOTA = STATE_OTA_END;
                        Logg.d1(TAG, "Updating.....");
                        // The end command was accepted: the same-named file in app private storage
                        // is removed and the bar is set to 99. A disconnect seen in this end state
                        // starts the reconnect poll.
                        getFileStreamPath(mFilePath).delete();
                        circularProgressbar.setProgress(99);
                    } else {
                        error = data[0];
                        mStateOTA = STATE_OTA_ERROR;
                        Logg.d1(TAG, "End error: " + data[0]);
                    }
                }
                break;
        }
        return error;
    }
    //endregion

    @Override
    protected void onCallbackGeneralService(Message msg) {
        // arg2 carries the command index and arg1 the package type; both are narrowed to byte
        // before use.
        byte op = (byte)msg.arg2;
        byte type = (byte)msg.arg1;
        Bundle extra = msg.getData();
        byte data[] = extra.getByteArray("RSP_DATA");
        Logg.d2(TAG, "---onCallbackGeneralService---: " + "0x" + Integer.toHexString(type) +"; " + "0x" + Integer.toHexString(op));

        switch (op) {
            case CmdSet.CMD_GENERAL_PRODUCT_INFO_IDX: {
                if (!bProductIdReceived) {
                    bProductIdReceived = true;
                    // data[1] gives the high digits, data[0] the low digits
                    int id = Integer.valueOf(String.format("%02x%02x", data[1], data[0]));
                    if (profileInfo.iProductId != id) {
                        profileInfo.iCurrentMode = 0;
                    }
                    profileInfo.iProductId = id;

                    // The id is persisted under mHearInfo so that it survives restarts.
                    SharedPreferences sharedPreferences = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("ProductID", profileInfo.iProductId);
                    editor.apply();

                    // Cancels the reconnect poll if it is still pending before returning to main.
                    mHandler.removeCallbacks(mPollingConnectRunnable);
                    bIsBackMainActivity = true;
                    startActivity(this, MainActivity.class, 0);
                }
                break;
            }
        }
    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {
    }

    @Override
    protected void onCallbackOTAService(Message msg) {
        Bundle extra = msg.getData();
        byte data[] = extra.getByteArray("RSP_DATA");
        int error = _parser(msg.arg1, msg.arg2, data);

        // Any nonzero code ends the flow. The code is shown in hex, and when an image was loaded
        // the stored file is deleted and the main screen opened.
        if (error != 0) {
            Toast.makeText(this, "Error code: 0x" + Integer.toHexString(error), Toast.LENGTH_LONG).show();
            if (mFilePath != null) {
                getFileStreamPath(mFilePath).delete();
                bIsBackMainActivity = true;
                startActivity(this, MainActivity.class, 0);
            }
        }
    }

    @Override
    protected void onCallbackMiscService(Message msg) {
        Bundle extra;
        byte data[] = null;
        switch (msg.arg1) {
            case BLEService.RSP_MISC_ID_CONNECTTION:
                // Any state other than disconnected counts as connected. Product info is requested
                // only after a finished update, and its reply leads to the main screen through
                // onCallbackGeneralService.
                if (msg.arg2 != BLEService.BLE_STATE_DISCONNECTED) {
                    //Connection
                    Logg.d1(TAG, "---Device connect---");
                    if (mStateOTA == STATE_OTA_END) {
                        getProductInfo();
                    }
                } else {
                    //Disconnect
                    Logg.d1(TAG, "---Device disconnect---");
                    // A drop before the end returns to main; a drop after the end command was
                    // accepted starts the 20-second reconnect poll.
                    if (mStateOTA != STATE_OTA_END) {
                        bIsBackMainActivity = true;
                        startActivity(this, MainActivity.class, 0);
                    } else {
                        Logg.d1(TAG, "---Connection polling start---");
                        mHandler.postDelayed(mPollingConnectRunnable, 20000);
                    }
                }
                break;
            case BLEService.RSP_MISC_ID_BATTERY:
                extra = msg.getData();
                data = extra.getByteArray("RSP_DATA");
                // The first byte is the battery level in percent, shown both as text and on the
                // battery view.
                int value = data[0];
                TVBattaryPercent.setText(value + "%");
                BatteryView.setBatteryElectricity(value);
                break;
        }
    }

    @Override
    protected void onConnectionService() {
        // On service connection the battery is always queried, while the OTA state query that
        // opens the handshake is sent only when no session is in progress.
        getBatteryCapacity();
        if (mStateOTA == STATE_OTA_NONE) {
            getOTAState();
        }
    }
}
