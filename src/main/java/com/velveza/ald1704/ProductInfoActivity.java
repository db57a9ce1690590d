/*
 * Shows the product information screen (app, firmware and DSP versions plus battery level) and
 * runs a firmware update flow from it. On create it fills the views from profileInfo, registers a
 * local receiver for "download" and "install" actions, and checks the bundled firmware asset to
 * decide whether to show the Install button. When checkFileFromFolder finds no local file, a
 * worker thread lists Dropbox files, keeps the highest version and broadcasts "download". The
 * download runs on another worker thread and reports progress and completion through a Handler on
 * the activity's thread, which then broadcasts "install". Confirming install launches
 * FwUpdateActivity with the chosen file path unless battery is below 20, and repeated taps on the
 * app version row toggle a persisted engineering flag.
 */
package com.velveza.ald1704;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.application.mApplication;
import com.quatetia.Logg;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.welritro.BatteryCapacityView;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Acts as its own click and touch listener; onClick and onTouch switch on the view id to tell the
 * sources apart.
 */
public class ProductInfoActivity extends ServiceActivity implements View.OnClickListener, View.OnTouchListener {
    private static String TAG = "ProductInfoActivity";

    private ConstraintLayout ConLayoutUpdate;

    private TextView TVTitle, TVAppVersionColumn, TVFwVersionColumn, TVDSPVersionColumn, TVAppVersion, TVFwVersion, TVDSPVersion, TVFwUpdate,
            TVFwDownlaodTitle, TVBattaryPercent, TVFwDownlaodPercent;

    private ImageButton IBtnTitleBack, IBtnTitleCancel;

    private Button BtnFWAction;
    private ImageView ImgvRedDot;

    /**
     * Progress overlay shown while a download runs, holding the circular bar and percent text that
     * the handler updates.
     */
    private ConstraintLayout include_fw_file_download;

    private BatteryCapacityView BatteryView;
    private CircularProgressBar circularProgressbar;

    private Typeface fontType;

    /**
     * Tap counter for the engineering toggle: it starts at 7 when engineering mode is on and
     * counts down, or at 0 when it is off and counts up; onTouch flips the mode at the far end.
     */
    private int iEngineering = 0;

    private Toast toastMessage = null;

    /**
     * Handler code for a progress refresh. The completion code is the bare literal 2, which has
     * the same value as BTN_TAG_INSTALL but is a separate meaning.
     */
    static final int UPDATE_PROGRESS = 3;
    /**
     * Written by the download worker thread and read on the handler's thread when an
     * UPDATE_PROGRESS message arrives; only the latest value is shown, so several queued messages
     * may display the same number.
     */
    private int iDownloadProgress = 0;
    /**
     * Created while the activity is constructed, so the handler binds to that thread's Looper and
     * runs handleMessage there, where view calls are allowed.
     */
    private ProductInfoActivityHandle productInfoActivityHandle = new ProductInfoActivityHandle(this);

    /**
     * Static nested class holding only a WeakReference, so messages still queued do not keep a
     * finished activity reachable; once the activity is collected, handleMessage ignores them.
     */
    private static class ProductInfoActivityHandle extends Handler {
        private WeakReference<ProductInfoActivity> mActivity;

        public ProductInfoActivityHandle(ProductInfoActivity activity) {
            mActivity = new WeakReference<ProductInfoActivity>(activity);
        }

        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }

            ProductInfoActivity activity = mActivity.get();

            switch (msg.what) {
                // Download finished: switch the button to Install, hide the progress overlay, and
                // broadcast "install", which mReceiver turns into the install confirmation dialog.
                case 2:
                    activity.BtnFWAction.setText(R.string._Install);
                    activity.BtnFWAction.setTag(BTN_TAG_INSTALL);

                    activity.include_fw_file_download.setVisibility(View.GONE);
                    Logg.v1(TAG, "Install");

                    Intent intent = new Intent();
                    intent.setAction("install");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    break;

                case UPDATE_PROGRESS:
                    activity.circularProgressbar.setProgress(activity.iDownloadProgress);
                    activity.TVFwDownlaodPercent.setText(String.format("%d%%", activity.iDownloadProgress));
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Button tags that decide which confirmation dialog onClick opens and which branch the
     * dialog's Yes button takes.
     */
    static final int BTN_TAG_DOWNLOAD = 1;
    static final int BTN_TAG_INSTALL = 2;

    /**
     * Built only in checkFileFromFolder; both worker runnables call through it.
     */
    private DbxClientV2 mDbxClientV2;

    /**
     * Version triples as {major, minor, patch}. mVerCurrent comes from the device firmware string;
     * mVerOTA holds the highest remote version seen so far and starts at {0, 0, 0}.
     */
    private int[] mVerCurrent;
    private int[] mVerOTA;

    /**
     * File to act on: a lower-case Dropbox path after a remote scan, or an asset file name after
     * checkFileFromFolderV2. The install branch passes it as the intent action to
     * FwUpdateActivity.
     */
    private String mOTALocalPath;

    /**
     * Receives the local broadcasts sent from the worker thread and from the handler;
     * LocalBroadcastManager delivers them on the main thread, so the view calls here run there.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logg.d2(TAG, "onReceive: " + intent.getAction());
            // compareTo returns 0 only on an exact match. "download" means a newer remote file
            // path is already stored in mOTALocalPath.
            if (intent.getAction().compareTo("download") == 0) {
                checkUpdateFileFromDropbox();
            } else if (intent.getAction().compareTo("install") == 0) {
                // Re-reads the asset folder, which replaces mOTALocalPath when the folder has an
                // entry, then forces the Install state and asks the user to confirm.
                checkFileFromFolderV2();
                BtnFWAction.setText(R.string._Install);
                BtnFWAction.setTag(BTN_TAG_INSTALL);
                createAlertDialog(getString(R.string.msg20), BTN_TAG_INSTALL);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);

        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();

        // Order matters: init and setFont use the views found here, and checkFileFromFolderV2
        // needs the hidden button and red dot that init sets up.
        findViewId();
        init();
        setOnListener();
        setFont();

        checkFileFromFolderV2();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in init; without it the receiver would stay registered after
        // the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void findViewId() {
        //Title Bar
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

        //Product Information
        TVAppVersionColumn = findViewById(R.id.TVAppVersionColumn);
        TVFwVersionColumn = findViewById(R.id.TVFwVersionColumn);
        TVDSPVersionColumn = findViewById(R.id.TVDSPVersionColumn);

        TVAppVersion = findViewById(R.id.TVAppVersion);
        TVFwVersion = findViewById(R.id.TVFwVersion);
        TVDSPVersion = findViewById(R.id.TVDSPVersion);
        TVFwUpdate = findViewById(R.id.TVFwUpdate);

        ConLayoutUpdate = findViewById(R.id.ConLayoutUpdate);
        BtnFWAction = findViewById(R.id.BtnFWAction);
        ImgvRedDot = findViewById(R.id.ImgvRedDot);

        //Firmware File Download
        include_fw_file_download = findViewById(R.id.include_fw_file_download);
        TVFwDownlaodTitle = findViewById(R.id.TVFwDownlaodTitle);
        TVBattaryPercent = findViewById(R.id.TVBattaryPercent);
        TVFwDownlaodPercent = findViewById(R.id.TVFwDownlaodPercent);
        BatteryView = findViewById(R.id.BatteryView);
        circularProgressbar = findViewById(R.id.circularProgressbar);
    }

    private void init() {
        TVTitle.setTextColor(Color.argb(255, 25, 41, 77));
        TVTitle.setText(getString(R.string.ProductInf));
        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        IBtnTitleBack.setImageResource(R.drawable.icon_back_b);

        // Version texts and battery level come from the shared profileInfo and are shown once
        // here; the battery views are not refreshed later in this class.
        TVAppVersion.setText(getVersionName(this));
        TVFwVersion.setText(profileInfo.strSoftware);
        TVDSPVersion.setText(profileInfo.strHardware);

        // Both stay hidden until a firmware check finds something to offer.
        ImgvRedDot.setVisibility(View.INVISIBLE);
        BtnFWAction.setVisibility(View.INVISIBLE);

        TVBattaryPercent.setText(String.format("%d%%", profileInfo.iBattery));
        BatteryView.setBatteryElectricity(profileInfo.iBattery);

        // mVerOTA must start at zero so the first remote version parsed counts as new; mVerCurrent
        // is replaced a few steps below.
        mVerCurrent = new int[3];
        mVerOTA = new int[3];

        //IntentFilter for the download and install actions
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download");
        intentFilter.addAction("install");
        // Registered before any worker thread can broadcast, so no "download" or "install" action
        // is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);

        // Splits strSoftware on dots into up to three ints, e.g. "4.4.1" gives {4, 4, 1}. A fourth
        // part or a non-numeric part throws during onCreate; with fewer than three parts the rest
        // stay 0.
        int[] ver = new int[3];
        int cnt = 0;
        String[] vers = profileInfo.strSoftware.split("\\.");
        for (String v : vers) {
            ver[cnt++] = Integer.parseInt(v,10);
        }
        mVerCurrent = ver;
        Logg.d2(TAG, "Current Version: " + mVerCurrent[0] + " " + mVerCurrent[1] + " " + mVerCurrent[2]);

        // Sets the tap counter's start so onTouch counts toward the opposite state.
        if (profileInfo.bEngineering) {
            iEngineering = 7;
        } else {
            iEngineering = 0;
        }
    }

    private void setOnListener() {
        //Title Bar
        IBtnTitleBack.setOnClickListener(this);

        //Firmware Information
        BtnFWAction.setOnClickListener(this);
        // Both the label and the value of the app version row count taps for the engineering
        // toggle.
        TVAppVersionColumn.setOnTouchListener(this);
        TVAppVersion.setOnTouchListener(this);
    }

    /**
     * Chooses font and sizes by iLanguage: 0 and 1 get Noto Sans faces, and any other value takes
     * the last branch. fontType is also read by both dialog builders, so this must run before any
     * dialog is shown.
     */
    private void setFont() {
        if (profileInfo.iLanguage == 0) {     //0-Chinese(Traditional)
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");

            //Title Bar
            TVTitle.setTypeface(fontType);

            //Firmware Information
            TVAppVersionColumn.setTypeface(fontType);
            TVFwVersionColumn.setTypeface(fontType);
            TVDSPVersionColumn.setTypeface(fontType);

            TVAppVersion.setTypeface(fontType);
            TVFwVersion.setTypeface(fontType);
            TVDSPVersion.setTypeface(fontType);
            TVFwUpdate.setTypeface(fontType);
            BtnFWAction.setTypeface(fontType);

            //Firmware File Download
            TVFwDownlaodTitle.setTypeface(fontType);
            TVBattaryPercent.setTypeface(fontType);
            TVFwDownlaodPercent.setTypeface(fontType);

            TVTitle.setTextSize(18f);

            TVAppVersionColumn.setTextSize(18f);
            TVFwVersionColumn.setTextSize(18f);
            TVDSPVersionColumn.setTextSize(18f);

            TVAppVersion.setTextSize(18f);
            TVFwVersion.setTextSize(18f);
            TVDSPVersion.setTextSize(18f);
            TVFwUpdate.setTextSize(16f);
            BtnFWAction.setTextSize(14f);

            TVFwDownlaodTitle.setTextSize(20f);
            TVBattaryPercent.setTextSize(14f);
            TVFwDownlaodPercent.setTextSize(56f);
        } else if (profileInfo.iLanguage == 1) {   //1-Chinese(Simplified)
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");

            //Title Bar
            TVTitle.setTypeface(fontType);

            //Firmware Information
            TVAppVersionColumn.setTypeface(fontType);
            TVFwVersionColumn.setTypeface(fontType);
            TVDSPVersionColumn.setTypeface(fontType);

            TVAppVersion.setTypeface(fontType);
            TVFwVersion.setTypeface(fontType);
            TVDSPVersion.setTypeface(fontType);
            TVFwUpdate.setTypeface(fontType);
            BtnFWAction.setTypeface(fontType);

            //Firmware File Download
            TVFwDownlaodTitle.setTypeface(fontType);
            TVBattaryPercent.setTypeface(fontType);
            TVFwDownlaodPercent.setTypeface(fontType);

            TVTitle.setTextSize(18f);

            TVAppVersionColumn.setTextSize(18f);
            TVFwVersionColumn.setTextSize(18f);
            TVDSPVersionColumn.setTextSize(18f);
            TVAppVersion.setTextSize(18f);
            TVFwVersion.setTextSize(18f);
            TVDSPVersion.setTextSize(18f);
            TVFwUpdate.setTextSize(16f);
            BtnFWAction.setTextSize(14f);

            TVFwDownlaodTitle.setTextSize(20f);
            TVBattaryPercent.setTextSize(14f);
            TVFwDownlaodPercent.setTextSize(56f);
        } else {                    //2-English
            // In this branch the battery percent gets the regular face and everything else the
            // bold one; fontType ends up bold, so the dialogs are bold too.
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            TVBattaryPercent.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");

            //Title Bar
            TVTitle.setTypeface(fontType);

            //Firmware Information
            TVAppVersionColumn.setTypeface(fontType);
            TVFwVersionColumn.setTypeface(fontType);
            TVDSPVersionColumn.setTypeface(fontType);

            TVAppVersion.setTypeface(fontType);
            TVFwVersion.setTypeface(fontType);
            TVDSPVersion.setTypeface(fontType);
            TVFwUpdate.setTypeface(fontType);
            BtnFWAction.setTypeface(fontType);

            //Firmware File Download
            TVFwDownlaodTitle.setTypeface(fontType);
            TVFwDownlaodPercent.setTypeface(fontType);

            TVTitle.setTextSize(20f);
            TVAppVersionColumn.setTextSize(18f);
            TVFwVersionColumn.setTextSize(18f);
            TVDSPVersionColumn.setTextSize(18f);

            TVAppVersion.setTextSize(18f);
            TVFwVersion.setTextSize(18f);
            TVDSPVersion.setTextSize(18f);
            TVFwUpdate.setTextSize(18f);
            BtnFWAction.setTextSize(16f);

            TVFwDownlaodTitle.setTextSize(24f);
            TVBattaryPercent.setTextSize(14f);
            TVFwDownlaodPercent.setTextSize(56f);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.IBtnTitleBack:
                if (toastMessage != null) {   //取消未結束的toastMessage避免延遲的問題
                    toastMessage.cancel();
                    toastMessage = null;
                }
                finish();
                break;

            case R.id.BtnFWAction:
                // The tag is set to BTN_TAG_DOWNLOAD or BTN_TAG_INSTALL before any code path makes
                // the button visible, and it picks which confirmation dialog opens.
                if ((int) view.getTag() == BTN_TAG_DOWNLOAD) {
                    Logg.v1(TAG, "Download");
                    createAlertDialog(getString(R.string.msg40), BTN_TAG_DOWNLOAD);
                } else if ((int) view.getTag() == BTN_TAG_INSTALL) {
                    Logg.v1(TAG, "Install");
                    createAlertDialog(getString(R.string.msg20), BTN_TAG_INSTALL);
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN counts, so each tap is one step whatever move and up events follow.
        // Returning false leaves the event unconsumed.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            switch (view.getId()) {
                case R.id.TVAppVersionColumn:
                case R.id.TVAppVersion:
                    // Leaving engineering mode from 7: taps 1 and 2 give 6 and 5 silently, taps 3
                    // to 6 toast 4 down to 1, and the seventh tap reaches 0 and turns the mode
                    // off.
                    if (profileInfo.bEngineering) {
                        iEngineering--;
                        if (iEngineering <= 4 && iEngineering > 0) {
                            if (toastMessage != null) {   //取消未結束的toastMessage避免延遲的問題
                                toastMessage.cancel();
                                toastMessage = null;
                            }
                            toastMessage = Toast.makeText(this, String.valueOf(iEngineering), Toast.LENGTH_SHORT);
                            toastMessage.show();
                        } else if (iEngineering <= 0) {
                            // Clamp, then persist the flag in the "mHearInfo" preferences; apply
                            // writes in the background, while profileInfo is updated at once.
                            iEngineering = 0;
                            profileInfo.bEngineering = false;

                            SharedPreferences mHearInfo = this.getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mHearInfo.edit();

                            editor.putBoolean("Engineering", profileInfo.bEngineering);
                            editor.apply();

                            if (toastMessage != null) {   //取消未結束的toastMessage避免延遲的問題
                                toastMessage.cancel();
                                toastMessage = null;
                            }
                            toastMessage = Toast.makeText(this, R.string.Leave_engineering_mode, Toast.LENGTH_LONG);
                            toastMessage.show();
                        }
                    } else {
                        // Entering engineering mode from 0: taps 1 and 2 are silent, taps 3 to 6
                        // toast 3 to 6, and the seventh reaches 7 and turns the mode on. The
                        // counter then stays at 7, ready to count down for the way back.
                        iEngineering++;
                        if (iEngineering >= 3 && iEngineering < 7) {
                            if (toastMessage != null) {   //取消未結束的toastMessage避免延遲的問題
                                toastMessage.cancel();
                                toastMessage = null;
                            }
                            toastMessage = Toast.makeText(this, String.valueOf(iEngineering), Toast.LENGTH_SHORT);
                            toastMessage.show();
                        } else if (iEngineering >= 7) {
                            iEngineering = 7;
                            profileInfo.bEngineering = true;

                            SharedPreferences mHearInfo = this.getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mHearInfo.edit();

                            editor.putBoolean("Engineering", profileInfo.bEngineering);
                            editor.apply();

                            if (toastMessage != null) {   //取消未結束的toastMessage避免延遲的問題
                                toastMessage.cancel();
                                toastMessage = null;
                            }
                            toastMessage = Toast.makeText(this, R.string.Engineering_mode, Toast.LENGTH_LONG);
                            toastMessage.show();
                        }
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Looks in internal files for names like ALD1704_<major>_<minor>_<patch>.bin. With several
     * matches the last one listed wins, and File.list gives no guaranteed order. A match shows
     * Install when its version beats the device's; no match starts a Dropbox scan on a worker
     * thread.
     */
    private void checkFileFromFolder() {
        boolean tmpFile = false;
        String tmpBin = "ALD1704_4_4_1.bin";

        String[] list = getFilesDir().list();
        if (list != null && list.length != 0) {
            for (String s : list) {
                if (s.startsWith("ALD1704_") && s.endsWith(".bin")) {
                    tmpFile = true;
                    tmpBin = s;
                    mOTALocalPath = new String(s);
                }
            }
        }

        if (tmpFile) {
            BtnFWAction.setText(R.string._Install);
            BtnFWAction.setTag(BTN_TAG_INSTALL);

            int iSoftwareUpdate = 0;
            // Drops ".bin" and splits on underscores, e.g. "ALD1704_4_4_1.bin" gives [ALD1704, 4,
            // 4, 1], packed with "%02d%02d%02d" into "040401", which is 40401. A part above 99
            // takes three digits and shifts the packing.
            String[] arrStr = tmpBin.substring(0, tmpBin.length() - 4).split("_");
            if (arrStr.length >= 4) {
                iSoftwareUpdate = Integer.valueOf(String.format("%02d%02d%02d",
                        Integer.valueOf(arrStr[1]), Integer.valueOf(arrStr[2]), Integer.valueOf(arrStr[3])));

                TVFwUpdate.setText(String.format("%s %s.%s.%s", getResources().getString(R.string.FirmwareUpdate),
                        arrStr[1], arrStr[2], arrStr[3]));
            }

            // With fewer than four name parts iSoftwareUpdate stays 0, so the button stays hidden
            // for any non-negative device version.
            if (profileInfo.iSoftwareDevice < iSoftwareUpdate) {
                ImgvRedDot.setVisibility(View.VISIBLE);
                BtnFWAction.setVisibility(View.VISIBLE);
            } else {
                ImgvRedDot.setVisibility(View.INVISIBLE);
                BtnFWAction.setVisibility(View.INVISIBLE);
            }
        } else {
            //No local firmware file: look for a newer one on Dropbox
            DbxRequestConfig config = DbxRequestConfig.newBuilder("ALD1704").build();
            // The client uses an access token from string resources. The listing runs on its own
            // thread because Dropbox calls do blocking network I/O, which Android refuses on the
            // main thread.
            mDbxClientV2 = new DbxClientV2(config, getString(R.string.DropboxAccessToken));
            Logg.d1(TAG, "DbxClientV2: " + mDbxClientV2.toString());

            Thread mythread = new Thread(runnableGetFileList);
            mythread.start();
        }
    }

    /**
     * Uses the first entry of the APK's "firmware" assets folder as the firmware file. An empty
     * folder leaves the button and red dot as they were; otherwise the version is read from the
     * name after its "V".
     */
    private void checkFileFromFolderV2() {
        boolean tmpFile = false;
        try {
            String tmpBin = "ALD006_BT_OTA_V5.0.0_ota.bin";
            String[] fileName = getAssets().list("firmware");

            if (fileName.length > 0){
                tmpFile = true;
                tmpBin = fileName[0];
                mOTALocalPath = new String(tmpBin);
            }

            if (tmpFile) {
                BtnFWAction.setText(R.string._Install);
                BtnFWAction.setTag(BTN_TAG_INSTALL);

                // Trace with "ALD006_BT_OTA_V5.0.0_ota.bin": dropping ".bin" and splitting on "V"
                // gives [ALD006_BT_OTA_, 5.0.0_ota]; dropping the last four characters gives
                // "5.0.0", split on dots into [5, 0, 0] and packed as "050000", which is 50000.
                // The first uppercase V must directly precede the version, with exactly four
                // characters between the version and ".bin".
                String[] arrStr = tmpBin.substring(0, tmpBin.length() - 4).split("V");
                String[] arrStr2 = arrStr[1].substring(0, arrStr[1].length() - 4).split("\\.");
                if (arrStr2.length >= 3) {
                    int iSoftwareUpdate = Integer.valueOf(String.format("%02d%02d%02d",
                            Integer.valueOf(arrStr2[0]),Integer.valueOf(arrStr2[1]), Integer.valueOf(arrStr2[2])));

                    // Update offered only when the packed asset version is strictly greater than
                    // the device's packed version; an equal version hides the button.
                    if (profileInfo.iSoftwareDevice < iSoftwareUpdate) {
                        ImgvRedDot.setVisibility(View.VISIBLE);
                        BtnFWAction.setVisibility(View.VISIBLE);
                    } else {
                        ImgvRedDot.setVisibility(View.INVISIBLE);
                        BtnFWAction.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from the "download" broadcast after a newer remote file was found. A non-empty
     * mOTALocalPath shows the Download button and red dot; a null or empty one hides both.
     */
    private void checkUpdateFileFromDropbox() {
        boolean tmpCheckDropbox = true;

        if (tmpCheckDropbox) {
            boolean tmpFileFormDropbox = false;
            String tmpBinFormDropbox;

            if(mOTALocalPath != null) {
                tmpFileFormDropbox = true;
            }

            if (tmpFileFormDropbox) {
                tmpBinFormDropbox = mOTALocalPath;

                if (!tmpBinFormDropbox.isEmpty()) {
                    BtnFWAction.setText(R.string._Download);
                    BtnFWAction.setTag(BTN_TAG_DOWNLOAD);
                    ImgvRedDot.setVisibility(View.VISIBLE);
                    BtnFWAction.setVisibility(View.VISIBLE);
                } else {
                    ImgvRedDot.setVisibility(View.INVISIBLE);
                    BtnFWAction.setVisibility(View.INVISIBLE);
                }
            } else {
                ImgvRedDot.setVisibility(View.INVISIBLE);
                BtnFWAction.setVisibility(View.INVISIBLE);
            }
        } else {
            linkDropbox();
        }
    }

    private void linkDropbox() {
    }

    /**
     * Runs on a worker thread started from the download dialog. The cast expects mOTALocalPath to
     * name a file, not a folder. _downloadFile handles its own errors, so message 2 is sent
     * whenever getMetadata succeeds.
     */
    private Runnable runnableDownloadFile = new Runnable() {
        @Override
        public void run() {
            try {
                FileMetadata metadata = (FileMetadata) mDbxClientV2.files().getMetadata(mOTALocalPath);
                _downloadFile(metadata);

                Message msg = new Message();
                msg.what = 2;
                productInfoActivityHandle.sendMessage(msg);
            } catch (DbxException ex) {
                Logg.w1(TAG, "DbxException: " + ex.getMessage() + '\n' + ex.getStackTrace());
            }
        }
    };

    /**
     * Lists the Dropbox root folder page by page, skipping folders and other non-file entries, and
     * lets _IsVersionNew keep the highest version in mVerOTA, so filePathOTA ends as that file's
     * path.
     */
    private Runnable runnableGetFileList = new Runnable() {
        @Override
        public void run() {
            try {
                ListFolderResult result = mDbxClientV2.files().listFolder("");
                String filePathOTA = null;

                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        if (metadata instanceof FolderMetadata) {
                            continue;
                        } else if (metadata instanceof FileMetadata) {
                        } else {
                            continue;
                        }

                        Logg.d2(TAG, "OTA File name: " + metadata.getPathLower());
                        if (_IsVersionNew(metadata.getPathLower())) {
                            filePathOTA = metadata.getPathLower();
                        }
                    }

                    // getHasMore and the cursor page through folders too large for one response;
                    // the loop ends on the last page.
                    if (!result.getHasMore()) {
                        Logg.d2(TAG, "No more file");
                        break;
                    }
                    result = mDbxClientV2.files().listFolderContinue(result.getCursor());
                }

                // Stops when no file parsed above 0.0.0 or the device major is 0. Otherwise it
                // compares major, minor, then patch: current 4.4.1 against remote 4.5.0 has an
                // equal major and a higher minor, so it falls through to download; remote 4.4.1
                // returns at the patch check.
                if ((filePathOTA != null) && (mVerCurrent[0] != 0)) {
                    if (mVerOTA[0] == mVerCurrent[0]) {
                        if (mVerOTA[1] == mVerCurrent[1]) {
                            if (mVerOTA[2] <= mVerCurrent[2]) {
                                return;
                            }
                        } else if (mVerOTA[1] < mVerCurrent[1]) {
                            return;
                        }
                    } else if (mVerOTA[0] < mVerCurrent[0]) {
                        return;
                    }
                    // Stored for the download runnable; the broadcast then hands the UI step to
                    // mReceiver on the main thread.
                    mOTALocalPath = new String(filePathOTA);

                    Intent intent = new Intent();
                    intent.setAction("download");
                    LocalBroadcastManager.getInstance(ProductInfoActivity.this).sendBroadcast(intent);
                }
            } catch (DbxException ex) {
                Logg.w1(TAG, "DbxException: " + ex.getMessage() + '\n' + ex.getStackTrace());
            }
        }
    };

    /**
     * Parses the numbers between the first underscore and the last dot, e.g. "/ald1704_4_5_0.bin"
     * gives "4_5_0" and {4, 5, 0}, and stores them in mVerOTA when strictly greater. Equal
     * versions return false, so the first of duplicates wins. A name that does not parse this way
     * throws a runtime exception, which the caller's DbxException catch does not take.
     */
    private boolean _IsVersionNew(String verOTA) {
        int[] ver = new int[3];
        int cnt = 0;

        String[] vers = verOTA.substring(verOTA.indexOf('_') + 1, verOTA.lastIndexOf('.')).split("_");

        for (String v : vers) {
            ver[cnt++] = Integer.parseInt(v,10);
        }
        Logg.d1(TAG, "OTA version: " + ver[0] + " " + ver[1] + " " + ver[2]);

        if (ver[0] == mVerOTA[0]) {
            if (ver[1] == mVerOTA[1]) {
                if (ver[2] <= mVerOTA[2]) {
                    return false;
                }
            } else if (ver[1] < mVerOTA[1]) {
                return false;
            }
        } else if (ver[0] < mVerOTA[0]) {
            return false;
        }
        mVerOTA[0] = ver[0];
        mVerOTA[1] = ver[1];
        mVerOTA[2] = ver[2];

        return true;
    }

    /**
     * Saves the file under its Dropbox name in app-private internal storage, the directory
     * checkFileFromFolder scans. The first download call is used only to read the file size for
     * the progress stream; the second, pinned to the metadata's revision, streams the bytes into
     * the file.
     */
    private void _downloadFile(FileMetadata params) {
        try {
            try (OutputStream outputStream = openFileOutput(params.getName(), Context.MODE_PRIVATE)) {
                DbxDownloader<FileMetadata> dl = mDbxClientV2.files().download(params.getPathLower());
                long size = dl.getResult().getSize();

                mDbxClientV2.files().download(params.getPathLower(), params.getRev())
                        .download(new ProgressOutputStream(size, outputStream, new ProgressOutputStream.Listener() {
                            @Override
                            public void progress(long completed, long totalSize) {
                                // Float division keeps the fraction before scaling: 512 of 2048
                                // bytes gives 0.25 times 100, which is 25.
                                iDownloadProgress = (int) ((float) completed / totalSize * 100);
                                Message msg = new Message();
                                msg.what = UPDATE_PROGRESS;
                                productInfoActivityHandle.sendMessage(msg);
                            }
                        }));
            }

            Logg.w2(TAG, "Finish download!!!");
        } catch (DbxException | IOException ex) {
            Logg.w1(TAG, "DbxException: " + ex.getMessage() + '\n' + ex.getStackTrace());
        }
    }

    /**
     * Prefixes the package versionName with "V", e.g. "2.1" becomes "V2.1", and keeps "V1.0.0" if
     * the package lookup fails.
     */
    private String getVersionName(Context context) {
        String VersionName = "V1.0.0";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            VersionName = String.format("V%s", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return VersionName;
    }

    /**
     * Builds a two-button confirmation where No only closes it. Yes acts on tag: download shows
     * the progress overlay reset to 0% and starts the download thread, while install checks the
     * battery first.
     */
    private void createAlertDialog(final String message, final int tag) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_two_btn, null);
        TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The message area is a fifth of the screen height, e.g. 1920 px gives 384 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dm.heightPixels / 5);
        DialogTVMessage.setLayoutParams(params);

        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(message);

        Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
        DialogBtnNo.setTypeface(fontType);
        // Languages 0 and 1 get 18sp buttons, any other value 21sp.
        if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }
        //No
        DialogBtnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);
        DialogBtnYes.setTypeface(fontType);
        if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }
        //Yes
        DialogBtnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
                hideBottomUIMenu();

                switch (tag) {
                    case BTN_TAG_DOWNLOAD:
                        include_fw_file_download.setVisibility(View.VISIBLE);

                        iDownloadProgress = 0;
                        TVFwDownlaodPercent.setText("0%");
                        circularProgressbar.setProgress(iDownloadProgress);

                        Thread mythread = new Thread(runnableDownloadFile);
                        mythread.start();
                        break;

                    case BTN_TAG_INSTALL:
                        // Battery below 20 blocks install: 19 shows the warning, 20 proceeds.
                        // iBattery is refreshed by onCallbackMiscService.
                        if (profileInfo.iBattery < 20) {
                            lowBatteryWarning();
                        } else {
                            // The file path travels as the intent action. CLEAR_TOP with
                            // SINGLE_TOP reuses an existing FwUpdateActivity in the task and
                            // clears the activities above it, instead of stacking a second one.
                            finish();

                            Intent intent = new Intent();
                            intent.setAction(mOTALocalPath);
                            intent.setClass(ProductInfoActivity.this, FwUpdateActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * One-button version of the confirmation layout that shows the low-battery message; OK only
     * closes it.
     */
    private void lowBatteryWarning() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_one_btn, null);
        TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dm.heightPixels / 5);
        DialogTVMessage.setLayoutParams(params);

        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(R.string.msg35);

        Button DialogBtnOk = view.findViewById(R.id.DialogBtnOk);
        DialogBtnOk.setTypeface(fontType);
        if ((profileInfo.iLanguage == 0) || (profileInfo.iLanguage == 1)) {
            DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }
        //OK
        DialogBtnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    @Override
    protected void onCallbackGeneralService(Message msg) {
    }

    @Override
    protected void onCallbackMiscService(Message msg) {
        // Only the battery response is handled; the first payload byte is stored as the level,
        // signed, which holds a 0 to 100 percentage. The battery views set in init are not redrawn
        // here.
        switch (msg.arg1) {
            case BLEService.RSP_MISC_ID_BATTERY:     //battery capacity response
                byte[] batteryCapacity = msg.getData().getByteArray("RSP_DATA");
                profileInfo.iBattery = batteryCapacity[0];
                break;
        }
    }

    @Override
    protected void onCallbackOTAService(Message msg) {
    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {
    }

    @Override
    protected void onConnectionService() {
        getBatteryCapacity();
    }
}
