/*
 * Robolectric shadows that change three framework answers the app's screens depend on: decoding a
 * missing or non-image file, the activity's focused view, and a spinner's selection. Each nested
 * class shadows one framework class and leaves everything else to its Robolectric parent. They
 * share no state and need no call order.
 */
package com.miveria.planner1Lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Where Robolectric's shadows answer otherwise than a device in what the screens read. Listed in
 * robolectric.properties, for every test and the start.
 */
public final class Equipo {

    private Equipo() {
    }

    /**
     * decodeFile of a path with no file behind it, or of a file whose bytes are no image, answers
     * null, as on a device; Robolectric makes up a 100x100 bitmap for either, so a photo path nobody
     * stored ("0") or an empty shot would always give a photo.
     */
    @Implements(BitmapFactory.class)
    public static class Fotos extends ShadowBitmapFactory {

        @Implementation
        protected static Bitmap decodeFile(String pathName) {
            // Both overloads meet in the two-argument form, so the invalid-data setting below
            // covers every decodeFile call.
            return decodeFile(pathName, null);
        }

        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
            // Set on every call, just before decoding, so neither an earlier test nor a shadow
            // reset can leave made-up bitmaps switched on.
            setAllowInvalidImageData(false);
            return ShadowBitmapFactory.decodeFile(pathName, options);
        }
    }

    /**
     * getCurrentFocus() is the window's focused view, as on a device; Robolectric answers only a
     * focus a test set, so screens that hide the keyboard through it get null.
     */
    @Implements(Activity.class)
    public static class Foco extends ShadowActivity {

        @RealObject
        private Activity actividad;

        @Implementation
        protected View getCurrentFocus() {
            View puesto = super.getCurrentFocus();
            // A focus that a test set still wins. With no window yet there is nothing more to ask,
            // so the null from super is returned as is.
            if (puesto != null || actividad.getWindow() == null) {
                return puesto;
            }
            return actividad.getWindow().getCurrentFocus();
        }
    }

    /**
     * setSelection(int) lays the spinner out and then tells the listener with the selected row's
     * view, as on a device; Robolectric calls the listener at once with a null view.
     */
    @Implements(AbsSpinner.class)
    public static class Seleccion extends ShadowAbsSpinner {

        @RealObject
        private AbsSpinner spinner;

        @Implementation
        protected void setSelection(int position) {
            // Goes through the two-argument form without animation instead of Robolectric's
            // one-argument path, so the real spinner's selection and listener code runs.
            spinner.setSelection(position, false);
        }
    }
}
