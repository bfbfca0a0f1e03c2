/*
 * Text view that draws with a typeface loaded from an asset file, which every instance shares.
 */
package net.zalsarix.app.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewOswald extends AppCompatTextView {

    private static final String CUSTOM_FONT_ASSET = "font/Oswald-Medium.ttf";
    /**
     * Static cache: the first instance loads the asset, and every later one reuses that Typeface
     * instead of reading the file again.
     */
    private static Typeface customTypeface = null;

    public TextViewOswald(Context context) {
        super(context);
        setCustomTypeface(context);
    }

    public TextViewOswald(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomTypeface(context);
    }

    public TextViewOswald(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomTypeface(context);
    }

    private void setCustomTypeface(Context context) {
        if (customTypeface == null) customTypeface = Typeface.createFromAsset(context.getAssets(), CUSTOM_FONT_ASSET);
        setTypeface(customTypeface);
    }
}
