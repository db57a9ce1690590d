/*
 * Lists the signed-in profile's hearing test records from local storage and reconciles them with a
 * remote DynamoDB table. onResume reloads local rows through getData into three index-aligned
 * lists: selfTestings (records), hearingTestItems (rows the adapter shows) and arrRecord (whether
 * each record was seen remotely). Once the service connects, a scan is requested.
 * onCallbackDynamoDBService first receives the remote count, then one record per message, merging
 * each into the local data. When every remote record has arrived, local records never matched are
 * uploaded.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welritro.HearingTestItem;
import com.welritro.HearingTestItemAdapter;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.DynamoDBService;
import com.galdeno.Operator;
import com.galdeno.SelfTesting;
import com.galdeno.SelfTestingOperator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HearingTestListActivity extends ServiceActivity implements View.OnClickListener{
    private TextView	TVTitle;
    private ImageButton  IBtnTitleBack,IBtnTitleCancel;

    private TextView	TVStartHearingTest,TVNoHearingTestRecord;
    private Button 		BtnStartHearingTest;

    private ListView LVTestedList;

    private HearingTestItemAdapter hearingTestItemAdapter;
    private List<HearingTestItem> hearingTestItems;
    private Typeface fontType;

    private SelfTestingOperator selfTestingOperator;
    private List<SelfTesting> selfTestings;
    /**
     * Parallel to selfTestings: true once the record at that index has been seen in the remote
     * scan; entries still false when the scan completes are uploaded.
     */
    private List<Boolean> arrRecord;
    /**
     * iSizeSelfTesting is the count of records loaded locally, the only ones remote records are
     * matched against; iSizeServiceData is the remote count reported by the scan; iCntServiceData
     * counts remote records received so far.
     */
    private int iSizeSelfTesting = 0,iSizeServiceData = 0, iCntServiceData = 0;

    /**
     * sdf parses stored start times and sdf2 formats the row date, so a start time in yyyy/MM/dd
     * HH:mm:ss form is displayed as yyyy.MM.dd.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hearing_test_list);

        // Views must be bound before init styles them, and init must create hearingTestItems
        // before setListView hands that list to the adapter; the list is only filled later, in
        // onResume.
        findViewId();
        init();
        setOnListener();
        setFont();
        initDatabase();
        setListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so records added by a finished test appear; the adapter keeps
        // the same hearingTestItems object, which getData clears and refills rather than replaces,
        // so notifyDataSetChanged is enough to redraw.
        getData();
        if(selfTestings.size() > 0) {
            TVNoHearingTestRecord.setVisibility(View.INVISIBLE);
            LVTestedList.setVisibility(View.VISIBLE);
        }
        else {
            TVNoHearingTestRecord.setVisibility(View.VISIBLE);
            LVTestedList.setVisibility(View.INVISIBLE);
        }
        hearingTestItemAdapter.notifyDataSetChanged();
    }

    private void findViewId(){
        TVTitle 					= findViewById(R.id.TVTitle);
        IBtnTitleBack 				= findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel 			= findViewById(R.id.IBtnTitleCancel);

        TVStartHearingTest 			= findViewById(R.id.TVStartHearingTest);
        TVNoHearingTestRecord       = findViewById(R.id.TVNoHearingTestRecord);
        BtnStartHearingTest 		= findViewById(R.id.BtnStartHearingTest);

        LVTestedList = findViewById(R.id.LVTestedList);
    }

    private void init(){
        TVTitle.setTextColor(Color.argb(255, 25, 41, 77));
        TVTitle.setText(this.getString(R.string.HearingTest));
        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        IBtnTitleBack.setImageResource(R.drawable.icon_back_b);

        selfTestings        = new ArrayList<SelfTesting>();
        hearingTestItems    = new ArrayList<HearingTestItem>();
        arrRecord           = new ArrayList<Boolean>();

        iSizeServiceData    = 0;
        iCntServiceData     = 0;
    }

    private void setOnListener(){
        IBtnTitleBack.setOnClickListener(this);
        BtnStartHearingTest.setOnClickListener(this);
    }

    private void setFont(){
        if(profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVStartHearingTest.setTypeface(fontType);
            TVNoHearingTestRecord.setTypeface(fontType);

            TVTitle.setTextSize(18.0F);
            TVStartHearingTest.setTextSize(16.0F);
            TVNoHearingTestRecord.setTextSize(16.0F);

        }else if(profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVStartHearingTest.setTypeface(fontType);
            TVNoHearingTestRecord.setTypeface(fontType);

            TVTitle.setTextSize(18.0F);
            TVStartHearingTest.setTextSize(16.0F);
            TVNoHearingTestRecord.setTextSize(16.0F);

        }else{
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVStartHearingTest.setTypeface(fontType);
            TVNoHearingTestRecord.setTypeface(fontType);

            TVTitle.setTextSize(20.0F);
            TVStartHearingTest.setTextSize(18.0F);
            TVNoHearingTestRecord.setTextSize(16.0F);
        }
    }

    private void initDatabase() {
        selfTestingOperator = new SelfTestingOperator(this.getApplicationContext());
    }

    /**
     * selfTestings is replaced by the operator's list for the profile email, while arrRecord and
     * hearingTestItems are cleared and refilled in place, leaving all three index-aligned with
     * every arrRecord entry false. If a start time fails to parse, that row gets no formatted date
     * but still gets its scores.
     */
    private void getData(){
        selfTestings.clear();
        selfTestings    = selfTestingOperator.getAll(profileInfo.strEmail);
        iSizeSelfTesting = selfTestings.size();

        arrRecord.clear();
        hearingTestItems.clear();
        for(int i = 0; i < selfTestings.size(); i++){
            HearingTestItem    item = new HearingTestItem();

            try {
                Date d = sdf.parse(selfTestings.get(i).getTestDate_L_Start());
                item.setDate(sdf2.format(d));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            item.setScore_l(selfTestings.get(i).getScore_L());
            item.setScore_r(selfTestings.get(i).getScore_R());
            hearingTestItems.add(item);

            arrRecord.add(false);
        }
    }

    private void getDataFormService(){
        // With no active connected network the scan is skipped, so the list shows only local
        // records and nothing is uploaded.
        if(isNetworkConnected())
            mDynamoDBService.scanDataFromDynamoDB(DynamoDBService.DYNAMODB_TABLE_TYPE_SELFTESTING, profileInfo.strEmail);
    }

    private void setListView(){
        hearingTestItemAdapter = new HearingTestItemAdapter(this, hearingTestItems, profileInfo.iLanguage);
        LVTestedList.setAdapter(hearingTestItemAdapter);
        LVTestedList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("ACTIVITY_TAG", Common.HEARING_TEST_RESLUT);
                bundle.putString("HTResultDate", hearingTestItems.get(position).getDate());
                bundle.putInt("HTLReslult", hearingTestItems.get(position).getScore_l());
                bundle.putInt("HTRReslult", hearingTestItems.get(position).getScore_r());
                intent.putExtras(bundle);
                intent.setClass(HearingTestListActivity.this, HearingTestResultActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.IBtnTitleBack:
                HearingTestListActivity.this.finish();
                break;
            case R.id.BtnStartHearingTest:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The start button tags the noise test with HEARING_TEST_START, while the note
                // screen opens the same target with HEARING_TEST_NOTE.
                bundle.putInt("ACTIVITY_TAG", Common.HEARING_TEST_START);
                intent.putExtras(bundle);
                intent.setClass(HearingTestListActivity.this, NoiseTestActivity.class);
                startActivity(intent);
                break;
        }
    }

    private boolean isNetworkConnected(){
        ConnectivityManager mConnMgr = (ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        // False when there is no active network or the active one is not connected.
        return (null != mConnMgr.getActiveNetworkInfo()) && (mConnMgr.getActiveNetworkInfo().isConnected());
    }

    /**
     * Only DynamoDB callbacks matter on this screen; the other service channels are ignored.
     */
    @Override
    protected void onCallbackGeneralService(Message msg) {

    }

    @Override
    protected void onCallbackOTAService(Message msg) {

    }

    @Override
    protected void onCallbackMiscService(Message msg) {

    }

    @Override
    protected void onConnectionService() {
        // Remote sync starts only once the service connection is up, since the scan goes through
        // mDynamoDBService.
        getDataFormService();
    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {
        if (msg.what == DynamoDBService.DYNAMODB_TABLE_TYPE_SELFTESTING) {
            //執行結果
            if (msg.arg1 == DynamoDBService.DYNAMODB_SCAN_RESULT) {
                // The scan first reports in arg2 how many records will follow; each later
                // LOAD_RESULT_OK message carries one record in its bundle.
                iSizeServiceData = msg.arg2;
                //資料
            } else if (msg.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OK) {
                boolean bIsRecord = false;

                Bundle bundle 			= msg.getData();
                SelfTesting selfTesting = (SelfTesting) bundle.getSerializable("DataTransferService");

                iCntServiceData++;
                // Matching is by left-ear start time string over only the first iSizeSelfTesting
                // entries, those loaded locally; equal time intervals change nothing, and in every
                // match case the record is marked as seen.
                for(int i = 0; i < iSizeSelfTesting; i++){
                    if(selfTestings.get(i).getTestDate_L_Start().equals(selfTesting.getTestDate_L_Start())){
                        //若儲存在aws裡的timeinterval較大，則儲存到local端
                        if(selfTestings.get(i).getTimeInterval() < selfTesting.getTimeInterval()){
                            // The remote copy replaces the list entry, the database row and the
                            // displayed scores, keeping the three in step.
                            selfTestings.set(i, selfTesting);
                            selfTestingOperator.updateSelfTesting(profileInfo.strEmail, selfTesting);
                            hearingTestItems.get(i).setScore_l(selfTesting.getScore_L());
                            hearingTestItems.get(i).setScore_r(selfTesting.getScore_R());
                            hearingTestItemAdapter.notifyDataSetChanged();
                        }
                        //若儲存在local裡的timeinterval較大，則儲存到aws端
                        else if(selfTestings.get(i).getTimeInterval() > selfTesting.getTimeInterval()){
                            Operator.getDynamoDBService().saveDataToDynamoDB(selfTestings.get(i));
                        }

                        bIsRecord = true;
                        arrRecord.set(i, true);
                        break;
                    }
                }

                // A remote record with no local match is inserted into the database and appended
                // to all three lists, marked as seen so it is not uploaded back.
                if(!bIsRecord){
                    selfTestingOperator.insert(selfTesting);
                    selfTestings.add(selfTesting);
                    arrRecord.add(true);

                    HearingTestItem    item = new HearingTestItem();
                    try {
                        Date d = sdf.parse(selfTesting.getTestDate_L_Start());
                        item.setDate(sdf2.format(d));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    item.setScore_l(selfTesting.getScore_L());
                    item.setScore_r(selfTesting.getScore_R());
                    hearingTestItems.add(item);
                    hearingTestItemAdapter.notifyDataSetChanged();
                }
            }

            // Checked after every message of this table type, including the scan count itself.
            // Example: a scan reporting 0 records makes 0 >= 0 true at once, so every local record
            // is uploaded; with 3 remote records the upload waits until the third load has been
            // counted.
            if(iCntServiceData >= iSizeServiceData){
                for(int i = 0; i < arrRecord.size(); i++){
                    if(!arrRecord.get(i)){
                        Operator.getDynamoDBService().saveDataToDynamoDB(selfTestings.get(i));
                    }
                }
            }
        }
    }
}
