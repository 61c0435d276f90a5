/*
 * Edit text that sets the MavenPro-Regular asset font from every constructor, so XML-inflated and
 * code-created fields look alike.
 */
package customfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public MyEditText(Context context) {
        super(context);
        applyFont();
    }

    private void applyFont() {
        // Skipped in the layout editor preview, which keeps the default typeface.
        if (!isInEditMode()) {
            // The typeface is read from assets again for each instance created.
            Typeface mavenProRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/MavenPro-Regular.ttf");
            setTypeface(mavenProRegular);
        }
    }

}
