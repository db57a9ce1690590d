/*
 * Lists the saved modes of the signed-in profile and lets the user delete one or start adding a
 * new one. On create it binds the views, reads the profile, picks a row cap from the product id,
 * and then loads database rows into two lists. listCustomization holds every loaded row, and
 * listModes holds display items for all of them except the last two. The two lists share indices
 * for the shown rows, so deletes remove the same position from both. profileInfo.iCurrentMode
 * indexes listCustomization, so the list highlights it only when it falls among the shown rows.
 * When the current mode itself is deleted, a grid over all remaining rows asks the user to pick a
 * new one.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.GridViewChooseModeItemAdapter;
import com.welritro.GridViewModeItem;
import com.welritro.ModesItemAdapter;
import com.welritro.ModesModeItem;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ModesActivity extends ServiceActivity implements View.OnClickListener {

    private static final String TAG = "ModesActivity";

    /**
     * The title bar and the add button are bound in findViewId; the other view fields are filled
     * in the same place.
     */
    private TextView TVTitle;
    private ImageButton IBtnTitleBack;
    private ImageButton IBtnTitleCancel;
    private Button BtnAddMode;
    private TextView TVAddNewMode;
    private LinearLayout LLayoutMore;
    private ListView LVModes;

    /**
     * The adapter keeps a reference to listModes, so later edits to that list show up after
     * notifyDataSetChanged.
     */
    private ModesItemAdapter modesItemAdapter;
    /**
     * This list is filled in place by getData and is never replaced, which keeps the adapter's
     * reference valid.
     */
    private List<ModesModeItem> listModes;

    /**
     * Row cap passed to the database query. It is set once in init from the product id.
     */
    private int limit = 0;

    /**
     * Mode picker panel. It is made visible only after the current mode is deleted.
     */
    private LinearLayout LLayoutChoose;
    private GridView gridViewChooseMode;
    private GridViewChooseModeItemAdapter gvChooseModeItemAdapter;
    private List<GridViewModeItem> listChooseModes;

    private Typeface fontType;

    private CustomizationOperator customizationOperator;
    /**
     * Rows from the database, including the two trailing rows that are not shown in the list.
     */
    private List<Customization> listCustomization;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of these calls matters. init writes to views that findViewId binds, setFont
        // reads profileInfo that init loads, and setModesList needs the lists that initDatabase
        // fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modes);

        findViewId();
        init();
        setOnListener();
        setFont();

        initDatabase();

        setModesList();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads both lists in place, then re-marks the current mode on the existing adapter.
        getData();
        modesItemAdapter.setCurrented(profileInfo.iCurrentMode);
        modesItemAdapter.notifyDataSetChanged();
    }

    /**
     * This screen takes no action on service connection or on any service callback.
     */
    @Override
    protected void onConnectionService() {

    }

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
    protected void onCallbackDynamoDBService(Message msg) {

    }


    private void findViewId() {
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
        BtnAddMode = findViewById(R.id.BtnAddMode);
        TVAddNewMode = findViewById(R.id.TVAddNewMode);
        LVModes = findViewById(R.id.LVModes);
        LLayoutChoose = findViewById(R.id.LLayoutChoose);
        gridViewChooseMode = findViewById(R.id.gridViewChooseMode);
    }

    /**
     * application and profileInfo are inherited fields, and the other methods read them after this
     * point.
     */
    private void init() {
        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();

        listModes = new ArrayList<>();

        TVTitle.setTextColor(Color.argb(255, 25, 41, 77));
        TVTitle.setText(getString(R.string._Modes));

        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        IBtnTitleBack.setImageResource(R.drawable.icon_back_b);

        // Product 610 uses USER_MODE_SIZE_MIN, product 630 uses USER_MODE_SIZE_MIDDLE, and every
        // other product uses USER_MODE_SIZE_MAX.
        if(profileInfo.iProductId == 610){
            limit = USER_MODE_SIZE_MIN;
        }else if(profileInfo.iProductId == 630){
            limit = USER_MODE_SIZE_MIDDLE;
        }else {
            limit = USER_MODE_SIZE_MAX;
        }

    }

    private void setOnListener() {
        IBtnTitleBack.setOnClickListener(this);
        BtnAddMode.setOnClickListener(this);
    }

    /**
     * Language 0 and 1 each get their own font with an 18 sp title. Every other language uses the
     * remaining font with a 20 sp title. The add label is 16 sp in all cases.
     */
    private void setFont() {
        if (profileInfo.iLanguage == 0) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVAddNewMode.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVAddNewMode.setTextSize(16);
        } else if (profileInfo.iLanguage == 1) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVAddNewMode.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVAddNewMode.setTextSize(16);
        } else {
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVAddNewMode.setTypeface(fontType);


            TVTitle.setTextSize(20);
            TVAddNewMode.setTextSize(16);
        }
    }

    private void initDatabase(){
        customizationOperator = new CustomizationOperator(getApplicationContext());
        getData();
    }

    /**
     * Rebuilds listModes from the database query for this email and row cap. Each item's icon
     * resource comes from the row's icon name plus the suffix "_mode_b".
     */
    private void getData(){
        if(listCustomization == null){
            listCustomization = new ArrayList<>();
        }else{
            listCustomization.clear();
        }

        // The query result replaces the list reference. Later code indexes this list with the same
        // positions as listModes.
        listCustomization = customizationOperator.getLimitModidxTimeIntervalSort(profileInfo.strEmail,limit);

        listModes.clear();

        for(int i=0; i<listCustomization.size(); i++){
            ModesModeItem item = new ModesModeItem();
            item.setModeIdx(listCustomization.get(i).getMode_idx());
            item.setImageId(getResourceId(listCustomization.get(i).getIcon()+"_mode_b", R.drawable.class));
            item.setName(listCustomization.get(i).getProfile_name());
            item.setTested(listCustomization.get(i).getTested());
            // A row is flagged as having a location only when both coordinates are non-zero. For
            // example, lat 0 and lng 121.5 give 0.
            if (listCustomization.get(i).getLocation_lat() != 0 && listCustomization.get(i).getLocation_lng() != 0) {
                item.setLocation(1);
            } else {
                item.setLocation(0);
            }
            listModes.add(item);
        }

        // The last two entries are left out of the mode list, or as many rows as there are
        if(listCustomization.size() > 0)
            listModes.remove(listCustomization.size()-1);
        // Removing the last index first keeps the second index valid. With limit 6 this keeps rows
        // 0 to 3 in listModes.
        if(listCustomization.size() > 1)
            listModes.remove(listCustomization.size()-2);

    }

    /**
     * For product 610 or 630, drops shown rows whose mode_idx is above 5 or 7. Every other product
     * returns without change.
     */
    private void resetMemoryNumber(){
        if(listCustomization.size()>0){

            int limit = 0;

            if(profileInfo.iProductId == 610){
                limit = 5;
            }else if(profileInfo.iProductId == 630){
                limit = 7;
            }else {
                return;
            }

            List<Integer> tmpList = new ArrayList<>();

            // Only the first size-2 rows are scanned, which matches the rows that listModes holds.
            for(int i=0; i<listCustomization.size()-2; i++){
                if(listCustomization.get(i).getMode_idx() > limit){
                    tmpList.add(listCustomization.get(i).getMode_idx());
                }
            }

            // Each collected mode_idx removes its first match at index j from both lists, which
            // keeps them aligned. Scanning starts again from 0 because the indices shift after
            // each removal.
            for(int i =0;i<tmpList.size(); i++ ){
                for(int j =0;j<listCustomization.size()-2; j++){
                    if(listCustomization.get(j).getMode_idx() == tmpList.get(i)){
                        listCustomization.remove(j);
                        listModes.remove(j);
                        break;
                    }
                }
            }

            tmpList.clear();

        }
    }

    private void setModesList() {
        Log.v(TAG, "current = " + profileInfo.iCurrentMode);
        modesItemAdapter = new ModesItemAdapter(this, listModes, profileInfo.iLanguage);
        // The highlight is set only when the current index belongs to a shown row. With 6 rows and
        // current mode 4, the limit is 6-2=4, so no row is marked.
        if(profileInfo.iCurrentMode < listCustomization.size()-2){
            modesItemAdapter.setCurrented(profileInfo.iCurrentMode);
        }

        LVModes.setAdapter(modesItemAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.IBtnTitleBack:
                finish();
                break;

            // The visible-row cap is 4, 6 or 8 depending on the product. For example, product 630
            // with 6 shown modes gets the "full" dialog instead of opening the add screen.
            case R.id.BtnAddMode:

                int limit = 0;

                if(profileInfo.iProductId == 610){
                    limit = 4;
                }else if(profileInfo.iProductId == 630){
                    limit = 6;
                }else {
                    limit = 8;
                }

                if(listModes.size() >= limit){

                    AlertDialog.Builder builder = new AlertDialog.Builder(ModesActivity.this, R.style.theme_dialog);
                    final AlertDialog dialog = builder.create();
                    final View view = LayoutInflater.from(ModesActivity.this).inflate(R.layout.layout_alert_dialog_one_btn, null);
                    final TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    // The message area is one fifth of the screen height. On a 1920 px tall screen
                    // that is 384 px.
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels/5);
                    DialogTVMessage.setLayoutParams(linearParams);

                    DialogTVMessage.setTypeface(fontType);
                    DialogTVMessage.setText(R.string.msg11);

                    Button DialogBtnOk = view.findViewById(R.id.DialogBtnOk);
                    DialogBtnOk.setTypeface(fontType);
                    if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                        DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    } else {
                        DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                    }
                    DialogBtnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // hideBottomUIMenu is called after every dialog button so the system
                            // navigation stays hidden after the dialog closes.
                            dialog.cancel();
                            hideBottomUIMenu();
                        }
                    });

                    dialog.setView(view);
                    dialog.show();

                }else{
                    startActivityNotFinish(this, AddModeTypeChoose2Activity.class, 0);
                }


                break;
            default:
                break;
        }
    }

    /**
     * Looks up a static int field of the given class by name. For a static field the object passed
     * to getInt is ignored. Returns -1 when no field has that name or the read fails.
     */
    private int getResourceId(String str, Class<?> clazz) {
        Field field;
        int resourceId = -1;

        try {
            field = clazz.getDeclaredField(str);
            resourceId = field.getInt(field);
        } catch (Exception e) {
            e.printStackTrace();
            resourceId = -1;
        }

        return resourceId;
    }


    /**
     * Asks for confirmation before deleting the mode at this row position of listModes. Only the
     * Yes button changes data.
     */
    public void deleteCheck(final int position){
        final AlertDialog.Builder builder = new AlertDialog.Builder(ModesActivity.this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        final View view = LayoutInflater.from(ModesActivity.this).inflate(R.layout.layout_alert_dialog_two_btn, null);
        final TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels/5);
        DialogTVMessage.setLayoutParams(linearParams);

        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(R.string.msg10);

        Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
        DialogBtnNo.setTypeface(fontType);
        if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }
        DialogBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                hideBottomUIMenu();
            }
        });

        Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);
        DialogBtnYes.setTypeface(fontType);
        if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        } else {
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }
        DialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                hideBottomUIMenu();

                // The mode index is read from listModes before any removal, because the removal
                // would shift the rows.
                boolean b = customizationOperator.delete(profileInfo.strEmail, listModes.get(position).getModeIdx());

                if(b){


                    // The same position is removed from both lists. The database rows and the
                    // display rows line up for the shown entries.
                    listCustomization.remove(position);
                    listModes.remove(position);

                    // When the deleted row was the current mode, the user must choose a new one
                    // from a grid. The grid lists every remaining database row, including the two
                    // that the list hides.
                    if(profileInfo.iCurrentMode == position){

                        listChooseModes = new ArrayList<>();

                        for(int i=0; i<listCustomization.size(); i++){
                            GridViewModeItem item = new GridViewModeItem();
                            // The grid uses the bare icon name for the normal image and the name
                            // plus "_check" for the selected image.
                            item.setImageId(getResourceId(listCustomization.get(i).getIcon(), R.drawable.class));
                            item.setImageId_select(getResourceId(listCustomization.get(i).getIcon()+"_check", R.drawable.class));
                            item.setName(listCustomization.get(i).getProfile_name());
                            item.setTested(listCustomization.get(i).getTested());
                            listChooseModes.add(item);
                        }

                        LLayoutChoose.setVisibility(View.VISIBLE);
                        gvChooseModeItemAdapter = new GridViewChooseModeItemAdapter(ModesActivity.this, listChooseModes);
                        gridViewChooseMode.setAdapter(gvChooseModeItemAdapter);

                        gridViewChooseMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                gvChooseModeItemAdapter.setSelection(position);
                                gvChooseModeItemAdapter.notifyDataSetChanged();
                                gvChooseModeItemAdapter = null;
                                LLayoutChoose.setVisibility(View.INVISIBLE);

                                profileInfo.iCurrentMode = position;
                                // A choice among the last two rows is valid as the current mode
                                // but has no row in the list, so the highlight is cleared with -1.
                                if(position < listCustomization.size()-2){
                                    modesItemAdapter.setCurrented(position);
                                }else{
                                    modesItemAdapter.setCurrented(-1);
                                }

                                modesItemAdapter.notifyDataSetChanged();
                            }
                        });

                    }else if(position < profileInfo.iCurrentMode){
                        profileInfo.iCurrentMode = profileInfo.iCurrentMode-1;
                        modesItemAdapter.setCurrented(profileInfo.iCurrentMode);
                    }


                    modesItemAdapter.notifyDataSetChanged();

                }
            }
        });

        dialog.setView(view);
        dialog.show();
    }


}
