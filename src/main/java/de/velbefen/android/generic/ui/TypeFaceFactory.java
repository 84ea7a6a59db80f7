package de.velbefen.android.generic.ui;

import android.graphics.Typeface;

import de.velbefen.android.generic.app.GenericAppContext;
import de.velbefen.android.generic.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads type faces from the assets folder "fonts/" by file name (e.g. "Roboto-Bold.ttf") and
 * keeps each one once loaded.
 */
public class TypeFaceFactory {

	private static final String FONTS_PATH = "fonts/";

	private static final Map<String, Typeface> typeFaces = new HashMap<String, Typeface>();

	/**
	 * @return the type face, or null (the default font) if the asset cannot be loaded
	 */
	public static synchronized Typeface getTypeFace(String fontName) {
		Typeface typeface = typeFaces.get(fontName);
		if (typeface == null) {
			try {
				typeface = Typeface.createFromAsset(GenericAppContext.context().getAssets(), FONTS_PATH + fontName);
				typeFaces.put(fontName, typeface);
			} catch (RuntimeException e) {
				Log.error("TypeFaceFactory - could not load font: " + fontName, e);
			}
		}
		return typeface;
	}
}
