/*
 * A button that reads a leftDrawableCompat resource id from its XML attributes and sets that
 * drawable, loaded through ContextCompat, as its left compound drawable at its intrinsic size. The
 * top, right and bottom drawables are set to null.
 */
package one.lkbl.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

public class ButtonCompatVector extends android.support.v7.widget.AppCompatButton {
    /**
     * Built without attributes, so no drawable is applied.
     */
    public ButtonCompatVector(Context context) {
        super(context);
    }

    public ButtonCompatVector(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCompoundDrawable(context, attrs);
    }

    public ButtonCompatVector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCompoundDrawable(context, attrs);
    }

    void applyCompoundDrawable(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ButtonCompatVector);
            int leftResId = styledAttributes.getResourceId(R.styleable.ButtonCompatVector_leftDrawableCompat, -1);
            setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), leftResId), null, null, null);
            // Recycled only after the last read from the array, since the array must not be used
            // once it is recycled.
            styledAttributes.recycle();
        }
    }
}
