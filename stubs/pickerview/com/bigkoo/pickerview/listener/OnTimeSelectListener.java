// A small stand-in for the picker library, written for this app: only what its profile screens call.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /**
     * The chosen date, at midnight; v is the view passed to show(View), or null.
     */
    void onTimeSelect(Date date, View v);
}
