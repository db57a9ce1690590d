/*
 * Shows progress while a Bluetooth connection is set up, then routes the user on. When the manager
 * service is available, it requests the device address; a non-empty address starts the GATT
 * connection and reveals a circular progress bar that runs to 100 over iAnimationDuration
 * milliseconds. Whichever comes first (the connected event, a missing address, or the bar reaching
 * 100) calls displayConnectionCompleted, which shows a disconnected message and navigates away, or
 * shows the device name and asks for product info. The product info reply stores the product ID
 * and then navigates, with bIsJump allowing only one navigation. The destination is
 * HearingTestNoteActivity when ACTIVITY_TAG equals BLUETOOTH_CONNECT_FIRST_PAGE and MainActivity
 * otherwise.
 */
package com.velveza.ald1704;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetia.Logg;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;
import com.velveza.ald1704.services.CmdSet;

public class BluetoothConnectingActivity extends ServiceActivity {

    private static final String TAG = "BluetoothConnectingActivity";

    private TextView TVTitle, TVDeviceName;
    private TextView TVBTConnected;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;

    private CircularProgressBar circularProgressbar;
    private ImageView ImgvConnected;

    private Typeface fontType;
    /**
     * Set as soon as either navigation starts; displayConnectionCompleted and the product info
     * reply both check it, because more than one of them can run for the same connection attempt.
     */
    private boolean bIsJump = false;

    /**
     * Length of the progress animation in milliseconds: 20000 gives the connection 20 seconds
     * before the bar reaches 100 and the result is shown.
     */
    int iAnimationDuration = 20000;

    int iActivityTag;

    /**
     * Set only by the BLE_STATE_CONNECTED event; displayConnectionCompleted treats either this
     * flag or the manager reporting connected as success.
     */
    boolean bConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_connecting);

        Bundle bData = this.getIntent().getExtras();
        // Launching without extras would throw here; BluetoothConnectFirstActivity and
        // BluetoothSettingActivity both put ACTIVITY_TAG, and a missing key would read as 0.
        iActivityTag = bData.getInt("ACTIVITY_TAG");

        findViewID();
        init();
        setFont();
        progressBarAnimation();

    }

    private void findViewID(){
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel  = findViewById(R.id.IBtnTitleCancel);

        circularProgressbar = findViewById(R.id.circularProgressbar);
        // Stays hidden until a non-empty device address arrives in onCallbackMiscService, although
        // its animation already starts in onCreate.
        circularProgressbar.setVisibility((View.INVISIBLE));

        TVDeviceName = findViewById(R.id.TVDeviceName);
        TVBTConnected = findViewById(R.id.TVBTConnected);
        ImgvConnected = findViewById(R.id.ImgvConnected);
    }

    private void init(){
        TVTitle.setText(getString(R.string.BluetoothSetting));
        IBtnTitleBack.setVisibility(View.INVISIBLE); //hide titlebar back button
        IBtnTitleCancel.setVisibility( View.INVISIBLE); //hide titlebar cancel button

        TVDeviceName.setVisibility(View.INVISIBLE);
        TVBTConnected.setVisibility(View.INVISIBLE);
        ImgvConnected.setVisibility(View.INVISIBLE);
        bIsJump = false;
    }

    private void setFont(){
        fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
        TVDeviceName.setTypeface(fontType);

        // profileInfo is never assigned in this class, so it must already be set when onCreate
        // reaches setFont.
        if (profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVBTConnected.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVDeviceName.setTextSize(20);
            TVBTConnected.setTextSize(20);

        }else if (profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVBTConnected.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVDeviceName.setTextSize(20);
            TVBTConnected.setTextSize(20);
        }else{
            // fontType still holds the caviar font loaded at the top of the method, so here the
            // title and status text share the device-name font.
            TVTitle.setTypeface(fontType);
            TVBTConnected.setTypeface(fontType);

            TVTitle.setTextSize(20);
            TVDeviceName.setTextSize(20);
            TVBTConnected.setTextSize(24);
        }
    }

    private void progressBarAnimation(){
        // The animation starts before the listener is registered; once progress reports 100 or
        // more, the listener calls displayConnectionCompleted, which is the give-up point when no
        // connected event has arrived.
        circularProgressbar.setProgressWithAnimation(100, iAnimationDuration);
        circularProgressbar.setOnProgressChangedListener(new CircularProgressBar.ProgressChangeListener() {
            @Override
            public void onProgressChanged(float progress) {
                if(progress >= 100.0f){
                    displayConnectionCompleted();
                }
            }
        });
    }

    private void displayConnectionCompleted(){

        // Failure needs both the local flag to be false and the manager not to report
        // BLE_STATE_CONNECTED, so a link that is already up when this screen opens still counts as
        // success.
        if (!bConnection && mBLEManageService.getBLEConnectionState() != BLEService.BLE_STATE_CONNECTED){
            TVDeviceName.setVisibility(View.INVISIBLE);
            TVBTConnected.setText(getString(R.string.Disonnect));
            TVBTConnected.setVisibility(View.VISIBLE);
            ImgvConnected.setVisibility(View.INVISIBLE);

            if (iActivityTag == Common.BLUETOOTH_CONNECT_FIRST_PAGE){
                if (!bIsJump){
                    // This is the inherited three-argument startActivity; every navigation on this
                    // screen passes 2000 to it.
                    startActivity(this, HearingTestNoteActivity.class, 2000);
                    bIsJump = true;
                }
            }else {
                if (!bIsJump){
                    bIsBackMainActivity = true;
                    startActivity(this, MainActivity.class, 2000);
                    bIsJump = true;
                }
            }
        }else{
            // The success branch does not navigate itself; the jump happens when the product info
            // reply reaches onCallbackGeneralService.
            TVDeviceName.setText(mBLEManageService.getBLEDeviceName());
            TVBTConnected.setText(getString(R.string.Connected));
            TVDeviceName.setVisibility(View.VISIBLE);
            TVBTConnected.setVisibility(View.VISIBLE);
            ImgvConnected.setVisibility(View.VISIBLE);

            //request the product info from the device
            getProductInfo();
        }
    }

    @Override
    protected void onCallbackGeneralService(Message msg) {
        // arg2 holds the command index and arg1 the package type, both narrowed to bytes; RSP_DATA
        // carries the payload.
        byte bCmdIdx = (byte) msg.arg2;
        byte bPkgType = (byte) msg.arg1;
        byte bData[] = msg.getData().getByteArray("RSP_DATA");
        Logg.d2(TAG, "---onCallbackGeneralService---: 0x" + Integer.toHexString(bPkgType) + "; 0x" + Integer.toHexString(bCmdIdx));

        switch (bCmdIdx){
            // product ID response
            case CmdSet.CMD_GENERAL_PRODUCT_INFO_IDX:
                // The two payload bytes are printed as hex, high byte first, and that text is
                // parsed as a decimal number: bData[0]=0x34 and bData[1]=0x12 give "1234", then
                // 1234.
                int iProductID = Integer.valueOf(String.format("%02x%02x", bData[1],bData[0]));
                //if device ID is different, reset the current mode
                if(profileInfo.iProductId != iProductID){
                    profileInfo.iCurrentMode = 0;
                }
                profileInfo.iProductId = iProductID;
                // The ID is persisted in the private "mHearInfo" preferences under ProductID;
                // apply writes asynchronously.
                SharedPreferences pref = getSharedPreferences("mHearInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();   // editor obj for putting values
                editor.putInt("ProductID", profileInfo.iProductId);
                editor.apply();

                if (iActivityTag == Common.BLUETOOTH_CONNECT_FIRST_PAGE){
                    if (!bIsJump){
                        startActivity(this, HearingTestNoteActivity.class, 2000);
                        bIsJump = true;
                    }
                }else {
                    if (!bIsJump){
                        bIsBackMainActivity = true;
                        startActivity(this, MainActivity.class, 2000);
                        bIsJump = true;
                    }
                }
                break;
        }
    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

    }

    @Override
    protected void onCallbackOTAService(Message msg) {

    }

    @Override
    protected void onCallbackMiscService(Message msg) {
        int iEvtType = msg.arg1;

        switch (iEvtType){
            // BLE status callback
            case BLEService.RSP_MISC_ID_CONNECTTION:
                // Only BLE_STATE_CONNECTED is handled; any other state leaves the progress bar
                // running toward its timeout.
                switch (msg.arg2) {
                    // services discovered
                    case BLEService.BLE_STATE_CONNECTED:
                        // Setting the flag first makes displayConnectionCompleted take the success
                        // branch, and forcing progress to 100 ends the bar.
                        bConnection = true;
                        Logg.d1(TAG, "Connection is established!!!");
                        circularProgressbar.setProgress(100);
                        displayConnectionCompleted();
                        break;
                }
                break;
            // BT device address callback
            case BLEService.RSP_MISC_ID_BT_DEVICE:
                byte []byteBTDeviceAddress = msg.getData().getByteArray("RSP_DATA");
                String strBTDeviceAddress = "";
                if (byteBTDeviceAddress != null) {
                    strBTDeviceAddress = new String(byteBTDeviceAddress); //get BT mac address
                    if (!strBTDeviceAddress.isEmpty()) {
                        Logg.d1(TAG, "Get BT device address: " + strBTDeviceAddress);
                        //establish GATT connection
                        mBLEManageService.setBLEConnection(strBTDeviceAddress);
                        circularProgressbar.setVisibility((View.VISIBLE));
                        // This break leaves the whole switch and skips the fallback below, so the
                        // bar keeps running while the connection is attempted.
                        break;
                    }
                }
                // no address available: finish the progress and show the result
                circularProgressbar.setProgress(100);
                displayConnectionCompleted();
                break;
        }
    }

    @Override
    protected void onConnectionService() {
        Logg.d1(TAG, "Try to establish connection!!");
        // Requests the device address; the reply arrives as RSP_MISC_ID_BT_DEVICE in
        // onCallbackMiscService.
        mBLEManageService.setRetrieveBTDevice();
    }
}
