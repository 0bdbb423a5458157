/*
 * A text view that applies the shared App.FONT typeface in each of its three constructors, so both
 * layouts and code get the font. When App.FONT is null, the platform default stays.
 */
package com.quasanor.arrivalcore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quasanor.arrivalguides.App;

public class FontTextView extends TextView {
    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (App.FONT!=null) setTypeface(App.FONT);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (App.FONT!=null) setTypeface(App.FONT);
    }

    public FontTextView(Context context) {
        super(context);
        if (App.FONT!=null) setTypeface(App.FONT);
    }
}
