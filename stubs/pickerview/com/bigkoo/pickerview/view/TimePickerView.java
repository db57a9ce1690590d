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
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog with the custom layout on top and year, month and day wheels below it. The wheels
 * stay within the start and end dates.
 */
public class TimePickerView {
    private Dialog mDialog;
    private NumberPicker mYearPicker;
    private NumberPicker mMonthPicker;
    private NumberPicker mDayPicker;
    private Calendar mStartDate;
    private Calendar mEndDate;
    private OnTimeSelectListener mTimeSelectListener;
    private OnTimeSelectChangeListener mTimeSelectChangeListener;
    private View mClickView;

    /**
     * startDate, endDate and date may be null: the range is then 1900-01-01 to 2100-12-31 and
     * the first date shown is today.
     */
    public TimePickerView(Context context, int layoutRes, CustomListener customListener,
                          OnTimeSelectListener timeSelectListener,
                          OnTimeSelectChangeListener timeSelectChangeListener,
                          Calendar startDate, Calendar endDate, Calendar date,
                          boolean outSideCancelable) {
        mTimeSelectListener = timeSelectListener;
        mTimeSelectChangeListener = timeSelectChangeListener;
        mStartDate = startDate;
        if (mStartDate == null) {
            mStartDate = Calendar.getInstance();
            mStartDate.clear();
            mStartDate.set(1900, Calendar.JANUARY, 1);
        }
        mEndDate = endDate;
        if (mEndDate == null) {
            mEndDate = Calendar.getInstance();
            mEndDate.clear();
            mEndDate.set(2100, Calendar.DECEMBER, 31);
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(layoutRes, root, false);
            root.addView(custom);
            if (customListener != null)
                customListener.customLayout(custom);
        }

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        mYearPicker = addWheel(context, wheels);
        mMonthPicker = addWheel(context, wheels);
        mDayPicker = addWheel(context, wheels);
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setRange(mYearPicker, mStartDate.get(Calendar.YEAR), mEndDate.get(Calendar.YEAR));
        setDate(date != null ? date : Calendar.getInstance());

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.setCanceledOnTouchOutside(outSideCancelable);
    }

    private NumberPicker addWheel(Context context, LinearLayout parent) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateRange();
                if (mTimeSelectChangeListener != null)
                    mTimeSelectChangeListener.onTimeSelectChanged(getDate());
            }
        });
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private static void setRange(NumberPicker picker, int min, int max) {
        if (min > picker.getMaxValue()) {
            picker.setMaxValue(max);
            picker.setMinValue(min);
        } else {
            picker.setMinValue(min);
            picker.setMaxValue(max);
        }
    }

    /**
     * Limits the month and day wheels to the chosen year and month and to the start and end dates.
     */
    private void updateRange() {
        int year = mYearPicker.getValue();
        int startYear = mStartDate.get(Calendar.YEAR);
        int startMonth = mStartDate.get(Calendar.MONTH) + 1;
        int endYear = mEndDate.get(Calendar.YEAR);
        int endMonth = mEndDate.get(Calendar.MONTH) + 1;
        setRange(mMonthPicker, year == startYear ? startMonth : 1, year == endYear ? endMonth : 12);

        int month = mMonthPicker.getValue();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int minDay = (year == startYear && month == startMonth) ? mStartDate.get(Calendar.DAY_OF_MONTH) : 1;
        int maxDay = (year == endYear && month == endMonth) ? mEndDate.get(Calendar.DAY_OF_MONTH)
                : calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        setRange(mDayPicker, minDay, maxDay);
    }

    private Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, mDayPicker.getValue());
        return calendar.getTime();
    }

    /**
     * Turns the wheels to date, or to the nearest end of the range.
     */
    public void setDate(Calendar date) {
        Calendar calendar = date;
        if (calendar.before(mStartDate))
            calendar = mStartDate;
        else if (calendar.after(mEndDate))
            calendar = mEndDate;
        mYearPicker.setValue(calendar.get(Calendar.YEAR));
        updateRange();
        mMonthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        updateRange();
        mDayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Only show(View) is offered here, so every caller must pass a view, which returnData later
     * hands back to the OnTimeSelectListener; the library's TimePickerView also has a show() that
     * takes no view.
     */
    public void show(View v) {
        mClickView = v;
        mDialog.show();
    }

    /**
     * Hands the date on the wheels to the OnTimeSelectListener.
     */
    public void returnData() {
        if (mTimeSelectListener != null)
            mTimeSelectListener.onTimeSelect(getDate(), mClickView);
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
