/*
 * A base class for modules that need the Application and its current activity. Its constructor
 * registers activity lifecycle callbacks, which keep two weak references: the resumed activity,
 * cleared on pause, and the last resumed activity, cleared only on destroy. An activity that is
 * already resumed when the module is made is not seen until it resumes again.
 */
package io.quarara;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * A part of the SDK that works with the app: its Application, its displays and its current
 * activity, as the Application's activity callbacks report it.
 */
abstract class QuararaIOModule {
    private final @NonNull Application application;
    /**
     * Weak references let activities be collected, so get may return null even before the matching
     * callback runs.
     */
    private @NonNull WeakReference<Activity> resumedActivity = new WeakReference<>(null);
    private @NonNull WeakReference<Activity> lastActivity = new WeakReference<>(null);

    QuararaIOModule(@NonNull Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // A resume sets both references to the same activity.
                resumedActivity = new WeakReference<>(activity);
                lastActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                // Cleared only when the pausing activity is the recorded one, so the pause of any
                // other activity leaves it alone.
                if (resumedActivity.get() == activity) {
                    resumedActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Cleared only when the recorded activity is the one destroyed.
                if (lastActivity.get() == activity) {
                    lastActivity = new WeakReference<>(null);
                }
            }
        });
    }

    @NonNull
    Application getApplication() {
        return application;
    }

    @NonNull
    DisplayManager getDisplayManager() {
        // Looked up on each call rather than stored.
        return (DisplayManager) application.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * The activity in the foreground; null while none is resumed.
     */
    @Nullable
    Activity getActivity() {
        return resumedActivity.get();
    }

    /**
     * The activity last in the foreground, kept after it pauses; null once it is destroyed.
     */
    @Nullable
    Activity lastActivity() {
        return lastActivity.get();
    }

    /**
     * QuararaIO.stop calls this on each module.
     */
    abstract void cleanup();
}
