package reina.valera.gratis1909;

import android.graphics.Paint;
import java.util.Objects;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * The host's part of precomputed text (TextView.setTextFuture), as Android does it: a copy of a
 * paint keeps its text size and typeface, and a TextView takes precomputed text whose paint
 * measures text as its own does (Paint.equalsForTextMeasurement, a native call). Robolectric's
 * legacy Paint (the graphics mode the tests run in on every processor) drops both in a copy and
 * answers false to the native call, so every setTextFuture would throw.
 */
@Implements(Paint.class)
public class TextMeasureShadowPaint extends ShadowPaint {
    @RealObject
    private Paint paint;

    @Override
    @Implementation
    protected void __constructor__(Paint other) {
        super.__constructor__(other);
        paint.setTextSize(other.getTextSize());
        paint.setTypeface(other.getTypeface());
    }

    @Implementation
    protected boolean equalsForTextMeasurement(Paint other) {
        return paint.getTextSize() == other.getTextSize()
                && paint.getTextScaleX() == other.getTextScaleX()
                && paint.getTextSkewX() == other.getTextSkewX()
                && paint.getLetterSpacing() == other.getLetterSpacing()
                && paint.getWordSpacing() == other.getWordSpacing()
                && paint.getFlags() == other.getFlags()
                && paint.isElegantTextHeight() == other.isElegantTextHeight()
                && Objects.equals(paint.getTypeface(), other.getTypeface())
                && Objects.equals(paint.getTextLocales(), other.getTextLocales())
                && Objects.equals(paint.getFontFeatureSettings(), other.getFontFeatureSettings())
                && Objects.equals(paint.getFontVariationSettings(), other.getFontVariationSettings());
    }
}
