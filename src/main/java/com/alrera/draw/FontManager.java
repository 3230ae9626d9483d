/*
 * Caches Typeface objects loaded from the app's assets in one shared instance, keyed by asset
 * path. Numeric font ids map to fixed asset paths and go through the same path lookup. That lookup
 * tries the path as given, then with a .ttf ending added, and caches any font it loads.
 */
package com.alrera.draw;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**Loads different fonts on demand*/
public class FontManager {
    /**
     * Created by getInstance when none exists, or replaced by init, which also discards every
     * cached font.
     */
    private static FontManager instance;
    private AssetManager mgr;
    /**
     * Only fonts that load are stored, so a path that fails is tried again on every call.
     */
    private Map<String, Typeface> fonts;

    private FontManager(AssetManager assets) {
        this.mgr = assets;
        this.fonts = new HashMap<String, Typeface>();
    }

    public static void init(AssetManager assets) {
        instance = new FontManager(assets);
    }

    public static FontManager getInstance(Context context) {
        if (instance == null) {
            FontManager.init(context.getAssets());
        }
        return instance;
    }

    /**
     * Ids 1 to 11 each name one asset. Any other id, including 0, leaves the path null.
     */
    public Typeface getFont(int id) {
        String path = null;
        switch (id) {
            case 1:
                path = "fonts/Avara.ttf";
                break;
            case 2:
                path = "fonts/Times.ttf";
                break;
            case 3:
                path = "fonts/Highway.otf";
                break;
            case 4:
                path = "fonts/Cursive.ttf";
                break;
            case 5:
                path = "fonts/CatReg.otf";
                break;
            case 6:
                path = "fonts/Silverblade.ttf";
                break;
            case 7:
                path = "fonts/Flower.ttf";
                break;
            case 8:
                path = "fonts/Station.otf";
                break;
            case 9:
                path = "fonts/LED.otf";
                break;
            case 10:
                path = "fonts/Android.ttf";
                break;
            case 11:
                path = "fonts/FMono.ttf";
                break;
        }
        return getFont(path);
    }

    public Typeface getFont(String filePath) {
        if (fonts.containsKey(filePath)) {
            return fonts.get(filePath);
        }
        Typeface font = null;
        try {
            // createFromAsset throws when the asset cannot be read, which skips the put and leaves
            // font null for the retry below.
            font = Typeface.createFromAsset(mgr, filePath);
            fonts.put(filePath, font);
        } catch (Exception e) {
        }

        if (font == null) {
            try {
                // The font is cached under both the requested and the changed path, so either name
                // hits the cache next time.
                String fixedPath = fixAssetFilename(filePath);
                font = Typeface.createFromAsset(mgr, fixedPath);
                fonts.put(filePath, font);
                fonts.put(fixedPath, font);
            } catch (Exception e) {
            }
        }
        // Null when both attempts fail.
        return font;
    }

    /**
     * Appends a ".ttf" extension when the name ends in neither ".ttf" nor ".ttc".
     */
    private String fixAssetFilename(String filename) {
        if (TextUtils.isEmpty(filename))
            return filename;
        if (!filename.endsWith(".ttf") && !filename.endsWith(".ttc")) {
            filename = String.format("%s.ttf", filename);
        }
        return filename;
    }
}
