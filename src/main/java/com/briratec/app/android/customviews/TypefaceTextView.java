package com.briratec.app.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView drawn in one of the app's fonts, named by the layout's typeface attribute
 * (a Font name, e.g. app:typeface="OpenSans-Bold") or set from code.
 */
public class TypefaceTextView extends TextView {

    /**
     * The app's fonts; each name is a file assets/fonts/NAME.ttf.
     */
    public enum Font {
        OPEN_SANS("OpenSans-Regular"),
        OPEN_SANS_BOLD("OpenSans-Bold"),
        OPEN_SANS_LIGHT("OpenSans-Light");

        private final String name;

        Font(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** Loaded fonts by name, so each font file is read once. */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    public TypefaceTextView(Context context) {
        // This constructor reads no attributes; its font can only be set from code.
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);
        final String name = a.getString(R.styleable.TypefaceTextView_typeface);
        // Recycled as soon as the one value is read, because obtained TypedArrays are pooled and
        // shared.
        a.recycle();
        // Skipped in the layout editor's preview, which draws with the default font.
        if (name != null && !isInEditMode()) {
            setTypefaceFromName(name);
        }
    }

    public void setTypefaceFromName(String name) {
        setTypeface(getTypefaceFromName(getContext(), name));
    }

    public static Typeface getTypefaceFromName(Context context, String name) {
        // The map is static and a HashMap, so lookups and inserts are locked together in case of
        // calls from several threads.
        synchronized (TYPEFACES) {
            Typeface typeface = TYPEFACES.get(name);
            if (typeface == null) {
                // A name with no matching file makes createFromAsset throw. Loaded fonts stay in
                // the map for the life of the process.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
                TYPEFACES.put(name, typeface);
            }
            return typeface;
        }
    }
}
