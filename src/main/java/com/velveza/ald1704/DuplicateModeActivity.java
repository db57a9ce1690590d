/*
 * Lists the signed-in user's saved modes so one can be picked as the starting point for a new
 * mode, then sends its settings to ModeSettingActivity. onCreate binds views, reads the profile
 * from the application, loads up to limit Customization rows for the profile's email, and turns
 * each into a ModesModeItem for DuplicateItemAdapter. listCustomization and listDuplicateModes are
 * filled in the same order, so the position tapped in the ListView also indexes the matching
 * Customization. Tapping a row stores that record and enables OK. OK adjusts a few fields for mode
 * indices 0 and 1, then starts ModeSettingActivity with the record and the ACTIVITY_TAG this
 * screen was opened with.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.DuplicateItemAdapter;
import com.welritro.ModesModeItem;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DuplicateModeActivity extends ServiceActivity implements View.OnClickListener {
    private TextView TVTitle, TVDuplicateHeadline;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;
    private Button BtnOK;
    private ListView LVDupliateModes;
    private Typeface fontType;
    private CustomizationOperator customizationOperator;
    private DuplicateItemAdapter duplicateItemAdapter;
    private List<ModesModeItem> listDuplicateModes;
    private List<Customization> listCustomization;
    private Customization customization;
    /**
     * Read from the launching intent and passed on unchanged to ModeSettingActivity when OK is
     * pressed.
     */
    private int iActivityTag;
    /**
     * -1 means no row has been picked yet; it is then set to the tapped position, which also
     * indexes listCustomization.
     */
    private int iSelected = -1;
    /**
     * Row cap passed to getLimitModidxTimeIntervalSort; it stays 0 until init sets it from the
     * product id.
     */
    private int limit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_mode);
        // The launching intent must carry extras containing ACTIVITY_TAG, because getExtras() is
        // dereferenced directly.
        iActivityTag = this.getIntent().getExtras().getInt("ACTIVITY_TAG");
        // Views are bound first because init and setFont write to them; init must run before
        // setFont and initDatabase, since both read profileInfo and initDatabase also uses limit.
        findViewId();
        init();
        setOnListener();
        setFont();
        initDatabase();
        setModesList();
    }

    private void findViewId() {
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
        TVDuplicateHeadline = findViewById(R.id.TVDuplicateHeadline);
        LVDupliateModes = findViewById(R.id.LVDupliateModes);
        BtnOK = findViewById(R.id.BtnOK);
    }

    /**
     * This screen takes no action on any of the service callbacks.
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

    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

    }

    private void init() {
        application = (mApplication) this.getApplication();
        profileInfo = application.getProfileInfo();
        listDuplicateModes = new ArrayList<ModesModeItem>();
        TVTitle.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
        TVTitle.setText(getString(R.string.DuplicateAMode));
        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        IBtnTitleBack.setImageResource(R.drawable.icon_back);
        // OK stays disabled until a row is tapped in the listener set up in setModesList, so
        // customization is already set whenever OK can be pressed.
        BtnOK.setEnabled(false);
        // This caps how many rows getData asks for: product 610 gets 6, 630 gets 8, and every other
        // product gets 10.
        if (profileInfo.iProductId == 610) {
            limit = USER_MODE_SIZE_MIN;
        } else if (profileInfo.iProductId == 630) {
            limit = USER_MODE_SIZE_MIDDLE;
        } else {
            limit = USER_MODE_SIZE_MAX;
        }
    }

    private void setOnListener() {
        IBtnTitleBack.setOnClickListener(this);
        BtnOK.setOnClickListener(this);
    }

    private void setFont() {
        // Languages 0 and 1 use the NotoSansTC and NotoSansSC fonts at 18sp. Any other value falls
        // back to Caviar Dreams Bold, with the title and button at 20 and the headline at 16.
        if (profileInfo.iLanguage == 0) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVDuplicateHeadline.setTypeface(fontType);
            BtnOK.setTypeface(fontType);
            TVTitle.setTextSize(18);
            TVDuplicateHeadline.setTextSize(18);
            BtnOK.setTextSize(18);
        } else if (profileInfo.iLanguage == 1) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVDuplicateHeadline.setTypeface(fontType);
            BtnOK.setTypeface(fontType);
            TVTitle.setTextSize(18);
            TVDuplicateHeadline.setTextSize(18);
            BtnOK.setTextSize(18);
        } else {
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVDuplicateHeadline.setTypeface(fontType);
            BtnOK.setTypeface(fontType);
            TVTitle.setTextSize(20);
            TVDuplicateHeadline.setTextSize(16);
            BtnOK.setTextSize(20);
        }
    }

    private void initDatabase() {
        customizationOperator = new CustomizationOperator(getApplicationContext());
        getData();
    }

    /**
     * Builds the display rows from the database with one ModesModeItem per Customization, appended
     * in the same order, so listDuplicateModes position i matches listCustomization.get(i).
     */
    private void getData() {
        listCustomization = new ArrayList<Customization>();
        listCustomization = customizationOperator.getLimitModidxTimeIntervalSort(profileInfo.strEmail, limit);
        for (int i = 0; i < listCustomization.size(); i++) {
            ModesModeItem modesModeItem = new ModesModeItem();
            // Icon names are resolved to drawable ids by reflection, and the selected-state image
            // uses the same name with _check appended. For example, icon abc uses R.drawable.abc
            // and R.drawable.abc_check; a missing drawable yields -1.
            modesModeItem.setImageId(getResourceId(listCustomization.get(i).getIcon(), R.drawable.class));
            modesModeItem.setName(listCustomization.get(i).getProfile_name());
            modesModeItem.setImageId_select(getResourceId(listCustomization.get(i).getIcon() + "_check", R.drawable.class));
            listDuplicateModes.add(modesModeItem);
        }
    }

    private void resetMemoryNumber() {
        if (listCustomization.size() > 0) {
            int limit = 0;
            if (profileInfo.iProductId == 610) {
                limit = 5;
            } else if (profileInfo.iProductId == 630) {
                limit = 7;
            } else {
                return;
            }
            List<Integer> tmpList = new ArrayList<Integer>();
            for (int i = 0; i < (listCustomization.size() - 2); i++) {
                if (listCustomization.get(i).getMode_idx() > limit) {
                    tmpList.add(listCustomization.get(i).getMode_idx());
                }
            }

            for (int i = 0; i < tmpList.size(); i++) {
                for (int j = 0; j < (listCustomization.size() - 2); j++) {
                    if (listCustomization.get(j).getMode_idx() == tmpList.get(i)) {
                        listCustomization.remove(j);
                        break;
                    }
                }
            }
            tmpList.clear();
        }
    }

    private void setModesList() {
        // The adapter is built on listDuplicateModes, which getData has already filled by the time
        // onCreate reaches this call.
        duplicateItemAdapter = new DuplicateItemAdapter(this, listDuplicateModes, profileInfo.iLanguage);
        LVDupliateModes.setAdapter(duplicateItemAdapter);
        LVDupliateModes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlight the tapped row and redraw the list, then remember the position.
                // Positions start at 0, so the check below passes for any tapped row, and
                // customization becomes the matching record from listCustomization.
                duplicateItemAdapter.setSelection(position);
                duplicateItemAdapter.notifyDataSetChanged();
                iSelected = position;
                if (iSelected != -1) {
                    BtnOK.setEnabled(true);
                    customization = listCustomization.get(iSelected);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.IBtnTitleBack:
                finish();
                break;
            case R.id.BtnOK:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // customization is non-null only after a row was tapped; without a selection, the
                // intent carries only ACTIVITY_TAG.
                if (customization != null) {
                    // customization is the same object as listCustomization.get(iSelected), so the
                    // setters below also change the cached list entry.
                    int duplicate = listCustomization.get(iSelected).getiDuplicateParent();
                    int modeIdx = listCustomization.get(iSelected).getMode_idx();
                    // The selected record's values are overwritten before it is sent. For example,
                    // picking mode index 1 sends noise reduction 3, bass and treble 6 and
                    // beamforming 0, whatever the stored row held. Other indices are sent with
                    // their stored values and their own parent flag.
                    if (modeIdx == 0) {
                        customization.setiDuplicateParent(1);
                        customization.setNoise_reduction(6);
                        customization.setFrequency_adj_bass(6);
                        customization.setFrequency_adj_treble(6);
                        customization.setBeamforming(1);
                    } else if (modeIdx == 1) {
                        customization.setiDuplicateParent(0);
                        customization.setNoise_reduction(3);
                        customization.setFrequency_adj_bass(6);
                        customization.setFrequency_adj_treble(6);
                        customization.setBeamforming(0);
                    } else {
                        customization.setiDuplicateParent(duplicate);
                    }
                    bundle.putSerializable("Customization", customization);
                }
                bundle.putInt("ACTIVITY_TAG", iActivityTag);
                intent.putExtras(bundle);
                intent.setClass(DuplicateModeActivity.this, ModeSettingActivity.class);
                // This activity is not finished here, so going back from ModeSettingActivity
                // returns to this list.
                startActivity(intent);
                break;
        }
    }

    /**
     * Looks up a static int field by name on an R class such as R.drawable; the object passed to
     * getInt is ignored for static fields. Any failure, such as an unknown name, is logged and
     * gives -1.
     */
    private int getResourceId(String name, Class<?> clz) {
        try {
            final Field field = clz.getDeclaredField(name);
            return field.getInt(field);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

}
