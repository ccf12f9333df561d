/*
 * Robolectric tests that drive MainActivity through RecordingActivity, a subclass that records
 * lowMemory calls instead of passing them on. Before each test, setUp registers a shadow
 * accelerometer and builds a resumed activity, so the activity's sensor listener attaches to it.
 * The tests then push readings through the shadow SensorManager and read back the requested screen
 * orientation. They also call the activity's other public methods directly and check window flags,
 * the order of queued memory levels, paths, the version name and resource ids.
 */
package com.zaldarel.live;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

// Each test plays the app's C++ side: it calls the methods that it calls over JNI, and
// RecordingActivity receives lowMemory in its place.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Keeps every level passed to lowMemory in call order, so a test can compare the whole list,
     * duplicates included.
     */
    public static class RecordingActivity extends MainActivity {
        final List<Integer> levels = new ArrayList<Integer>();

        @Override public void lowMemory(int level) {
            levels.add(level);
        }
    }

    /**
     * All four fields are rebuilt by setUp before each test, so no sensor, listener or activity
     * carries over from one test to the next.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ActivityController<RecordingActivity> controller;
    private RecordingActivity activity;

    @Before
    public void setUp() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the activity is built, so it already exists when setup()
        // takes the activity through create, start and resume.
        sensors.addSensor(accelerometer);
        controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        activity = controller.get();
    }

    /** Sends gravity as the device would feel it when turned to the given OrientationEventListener angle. */
    private void tilt(double degrees) {
        // With gravity g = 9.8, x = -g·sin and y = g·cos. For example, tilt(90) sends (-9.8, about
        // 0, 0), which is the same reading as send(-9.8, 0, 0) and asks for reverse landscape;
        // tilt(0) sends (0, 9.8, 0), which asks for portrait.
        double r = Math.toRadians(degrees);
        send((float) (-9.8 * Math.sin(r)), (float) (9.8 * Math.cos(r)), 0);
    }

    private void send(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).build());
    }

    private int requested() {
        return activity.getRequestedOrientation();
    }

    @Test
    public void launcherStartsMainActivityWithThemeAndIconAndListensToTheAccelerometer() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        ActivityInfo info = found.get(0).activityInfo;
        assertEquals(MainActivity.class.getName(), info.name);
        assertEquals(R.style.AppTheme, info.getThemeResource());
        assertEquals(R.drawable.icon, info.applicationInfo.icon);

        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Two listeners are expected: the setUp activity is still resumed, and the freshly
        // launched MainActivity has added its own.
        assertEquals(2, sensors.getListeners().size());
    }

    @Test
    public void sensorListeningFollowsTheLifecycle() {
        // This is the single listener of the setUp activity; pausing must remove it, and resuming
        // must add it back exactly once.
        assertEquals(1, sensors.getListeners().size());
        controller.pause();
        assertEquals(0, sensors.getListeners().size());
        controller.resume();
        assertEquals(1, sensors.getListeners().size());
        controller.pause().stop().destroy();
        assertEquals(0, sensors.getListeners().size());
    }

    @Test
    public void accelerometerTurnsTheScreenToTheNearestQuarterTurn() {
        send(0, 9.8f, 0);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());
        send(9.8f, 0, 0);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requested());
        send(-9.8f, 0, 0);
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, requested());
        send(0, -9.8f, 0);
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, requested());
        // Flat: the orientation is unknown and stays as it was.
        send(0, 0, 9.8f);
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, requested());
    }

    @Test
    public void onlyReadingsWithinTenDegreesOfAQuarterTurnCount() {
        // tilt(280) is within ten degrees of 270, so it counts and asks for landscape; tilt(11) is
        // one degree past the limit around 0 and is ignored, while tilt(10) is accepted.
        tilt(280);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requested());
        tilt(11);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requested());
        tilt(10);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());
        // Near 360 counts as portrait.
        tilt(352);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());
    }

    @Test
    public void screenOrientationModeKeepsRotationInsideItsFamily() {
        // In portrait mode, tilt(90) is a landscape reading and is ignored, while tilt(180) flips
        // to reverse portrait.
        activity.setScreenOrientation('p');
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());
        tilt(90);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());
        tilt(180);
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, requested());
        // A fitting orientation stays; one that does not fit is replaced.
        activity.setScreenOrientation('P');
        assertEquals(SCREEN_ORIENTATION_REVERSE_PORTRAIT, requested());
        // Reverse portrait does not fit landscape, so switching to 'L' replaces it at once with
        // landscape; after that, tilt(0) is a portrait reading and is ignored.
        activity.setScreenOrientation('L');
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requested());
        tilt(0);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, requested());
        tilt(90);
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, requested());
        // An unknown character changes nothing: the landscape mode stays.
        activity.setScreenOrientation('x');
        tilt(0);
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, requested());
        // Free leaves the orientation and lets every reading through.
        activity.setScreenOrientation('F');
        assertEquals(SCREEN_ORIENTATION_REVERSE_LANDSCAPE, requested());
        tilt(355);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());
    }

    @Test
    public void setScreenKeptOnAddsAndClearsTheFlag() {
        activity.setScreenKeptOn(true);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.setScreenKeptOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void memoryWarningsBeforeNativeMethodsAreQueuedInOrder() {
        // The three levels arrive before enableNativeMethods, so nothing reaches lowMemory yet.
        // They are then delivered in arrival order, with the repeated 15 kept, and later levels go
        // straight through.
        activity.onTrimMemory(15);
        activity.onTrimMemory(5);
        activity.onTrimMemory(15);
        assertEquals(0, activity.levels.size());
        activity.enableNativeMethods();
        assertEquals(List.of(15, 5, 15), activity.levels);
        activity.onTrimMemory(80);
        assertEquals(List.of(15, 5, 15, 80), activity.levels);
    }

    @Test
    public void externalFilesDirIsTheAppsExternalFilesFolder() {
        // The activity returns the path string of its external files folder, so it is compared
        // with getPath() rather than with the File.
        assertEquals(activity.getExternalFilesDir(null).getPath(), activity.externalFilesDir());
    }

    @Test
    public void versionNameComesFromTheManifestOrIsMobile() {
        assertEquals("1.0", activity.versionName());
        // Once the package is removed from the shadow package manager, the manifest lookup can no
        // longer succeed, and versionName must return the fallback text.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        assertEquals("mobile", activity.versionName());
    }

    @Test
    public void everyIdInRNamesItsPackagedResource() throws Exception {
        Resources resources = activity.getResources();
        // Each nested class of R, such as drawable or style, must match a resource type by its
        // simple name, and each field in it must name an entry that the packaged resources resolve
        // from its id.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id));
            }
        }
    }
}
