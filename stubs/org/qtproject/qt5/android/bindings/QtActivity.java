// Stand-in for Qt 5's QtActivity, which no registry serves. The real one loads the Qt libraries
// and the app's C++ side; this one is a plain Activity so that MainActivity runs under Robolectric.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
