package com.welritro;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads typefaces from the fonts/ folder of the assets, once per file name.
 */
public class TypeFaceProvider {

	private static Hashtable<String, Typeface> sTypeFaces = new Hashtable<String, Typeface>();

	public static Typeface getTypeFace(Context context, String fileName) {
		Typeface typeface = sTypeFaces.get(fileName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
			sTypeFaces.put(fileName, typeface);
		}
		return typeface;
	}
}
