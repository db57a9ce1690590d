// A small stand-in for the picker library, written for this app: only what its profile screens call.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.List;

/**
 * A dialog with the custom layout on top and one wheel over the option list below it.
 */
public class OptionsPickerView<T> {
    private Dialog mDialog;
    private LinearLayout mRootView;
    private NumberPicker mPicker;
    private OnOptionsSelectListener mOptionsSelectListener;

    public OptionsPickerView(Context context, int layoutRes, CustomListener customListener,
                             OnOptionsSelectListener optionsSelectListener, boolean outSideCancelable) {
        mOptionsSelectListener = optionsSelectListener;

        mRootView = new LinearLayout(context);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        if (layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(layoutRes, mRootView, false);
            mRootView.addView(custom);
            if (customListener != null)
                customListener.customLayout(custom);
        }

        mPicker = new NumberPicker(context);
        mPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mRootView.addView(mPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mRootView);
        mDialog.setCanceledOnTouchOutside(outSideCancelable);
    }

    /**
     * Fills the wheel with the items' picker texts (toString for other items).
     */
    public void setPicker(List<T> optionsItems) {
        int size = optionsItems == null ? 0 : optionsItems.size();
        String[] texts = new String[size];
        for (int i = 0; i < size; i++) {
            T item = optionsItems.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText()
                    : String.valueOf(item);
        }
        // The old texts must go before the range shrinks, and the new ones after it is set.
        mPicker.setDisplayedValues(null);
        mPicker.setMinValue(0);
        mPicker.setMaxValue(Math.max(size - 1, 0));
        if (size > 0)
            mPicker.setDisplayedValues(texts);
    }

    public void setSelectOptions(int option1) {
        mPicker.setValue(option1);
    }

    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Hands the index on the wheel to the OnOptionsSelectListener.
     */
    public void returnData() {
        if (mOptionsSelectListener != null)
            mOptionsSelectListener.onOptionsSelect(mPicker.getValue(), 0, 0, null);
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
