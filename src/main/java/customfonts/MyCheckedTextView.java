/*
 * Checked text view that applies the MavenPro-Regular font from the app's assets in each of its
 * three constructors, so views inflated from XML and views built in code get the same typeface.
 */
package customfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class MyCheckedTextView extends AppCompatCheckedTextView {

    public MyCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public MyCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public MyCheckedTextView(Context context) {
        super(context);
        applyFont();
    }

    private void applyFont() {
        // The layout editor preview reports edit mode, and there the asset is not loaded and the
        // default typeface shows.
        if (!isInEditMode()) {
            // Each new view loads its own Typeface from the assets.
            Typeface mavenProRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/MavenPro-Regular.ttf");
            setTypeface(mavenProRegular);
        }
    }

}
