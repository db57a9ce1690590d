/*
 * Drives the first Bluetooth connection prompt. Once the BLE manager service is available, it asks
 * for the Bluetooth device, and an address arriving through onCallbackMiscService starts a GATT
 * connection. Pressing the connect button goes straight to BluetoothConnectingActivity when the
 * manager already has a target device name. Otherwise it drops the link and opens the system
 * Settings screen, and coming back from Settings also leads to BluetoothConnectingActivity. Both
 * routes finish this screen first and forward ACTIVITY_TAG, substituting
 * BLUETOOTH_CONNECT_FIRST_PAGE when no tag was passed in, while back restarts MainActivity as the
 * root of a fresh task.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.application.mApplication;
import com.quatetia.Logg;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;

public class BluetoothConnectFirstActivity extends ServiceActivity
        implements View.OnClickListener {
    private static final String  TAG = "BluetoothConnectFirstActivity";

    private TextView TVTitle, TVBTConDeviceNote;
    private TextView TVBTConYourDevice;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;
    private Button BtnConYourDevice;

    private Typeface fontType;

    /**
     * 0xFF marks that no ACTIVITY_TAG came with the launch intent; onClick and onActivityResult
     * replace it with BLUETOOTH_CONNECT_FIRST_PAGE before forwarding.
     */
    private int iActivityTag = 0xFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_connect_first);
        findViewID();
        init();
        // setFont must run after init because it reads profileInfo, which init loads from the
        // application object.
        setFont();
        setOnLstener();

        // Bundle.getInt returns 0 when the key is absent, so extras without ACTIVITY_TAG leave 0
        // here rather than the 0xFF marker; only a launch with no extras at all keeps 0xFF.
        Bundle bData = this.getIntent().getExtras();
        if (bData != null){
            iActivityTag = bData.getInt("ACTIVITY_TAG");
        }
    }

    private void findViewID(){
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel  = findViewById(R.id.IBtnTitleCancel);
        TVBTConDeviceNote = findViewById(R.id.TVBTConDeviceNote);
        TVBTConYourDevice = findViewById(R.id.TVBTConYourDevice);

        BtnConYourDevice = findViewById(R.id.BtnConYourDevice);
    }

    private void init(){
        application = (mApplication)getApplication();
        profileInfo = application.getProfileInfo();

        TVTitle.setText(getString(R.string.BluetoothSetting));

        IBtnTitleBack.setVisibility(View.INVISIBLE); //hide titlebar back button
        IBtnTitleCancel.setVisibility(View.INVISIBLE); //hide titlebar cancel button
    }

    private void setFont(){
        // fontScale is the system text-size multiplier; the note shrinks to 12 only above 1.1, so
        // at 1.0 or 1.1 it stays 16 and at 1.15 it drops to 12.
        final Configuration configuration = getResources().getConfiguration();
        final float fScale = configuration.fontScale;

        // Languages 0 and 1 differ only in the Noto font file; every other language value uses the
        // caviar font and a title size of 20 instead of 18.
        if (profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVBTConDeviceNote.setTypeface(fontType);
            TVBTConYourDevice.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVBTConYourDevice.setTextSize(20);
            if(fScale > 1.1)
                TVBTConDeviceNote.setTextSize(12);
            else
                TVBTConDeviceNote.setTextSize(16);

        }else if (profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVBTConDeviceNote.setTypeface(fontType);
            TVBTConYourDevice.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVBTConYourDevice.setTextSize(20);
            if(fScale > 1.1)
                TVBTConDeviceNote.setTextSize(12);
            else
                TVBTConDeviceNote.setTextSize(16);
        }else{
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVBTConYourDevice.setTypeface(fontType);
            TVBTConDeviceNote.setTypeface(fontType);

            TVTitle.setTextSize(20);
            TVBTConYourDevice.setTextSize(20);
            if(fScale > 1.1)
                TVBTConDeviceNote.setTextSize(12);
            else
                TVBTConDeviceNote.setTextSize(16);
        }
    }

    private void setOnLstener(){
        BtnConYourDevice.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
        // MainActivity starts as its only entry.
        super.onBackPressed();
        finish();
        Intent intentModeEqualizer = new Intent();
        intentModeEqualizer.setClass(BluetoothConnectFirstActivity.this, MainActivity.class);
        intentModeEqualizer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        bIsBackMainActivity = true;
        startActivity(intentModeEqualizer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.BtnConYourDevice:
                // A non-empty target name means the manager already has a device to use, so the
                // connecting screen opens directly; an empty name drops any current link and opens
                // the system Settings screen instead.
                if (!mBLEManageService.getBLETargetDeviceName().equals("")){
                    // Finishing before the launch keeps this prompt off the back stack, so back
                    // from the connecting screen does not return here.
                    finish();
                    //go to BluetoothConnectingActivity activity
                    Intent mIntent = new Intent();
                    Bundle bData = new Bundle();
                    if (iActivityTag == 0xFF){
                        bData.putInt("ACTIVITY_TAG", Common.BLUETOOTH_CONNECT_FIRST_PAGE);
                    }else{
                        bData.putInt("ACTIVITY_TAG", iActivityTag);
                    }
                    mIntent.putExtras(bData);
                    // With CLEAR_TOP and SINGLE_TOP, an existing BluetoothConnectingActivity on
                    // the stack is reused: activities above it are closed and it receives the
                    // intent through onNewIntent instead of being recreated.
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mIntent.setClass(BluetoothConnectFirstActivity.this,
                            BluetoothConnectingActivity.class);
                    startActivity(mIntent);
                }
                else {
                    mBLEManageService.setBLEDisconnection();
                    //go to Android settings
                    final Intent intentSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    // The result code is ignored in onActivityResult, so returning from Settings
                    // in any way, including with back, continues to the connecting screen.
                    startActivityForResult(intentSettings, Common.SETTING_REQUEST);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode is checked here; the ACTIVITY_TAG forwarding repeats the one in
        // onClick, so a change to the tag rules has to be made in both places.
        if(requestCode == Common.SETTING_REQUEST){
            finish();
            //go to BluetoothConnectingActivity activity
            Intent mIntent = new Intent();
            Bundle bData = new Bundle();
            if (iActivityTag == 0xFF){
                bData.putInt("ACTIVITY_TAG", Common.BLUETOOTH_CONNECT_FIRST_PAGE);
            }else{
                bData.putInt("ACTIVITY_TAG", iActivityTag);
            }
            mIntent.putExtras(bData);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mIntent.setClass(BluetoothConnectFirstActivity.this,
                    BluetoothConnectingActivity.class);
            startActivity(mIntent);
        }
    }

    @Override
    protected void onCallbackGeneralService(Message msg) {

    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

    }

    @Override
    protected void onCallbackOTAService(Message msg) {

    }

    @Override
    protected void onCallbackMiscService(Message msg) {
        // arg1 carries the event type; connection-state events need no handling on this screen and
        // only the device address event acts.
        int iEvtType = msg.arg1;

        switch (iEvtType) {
            // BLE status callback: nothing to do here
            case BLEService.RSP_MISC_ID_CONNECTTION:
                break;

            // BT device address callback
            case BLEService.RSP_MISC_ID_BT_DEVICE:
                byte []byteBTDeviceAddress = msg.getData().getByteArray("RSP_DATA");
                String strBTDeviceAddress = "";
                if (byteBTDeviceAddress != null) {
                    // The bytes are decoded with the platform default charset; a null array or an
                    // empty string means no address, and then this screen does nothing.
                    strBTDeviceAddress = new String(byteBTDeviceAddress); //get BT mac address
                    if (!strBTDeviceAddress.isEmpty()) {
                        Logg.d1(TAG, "Get BT device address: " + strBTDeviceAddress);
                        //establish GATT connection
                        mBLEManageService.setBLEConnection(strBTDeviceAddress);
                    }
                }
                break;
        }
    }

    @Override
    protected void onConnectionService() {
        // Requests the Bluetooth device from the manager; the reply comes back as
        // RSP_MISC_ID_BT_DEVICE in onCallbackMiscService, which then starts the GATT connection.
        mBLEManageService.setRetrieveBTDevice();
    }
}
