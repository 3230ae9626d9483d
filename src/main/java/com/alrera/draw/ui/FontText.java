/*
 * A text view that, when its fontName attribute is set, swaps in the Typeface that FontManager
 * returns for that name. It keeps the style, such as bold, already resolved from the layout. If no
 * font is found, it keeps the default and logs the name.
 */
package com.alrera.draw.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.alrera.draw.FontManager;
import com.alrera.draw.R;

public class FontText extends AppCompatTextView {

    public FontText(Context context) {
        this(context, null);
    }

    public FontText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        // Layout previews skip the lookup and show the default font.
        if (isInEditMode()) {
            return;
        }
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.FontText);

        if (styledAttrs != null) {
            final String fontName = styledAttrs.getString(R.styleable.FontText_fontName);

            if (!TextUtils.isEmpty(fontName)) {
                final Typeface typeface = FontManager.getInstance(getContext()).getFont(fontName);

                // The current style is read before setTypeface, so the custom font keeps it.
                final int textStyle = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;

                if (typeface != null) {
                    setTypeface(typeface, textStyle);
                } else {
                    Log.d("FontText", String.format("Could not create a font from asset: %s", fontName));
                }
            }
            // The TypedArray is recycled after the name is read, whether or not a font was found.
            styledAttrs.recycle();
        }
    }
}
