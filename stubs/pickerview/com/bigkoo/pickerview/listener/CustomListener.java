// A small stand-in for the picker library, written for this app: only what its profile screens call.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    /**
     * Called once while the picker is built, with the inflated custom layout.
     */
    void customLayout(View v);
}
