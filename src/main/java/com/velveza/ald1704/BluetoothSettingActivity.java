/*
 * Shows the current Bluetooth connection and lets the user change it. When the manager service is
 * available, the screen shows either the connected device or a disconnected layout, and later
 * RSP_MISC_ID_CONNECTTION events switch between the two. The connect button stops any connecting,
 * drops the link and opens the system Settings screen. Returning from Settings finishes this
 * screen and opens BluetoothConnectingActivity with the tag BLUETOOTH_CONNECT_SETTING_PAGE.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;

public class BluetoothSettingActivity extends ServiceActivity implements View.OnClickListener{

    private TextView TVTitle, TVYourDevice;
    private TextView TVDeviceName, TVConnected;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;

    private ImageView ImgvHeadphone, ImgvConnected;
    private Button BtnConnectDevice;

    private Typeface fontType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_setting);

        findViewId();
        init();
        setOnListener();
        // setFont runs last because it depends on init having loaded profileInfo from the
        // application object.
        setFont();

    }

    private void findViewId(){
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
        ImgvHeadphone = findViewById(R.id.ImgvHeadphone);
        ImgvConnected = findViewById(R.id.ImgvConnected);

        TVYourDevice = findViewById(R.id.TVYourDevice);
        TVDeviceName = findViewById(R.id.TVDeviceName);
        TVConnected = findViewById(R.id.TVConnected);

        BtnConnectDevice = findViewById(R.id.BtnConnectDevice);
    }

    private void init(){
        application = (mApplication)getApplication();
        profileInfo = application.getProfileInfo();

        TVTitle.setTextColor(Color.argb(255,0x19,0x29,0x4d));
        TVTitle.setText(getString(R.string.BluetoothSetting));

        IBtnTitleCancel.setVisibility( View.INVISIBLE); //hide titlebar cancel button
        // Unlike the other connection screens, the back button stays visible here with the
        // icon_back_b image, and onClick finishes the screen when it is tapped.
        IBtnTitleBack.setImageResource(R.drawable.icon_back_b); //back button
    }

    private void setOnListener(){
        IBtnTitleBack.setOnClickListener(this);
        BtnConnectDevice.setOnClickListener(this);
    }

    private void setFont(){
        final Configuration configuration = getResources().getConfiguration();
        final float fScale = configuration.fontScale;

        // The device name always uses the caviar font; for languages other than 0 and 1, fontType
        // keeps this font, so every label on the screen shares it.
        fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
        TVDeviceName.setTypeface(fontType);

        if (profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVYourDevice.setTypeface(fontType);
            TVConnected.setTypeface(fontType);
            BtnConnectDevice.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVYourDevice.setTextSize(18);
            TVDeviceName.setTextSize(18);
            TVConnected.setTextSize(16);
            // A system fontScale above 1.1 shrinks the button text to 16 in every language: 1.15
            // gives 16, while 1.0 gives 18, or 20 in the caviar branch.
            if(fScale > 1.1)
                BtnConnectDevice.setTextSize(16);
            else
                BtnConnectDevice.setTextSize(18);

        }else if (profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVYourDevice.setTypeface(fontType);
            TVConnected.setTypeface(fontType);
            BtnConnectDevice.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVYourDevice.setTextSize(18);
            TVDeviceName.setTextSize(18);
            TVConnected.setTextSize(16);
            if(fScale > 1.1)
                BtnConnectDevice.setTextSize(16);
            else
                BtnConnectDevice.setTextSize(18);
        }else{
            TVTitle.setTypeface(fontType);
            TVYourDevice.setTypeface(fontType);
            TVConnected.setTypeface(fontType);
            BtnConnectDevice.setTypeface(fontType);

            TVTitle.setTextSize(20);
            TVYourDevice.setTextSize(18);
            TVDeviceName.setTextSize(18);
            TVConnected.setTextSize(18);

            if(fScale > 1.1)
                BtnConnectDevice.setTextSize(16);
            else
                BtnConnectDevice.setTextSize(20);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.IBtnTitleBack:
                finish();
                break;

            case R.id.BtnConnectDevice:
                //stop connecting and disconnect the device
                mBLEManageService.setBLEDisableConnecting();
                mBLEManageService.setBLEDisconnection();
                //go to Android settings
                final Intent intentSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivityForResult(intentSettings, Common.SETTING_REQUEST);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from Settings, including back, leads to the connecting screen. Finishing
        // first keeps this screen off the back stack, and CLEAR_TOP with SINGLE_TOP reuses a
        // BluetoothConnectingActivity already on the stack.
        if(requestCode == Common.SETTING_REQUEST){
            finish();
            //connect the device
            //go to BluetoothConnectingActivity activity
            Intent mIntent = new Intent();
            Bundle bData = new Bundle();
            // A fixed tag, unlike BluetoothConnectFirstActivity, which forwards its own;
            // BluetoothConnectingActivity uses it to choose where to go after connecting.
            bData.putInt("ACTIVITY_TAG", Common.BLUETOOTH_CONNECT_SETTING_PAGE);
            mIntent.putExtras(bData);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mIntent.setClass(BluetoothSettingActivity.this,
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
        msg.getData().getByteArray("RSP_DATA");
        int iEvtType = msg.arg1;

        switch (iEvtType){
            // BLE status callback
            case BLEService.RSP_MISC_ID_CONNECTTION:
                // arg2 carries the new state; only disconnected and connected change the views,
                // and other states leave them as they are.
                switch (msg.arg2) {
                    // disconnected
                    case BLEService.BLE_STATE_DISCONNECTED:
                        TVDeviceName.setVisibility(View.INVISIBLE);
                        TVConnected.setVisibility(View.INVISIBLE);
                        ImgvConnected.setVisibility(View.INVISIBLE);
                        BtnConnectDevice.setText(R.string.ConnectYouDevice);

                        break;

                    // services discovered
                    case BLEService.BLE_STATE_CONNECTED:
                        TVDeviceName.setVisibility(View.VISIBLE);
                        TVConnected.setVisibility(View.VISIBLE);
                        ImgvConnected.setVisibility(View.VISIBLE);
                        // While a device is connected, the button text switches to offering
                        // another device.
                        BtnConnectDevice.setText(R.string.ConnectOtherDevcie);

                        TVDeviceName.setText(mBLEManageService.getBLEDeviceName());
                        break;
                }
                break;
        }
    }

    @Override
    protected void onConnectionService() {
        // Only BLE_STATE_DISCONNECTED shows the disconnected layout; every other state, not just
        // BLE_STATE_CONNECTED, shows the device name and the connected marks.
        if(mBLEManageService.getBLEConnectionState() == BLEService.BLE_STATE_DISCONNECTED){
            TVDeviceName.setVisibility(View.INVISIBLE);
            TVConnected.setVisibility(View.INVISIBLE);
            ImgvConnected.setVisibility(View.INVISIBLE);
            BtnConnectDevice.setText(R.string.ConnectYouDevice);
        }
        else{
            TVDeviceName.setVisibility(View.VISIBLE);
            TVConnected.setVisibility(View.VISIBLE);
            ImgvConnected.setVisibility(View.VISIBLE);
            BtnConnectDevice.setText(R.string.ConnectOtherDevcie);

            TVDeviceName.setText(mBLEManageService.getBLEDeviceName());
        }
    }
}
