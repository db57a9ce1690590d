/*
 * A GridView subclass that adds nothing but the three standard constructors, so it behaves like
 * GridView and can be named in layouts.
 */
package com.welritro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class mGridView extends GridView {

	public mGridView(Context context) {
		super(context);
	}

	public mGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public mGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
