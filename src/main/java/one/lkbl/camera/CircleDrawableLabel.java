/*
 * A label that draws an icon centred inside the circle from CircleLabel. The icon comes from XML
 * attributes read once in the constructor, or is replaced later by setIconResource. drawContent
 * sizes the icon to fit the circle and can stack tinted, offset copies behind it as a shadow. It
 * then draws the icon on top, tinted with color.
 */
package one.lkbl.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

public class CircleDrawableLabel extends CircleLabel {
    protected Drawable icon = null;
    protected float scale = 1.0F;
    /**
     * -1 is opaque white as an ARGB int; it is applied as an SRC_ATOP tint, which keeps the icon's
     * alpha.
     */
    protected int color = -1;
    private boolean useShadow = true;
    /**
     * shadowRadius is the largest shadow offset as a fraction of radius; shadowSpread is about how
     * far each colour channel darkens across all copies.
     */
    private float shadowRadius = 0.25F;
    private float shadowSpread = 0.08F;
    private Paint paint;

    public CircleDrawableLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context.obtainStyledAttributes(attrs, R.styleable.CircleDrawableLabel));
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    private void applyAttributes(TypedArray a) {
        for (int i = 0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CircleDrawableLabel_iconScale:
                    this.scale = a.getFloat(attr, 1.0F);
                    break;
                case R.styleable.CircleDrawableLabel_iconColor:
                    this.color = a.getColor(attr, this.color);
                    break;
                case R.styleable.CircleDrawableLabel_iconSrc:
                    int iconResId = a.getResourceId(attr, 0);
                    this.icon = ContextCompat.getDrawable(getContext(), iconResId);
                    break;
                case R.styleable.CircleDrawableLabel_iconShadow:
                    this.useShadow = a.getBoolean(attr, true);
                    break;
            }
        }
        a.recycle();
    }

    public void setIconResource(int resId) {
        this.icon = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (this.icon == null) {
            return;
        }
        // This is the side of a square inscribed in the circle, times scale: radius 50 and scale 1
        // give 100 / 1.414, which rounds to 71 px.
        int iconPx = (int) Math.round(this.scale * 2.0F * this.radius / Math.sqrt(2.0D));
        // The same pad is used for x and y; a width of 100 with a 71 px icon gives a pad of 14.
        int pad = (getWidth() - iconPx) / 2;
        if (this.useShadow) {
            // Draw darkening copies offset one pixel at a time to form a shadow
            float radius = this.radius * this.shadowRadius;
            float r = Color.red(this.circleColor) / 255.0F;
            float g = Color.green(this.circleColor) / 255.0F;
            float b = Color.blue(this.circleColor) / 255.0F;
            // Each step takes dr off every channel, so across all copies they drop by about
            // shadowSpread. With radius 50, the offset starts at 12.5 and falls by 1 down to 0.5,
            // which gives 13 copies and a dr of 0.0064. The farthest copy has the circle's own
            // colour, and each nearer, darker copy is drawn over it.
            float dr = this.shadowSpread / radius;
            while (radius > 0.0F) {
                int color = SharedState.rgbColor(r, g, b);
                this.icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                this.icon.setBounds(Math.round(pad + radius), Math.round(pad + radius), Math.round(pad + iconPx + radius), Math.round(pad + iconPx + radius));
                this.icon.draw(canvas);
                radius -= 1.0F;
                r = Math.max(0.0F, r - dr);
                g = Math.max(0.0F, g - dr);
                b = Math.max(0.0F, b - dr);
            }
        }
        // Resets the tint, because the loop leaves its last shadow colour on the shared drawable.
        this.icon.setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
        this.icon.setBounds(pad, pad, pad + iconPx, pad + iconPx);
        this.icon.draw(canvas);
    }
}
