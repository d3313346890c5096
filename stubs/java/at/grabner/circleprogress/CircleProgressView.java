/*
 * Stand-in for CircleProgressView of the Circle-Progress-View library (at.grabner:circleprogress,
 * not on Maven Central): a progress circle. This one draws an arc for a value from 0 to 100 and the
 * value as text in its middle; the text is also its content description.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * density);
        textPaint.setColor(Color.DKGRAY);
        setValue(0);
    }

    /** Shows the value, 0 to 100. */
    public void setValue(float value) {
        this.value = Math.max(0, Math.min(100, value));
        setContentDescription(Math.round(this.value) + "%");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = arcPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawArc(bounds, -90, 360 * value / 100, false, arcPaint);
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
