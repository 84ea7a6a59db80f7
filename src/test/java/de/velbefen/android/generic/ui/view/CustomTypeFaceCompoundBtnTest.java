/*
 * Checks CustomTypeFaceCompoundBtn in two ways: against the attributes it reads when it is
 * constructed, and through the colour hook of its DrawableHolder. The first test builds one button
 * with customFont and textAllCapsLegacy set and one without them, then compares their text and
 * typeface with the factory's typeface. The second test wraps a white drawable, sets a colour
 * directly as an animator would, and reads back the drawable's colour filter.
 */
package de.velbefen.android.generic.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.ui.TypeFaceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CustomTypeFaceCompoundBtnTest {

    @Test
    public void takesItsFontAndCapsFromXml() {
        Context context = RuntimeEnvironment.getApplication();
        // The attributes are given as strings, as in layout XML, so the button has to parse "true"
        // and the font file name itself.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Straße")
                .addAttribute(R.attr.customFont, "DejaVuSans.ttf")
                .addAttribute(R.attr.textAllCapsLegacy, "true")
                .build();
        CustomTypeFaceCompoundBtn button = new CustomTypeFaceCompoundBtn(context, attrs);
        // The expected text follows the full case mapping, in which ß becomes SS, so the
        // capitalised text is one character longer than the six-character source.
        assertEquals("STRASSE", button.getText().toString());
        // This is checked first so that the assertSame below cannot pass by comparing two nulls.
        assertNotNull(TypeFaceFactory.getTypeFace("DejaVuSans.ttf"));
        // The same instance is required, so the factory has to return one Typeface object for a
        // given name on every call.
        assertSame(TypeFaceFactory.getTypeFace("DejaVuSans.ttf"), button.getTypeface());

        CustomTypeFaceCompoundBtn plain = new CustomTypeFaceCompoundBtn(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Straße").build());
        assertEquals("Straße", plain.getText().toString());
        // Without customFont the button keeps another typeface, and without the caps flag its text
        // stays as written.
        assertNotSame(TypeFaceFactory.getTypeFace("DejaVuSans.ttf"), plain.getTypeface());
    }

    /** The drawable at the button's edge takes the colour that an animator sets. */
    @Test
    public void drawableTakesItsColour() {
        // With null attributes the button has to construct from its defaults alone.
        CustomTypeFaceCompoundBtn button = new CustomTypeFaceCompoundBtn(RuntimeEnvironment.getApplication(), null);
        CustomTypeFaceCompoundBtn.DrawableHolder holder = new CustomTypeFaceCompoundBtn.DrawableHolder(button, new ColorDrawable(Color.WHITE));
        holder.setColor(Color.RED);
        // The expected filter is a new object, so the check holds by value: red in SRC_ATOP mode,
        // which tints the drawable's own pixels and leaves its transparent pixels clear.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), holder.getDrawable().getColorFilter());
    }
}
