package io.quarara;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point: the app starts it with its Application, then makes sessions.
 */
public final class QuararaIO {
    private static @Nullable QuararaIO instance;

    private final @NonNull Application application;
    private final @NonNull FrameLoopManager frameLoopManager;
    private final @NonNull List<QuararaIOModule> modules = new ArrayList<>();
    private @Nullable Session session;

    private QuararaIO(@NonNull Application application) {
        this.application = application;
        frameLoopManager = new FrameLoopManager(application);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            modules.add(new FullDeviceCaptureManager(application, frameLoopManager));
        }
    }

    /**
     * Starts the SDK in the app; a second call returns the running instance.
     */
    @NonNull
    public static QuararaIO start(@NonNull Application application) {
        if (instance == null) {
            instance = new QuararaIO(application);
        }
        return instance;
    }

    static QuararaIO instance() {
        return instance;
    }

    /**
     * Makes a new session, ending the one before it; the frame loop and the modules listen to it.
     */
    @NonNull
    public Session startSession() {
        if (session != null) {
            session.end();
        }
        List<Session.Listener> listeners = new ArrayList<>();
        listeners.add(frameLoopManager);
        for (QuararaIOModule module : modules) {
            if (module instanceof Session.Listener) {
                listeners.add((Session.Listener) module);
            }
        }
        session = new Session(listeners);
        session.didUpdate();
        return session;
    }

    /**
     * Ends the session and the modules' work; the next start begins afresh.
     */
    public void stop() {
        if (session != null) {
            session.end();
        }
        for (QuararaIOModule module : modules) {
            module.cleanup();
        }
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Brings the app's launch activity up in a new task.
     */
    void launchApp() {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }
}
