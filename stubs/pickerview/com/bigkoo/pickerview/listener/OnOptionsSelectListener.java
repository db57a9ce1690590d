// A small stand-in for the picker library, written for this app: only what its profile screens call.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /**
     * There is one wheel, so options2 and options3 are always 0; v is the view passed to
     * show(View), or null.
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
