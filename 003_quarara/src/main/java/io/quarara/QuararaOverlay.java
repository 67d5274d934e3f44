package io.quarara;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * The SDK's own overlay view, which frames of the app leave out.
 */
final class QuararaOverlay extends View {
    QuararaOverlay(@NonNull Context context) {
        super(context);
    }
}
