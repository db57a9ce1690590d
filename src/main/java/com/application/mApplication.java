/*
 * Keeps app-wide state for the process: at startup it creates one SelfTestingParameters and one
 * ProfileInfo, stores itself in a static Context, and registers itself for activity lifecycle
 * callbacks. A static visibility flag is set by every activity resume and cleared only when an
 * activity whose local class name is "MainActivity" pauses. Release drops the parameters and Reset
 * replaces them with a new instance. A plain int state is stored beside them for callers to set
 * and read.
 */
package com.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.velveza.ald1704.ProfileInfo;
import com.velveza.ald1704.selfTesting.SelfTestingParameters;

public class mApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private SelfTestingParameters selfTestingParameters;
    private ProfileInfo profileInfo;
    private static Context sContext;
    private int SelfTestingParametersState= 0;
    /**
     * Static, so every instance and caller sees one flag; it starts false until the first resume.
     */
    private static boolean isInterestingActivityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        selfTestingParameters = new SelfTestingParameters();
        profileInfo = new ProfileInfo();
        // getContext returns null until this line has run in onCreate.
        sContext = this;
        // Registering itself is what routes resume and pause events to the handlers below.
        registerActivityLifecycleCallbacks(this);

    }

    @Override
    public Resources getResources() {
        return super.getResources();
    }

    public static Context getContext() {
        return sContext;
    }

    public ProfileInfo getProfileInfo() {
        getResources();
        return profileInfo;
    }
    public SelfTestingParameters getSelfTestingParameters() {
        return selfTestingParameters;
    }
    public void setSelfTestingParametersState(int State) {
        SelfTestingParametersState = State;
    }
    public int getSelfTestingParametersState() {
        return SelfTestingParametersState;
    }
    /**
     * After Release, getSelfTestingParameters returns null until Reset is called.
     */
    public void Release(){
        selfTestingParameters=null;
    }
    public void Reset(){
        selfTestingParameters = new SelfTestingParameters();
    }

    public boolean isInterestingActivityVisible() {
        return isInterestingActivityVisible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        isInterestingActivityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only MainActivity's pause clears the flag; if another activity resumes and then pauses,
        // the flag stays true.
        if (activity.getLocalClassName().equals("MainActivity")) {
            isInterestingActivityVisible = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
