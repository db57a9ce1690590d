/*
 * Offers a single check-device button. If BLE is not connected, tapping it closes this screen and
 * opens the Bluetooth connect screen. If BLE is connected, it requests product info over the
 * general service instead. That reply arrives in onCallbackGeneralService, which decodes and saves
 * the product id and then opens the main screen. Whenever the service connects, this screen asks
 * it to connect to the stored MAC address. Font choice follows profileInfo.iLanguage.
 */
package com.velveza.ald1704;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.quatetia.Logg;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;
import com.velveza.ald1704.services.CmdSet;

public class DisconnectActivity extends ServiceActivity implements View.OnClickListener{
    private final static String TAG = "DisconnectActivity";

    private TextView TVBTCheckDeviceNote;
    private Typeface fontType;

    /**
     * Set only by a tap while connected, so product-info replies that arrive without a request are
     * ignored.
     */
    private Boolean bProductIdRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disconnect);

        findViewID();
        setFont();
        findViewById(R.id.BtnCheckYourDevice).setOnClickListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void findViewID(){
        TVBTCheckDeviceNote = findViewById(R.id.TVBTCheckYourDevice);
    }

    private void setFont(){

        // 0 and 1 pick the Traditional and Simplified Noto faces, and anything else picks the bold
        // face. The size is 16 sp in every case.
        if(profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this,"NotoSansTC-Medium.otf");
            TVBTCheckDeviceNote.setTypeface(fontType);
            TVBTCheckDeviceNote.setTextSize(16);
        }
        else if(profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this,"NotoSansSC-Medium.otf");
            TVBTCheckDeviceNote.setTypeface(fontType);
            TVBTCheckDeviceNote.setTextSize(16);
        }
        else{
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVBTCheckDeviceNote.setTypeface(fontType);
            TVBTCheckDeviceNote.setTextSize(16);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.BtnCheckYourDevice:

                if(mBLEManageService.getBLEConnectionState() != BLEService.BLE_STATE_CONNECTED){
                    // This screen finishes before the connect screen starts, so it is not left on
                    // the back stack. The flags reuse an existing connect screen if one is on the
                    // stack.
                    finish();

                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    b.putInt("ACTIVITY_TAG",104);
                    i.putExtras(b);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.setClass(this, BluetoothConnectFirstActivity.class);
                    startActivity(i);
                }

                else{
                    bProductIdRequested = true;
                    // getProductInfo is inherited, and its reply comes back through
                    // onCallbackGeneralService.
                    getProductInfo();
                }

                break;
        }

    }

    @Override
    protected void onConnectionService() {
        // Reconnects to the MAC address stored in the profile each time the service connection is
        // ready.
        mBLEManageService.setBLEConnection(profileInfo.strMac_address);
    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {
    }

    @Override
    protected void onCallbackGeneralService(Message msg) {

        // arg1 carries the package type, arg2 the command index, and the RSP_DATA bundle entry the
        // response bytes.
        byte packageType = (byte)msg.arg1;
        byte cmdIdx = (byte)msg.arg2;
        byte[] data = msg.getData().getByteArray("RSP_DATA");

        Logg.d2(TAG, "---onCallbackGeneralService---: 0x"
                + Integer.toHexString(packageType) + "; " +  "0x"+ Integer.toHexString(cmdIdx));

        if (cmdIdx == CmdSet.CMD_GENERAL_PRODUCT_INFO_IDX && bProductIdRequested) {
            // The two bytes are taken low byte first, printed as hex text and then parsed as
            // decimal. For example, data[0]=0x34 and data[1]=0x12 give "1234", which becomes 1234.
            int productID = Integer.valueOf(String.format("%02x%02x",data[1],data[0]));
            // A product id that differs from the stored one resets the current mode to 0.
            if(profileInfo.iProductId != productID)
                profileInfo.iCurrentMode = 0;

            profileInfo.iProductId = productID;

            // The id is stored as ProductID in the same mHearInfo preferences that hold
            // APP_Language. apply writes it asynchronously.
            SharedPreferences mHearInfoProductID = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mHearInfoProductID.edit();
            editor.putInt("ProductID", profileInfo.iProductId);
            editor.apply();

            // Sets the inherited bIsBackMainActivity flag before the main screen is started.
            bIsBackMainActivity = true;
            startActivity(this, MainActivity.class,0);
        }
    }

    @Override
    protected void onCallbackOTAService(Message msg) {
    }

    @Override
    protected void onCallbackMiscService(Message msg) {
    }
}
