/*
 * Robolectric tests of how the app starts. They resolve the package's launch intent, build the
 * activity it names through the full setup lifecycle, and inspect the title, the back button, the
 * permission request, and the icons restored from preferences saved before launch. Permission
 * answers are fed in through Phone. A denial with a rationale allowed leads to a new request. A
 * denial without one leads to the EasyPermissions settings dialog holder activity. Permissions set
 * up before launch lead to no request at all.
 */
package com.belreza.action.thermal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.action.thermal.R;
import com.belreza.action.thermal.utils.Config;
import com.belreza.action.thermal.utils.SharedTools;
import com.elbenex.seekware.SeekUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityStartTest {

    /**
     * Asserting the launcher component first makes the test fail if the manifest's launcher stops
     * being HomeActivity. setup() then runs create, start, postCreate, resume and visible.
     */
    private HomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
    }

    /**
     * Reads the resource id the drawable was inflated from through the Robolectric shadow, so it
     * only tells something for drawables created from a resource.
     */
    private static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTitleAsksPermissionsAndRestoresSettings() {
        Application app = RuntimeEnvironment.getApplication();
        SharedTools.setParam(app, "com.color.lut.key", 3);
        SharedTools.setTemperatureUnit(app, SeekUtility.Temperature.Unit.FAHRENHEIT);

        HomeActivity activity = launch();

        assertEquals(app.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.activity_message)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_back).getVisibility());
        // peek leaves the request in the queue. The permission request shows up as an activity
        // started for result, with the permission names carried in the extra.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertArrayEquals(Config.permissions, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertEquals(R.mipmap.ic_lut_hotiron, drawableId(activity.findViewById(R.id.home_color_style_list)));
        assertEquals(R.mipmap.ic_unit_f, drawableId(activity.findViewById(R.id.home_temp_unit)));
    }

    @Test
    public void plainDenialAsksAgain() {
        HomeActivity activity = launch();
        // With a rationale allowed for each permission, the denial below counts as one that may be
        // asked again.
        for (String permission : Config.permissions) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        Phone.answerPermissionRequest(activity, Config.permissions, false);

        // The new request carries the same permission names as the first.
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(Config.permissions, again.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    @Test
    public void denialForGoodShowsTheSettingsDialog() {
        HomeActivity activity = launch();
        Phone.answerPermissionRequest(activity, Config.permissions, false);

        // No rationale was set, so the denial is taken as final. A settings dialog holder activity
        // is started instead of a new request.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity", next.getComponent().getClassName());
    }

    @Test
    public void grantedStartAsksNothing() {
        Phone.setUp(Config.permissions);
        HomeActivity activity = launch();
        // The result queue must be empty, meaning launch started no permission request.
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
    }

    /**
     * Shorthand for the Robolectric application, used where a test needs its package manager
     * shadow.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
