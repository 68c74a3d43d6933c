/*
 * Part of the phone stand-in (test scope): Robolectric's Camera shadow, plus a record of the
 * camera that the app opened last, which no Robolectric getter returns.
 */
package phone;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    static Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }
}
