// A small stand-in for the picker library, written for this app: only what its profile screens call.
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    /**
     * Called whenever the user turns a wheel.
     */
    void onTimeSelectChanged(Date date);
}
