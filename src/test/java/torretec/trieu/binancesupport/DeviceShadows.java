/*
 * Robolectric shadows that forward AbsSpinner.setSelection and MediaStore.Images.Media.getBitmap
 * to the framework's own code through Robolectric's reflector, so tests see a device's behaviour.
 * Each reflector method is marked @Direct, which reaches the real method and bypasses any shadow.
 */
package torretec.trieu.binancesupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Where Robolectric's own shadows act otherwise than a device, these call the framework's code.
 */
public class DeviceShadows {
    /** Robolectric's spinner shadow calls the listener itself besides the framework's call. */
    @Implements(AbsSpinner.class)
    public static class Spinner extends ShadowAbsSpinner {
        @RealObject
        AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            // With only the framework's own call, a spinner listener fires once per change, which
            // the account-switch test relies on.
            reflector(SpinnerReflector.class, spinner).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface SpinnerReflector {
            @Direct
            void setSelection(int position);
        }
    }

    /** Robolectric's MediaStore shadow gives a blank bitmap instead of the picture. */
    @Implements(MediaStore.Images.Media.class)
    public static class Media {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // The static reflector needs no instance; the real method reads the picture through
            // the resolver.
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface MediaReflector {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri);
        }
    }
}
