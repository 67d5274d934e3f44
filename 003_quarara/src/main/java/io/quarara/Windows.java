package io.quarara;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The root views of the app's windows, as the window manager holds them, in the order they were
 * added.
 */
final class Windows {
    private Windows() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    static List<View> getAll() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            Log.w("QuararaIO", "Can't read the app's windows", e);
            return Collections.emptyList();
        }
    }
}
