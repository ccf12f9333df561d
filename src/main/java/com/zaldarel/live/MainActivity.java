/*
 * Hosts the Qt application and adds helpers for screen orientation, keep-screen-on, storage path
 * and version name. Memory-trim callbacks go to the native lowMemory method, but until
 * enableNativeMethods runs they are queued under mutex and replayed in arrival order. An
 * OrientationController is created in onCreate, listens to the sensor between onResume and
 * onPause, and is switched off again in onDestroy.
 */
package com.zaldarel.live;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity implements ComponentCallbacks2 {

    //! Early memory warnings:
    //! native method lowMemory is not called before enableNativeMethods,
    //! by which time onTrimMemory might be called multiple times.
    //! Such warnings are queued and delivered once native methods are enabled.

    void enableNativeMethods(){
        // Setting the flag and draining the queue while holding the lock means no level queued by
        // onTrimMemory can arrive after the replay and stay undelivered.
        mutex.lock();
        nativeMethodsEnabled = true;
        for (int level : earlyMemoryWarnings)
            lowMemory(level);
        earlyMemoryWarnings.clear();
        mutex.unlock();
    }
    
    @Override
    public void onTrimMemory(int level)
    {
        // Once native methods are enabled, warnings skip the lock. The flag is checked again under
        // the lock because enableNativeMethods may run between this read and acquiring mutex.
        if(nativeMethodsEnabled){
            lowMemory(level);
            return;
        }

        mutex.lock();
        if(nativeMethodsEnabled){
            lowMemory(level);
        }else{
            earlyMemoryWarnings.add(level);
        }
        mutex.unlock();
    }

    public native void lowMemory(int level);

    void setScreenOrientation(char orientation){
        // Accepts F, P or L in either case; any other character leaves the current orientation
        // mode unchanged.
        switch(orientation){
        case'F':
        case'f':
            orientationController.setOrientation(OrientationController.Orientation.Free);
            break;
        case'P':
        case'p':
            orientationController.setOrientation(OrientationController.Orientation.Portrait);
            break;
        case'L':
        case'l':
            orientationController.setOrientation(OrientationController.Orientation.Landscape);
            break;
        }
    }

    void setScreenKeptOn(final boolean alwaysOn){
        // Window flags are changed on the UI thread, so the update is posted there and this method
        // returns before it takes effect.
        runOnUiThread(new Runnable() {
            public void run() {
                if (alwaysOn)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    String externalFilesDir()
    {
        return this.getExternalFilesDir(null).toString();
    }

    String versionName()
    {
        try{
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }catch(Exception e){
            // Any failure to look up the package info yields the fixed name "mobile" instead of
            // throwing.
            return "mobile";
        }
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationController = new OrientationController(this);
        orientationController.enable();
    }

    @Override protected void onDestroy() {
        orientationController.disable();
        super.onDestroy();
    }

    @Override public void onPause() {
        orientationController.disable();
        super.onPause();
    }

    @Override public void onResume() {
        orientationController.enable();
        super.onResume();
    }

    private OrientationController orientationController;

    private boolean nativeMethodsEnabled = false;
    private ArrayList<Integer> earlyMemoryWarnings = new ArrayList<Integer>();
    Lock mutex = new ReentrantLock();
};
