/*
 * Turns device-rotation readings into requested activity orientations, limited to the mode chosen
 * with setOrientation. Each sensor callback snaps the angle to a quarter turn and requests it if
 * the current mode allows it. setOrientation forces a fixed request when the activity's current
 * one falls outside the new mode.
 */
package com.zaldarel.live;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class OrientationController extends OrientationEventListener {

    public enum Orientation {Portrait, Landscape, Free};

    public OrientationController(Activity activity) {
        this(activity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public OrientationController(Activity activity, int rate) {
        super(activity, rate);
        this.activity = activity;
    }

    public void setOrientation(Orientation orientation) {
        desiredOrientation = orientation;

        // Free accepts any request, so switching to Free changes nothing here. For Portrait or
        // Landscape, an incompatible request is replaced by the non-reversed variant.
        if (!hasCompatibleOrientation()) {
            activity.setRequestedOrientation((desiredOrientation == Orientation.Portrait) ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;

        // distance to the nearest multiple of 90 degrees
        int modulo = orientation % 90;
        // Maps the remainder into -44..45 so angles just below a right angle count as close to it;
        // for example, 268 gives 88, then -2.
        if (modulo > 45) modulo -= 90;
        // Readings more than THRESHOLD degrees from a right angle, such as 30, are ignored and the
        // last request stays in place.
        if (Math.abs(modulo) <= THRESHOLD) {
            // Rounds to the nearest quarter turn: 268/90 + 0.5 is 3.48, giving 3 and landscape;
            // 350 gives 4, which is treated like 0 as portrait.
            int newOrientation = (int)((float)orientation / 90 + 0.5f);
            int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            switch (newOrientation) {
            case 0:
            case 4:
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 2:
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 3:
                activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
            if (isCompatibleOrientation(activityOrientation)) {
                activity.setRequestedOrientation(activityOrientation);
            }
        }
    }

    private boolean hasCompatibleOrientation() {
        return isCompatibleOrientation(activity.getRequestedOrientation());
    }

    private boolean isCompatibleOrientation(int orientationToCheck) {
        boolean ret = false;
        if (desiredOrientation == Orientation.Free) {
            ret = true;
        } else if (desiredOrientation == Orientation.Portrait) {
            ret = orientationToCheck == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                  orientationToCheck == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (desiredOrientation == Orientation.Landscape) {
            ret = orientationToCheck == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                  orientationToCheck == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            // Reached only when desiredOrientation is null, which is then treated like Free.
            ret = true;
        }
        return ret;
    }

    private Activity activity;
    private Orientation desiredOrientation = Orientation.Free;
    /**
     * Half-width in degrees of the window around each right angle in which readings are acted on.
     */
    private static final int THRESHOLD = 10;
}
