/*
 * Text view that draws a dark band behind every laid-out line on each draw, then lets the base
 * class draw the text on top. Each band reaches 10 px beyond the line's left and right edges and
 * runs from the line's top to its bottom.
 */
package reina.valera.gratis1909.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
     * Text view that draws a translucent background behind each line.
     */
    public class LineBackgroundTextView extends AppCompatTextView {

        private final Rect borderRect = new Rect();
        private final Paint borderPaint = new Paint();

        public LineBackgroundTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Black with alpha 150 out of 255, which is about 59% opaque.
            borderPaint.setColor(0xFF000000);
            borderPaint.setAlpha(150);
        }

        @Override
        public void onDraw(Canvas canvas) {
            Layout layout = getLayout();
            if (layout != null) {
                canvas.save();
                // Layout line coordinates are relative to the text area, so the canvas is shifted
                // by the total padding first.
                canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
                final int count = layout.getLineCount();
                for (int i = 0; i < count; i++) {
                    borderRect.top = layout.getLineTop(i);
                    float left = layout.getLineLeft(i);
                    borderRect.left = (int) (left - 10);
                    borderRect.right = (int) layout.getLineRight(i) + 10;
                    // For every line except the last, the extra line spacing is subtracted from
                    // the bottom, which leaves a gap between bands. For example, a spacingAdd of 6
                    // leaves a 6 px gap.
                    borderRect.bottom = (int) (layout.getLineBottom(i)
                            - (i + 1 == count ? 0 : layout.getSpacingAdd()));

                    canvas.drawRect(borderRect, borderPaint);
                }
                canvas.restore();
            }
            else {
                // Before a layout exists no bands are drawn, so another frame is requested to draw
                // them once the layout is built.
                postInvalidateOnAnimation();
            }

            // Called after the bands are drawn so the text is painted over them.
            super.onDraw(canvas);
        }
    }
