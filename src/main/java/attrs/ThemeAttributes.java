package attrs;

import android.content.Context;

import com.google.android.material.resources.MaterialAttributes;

/** Reads attribute values from a context's theme. */
public final class ThemeAttributes {

    /** The boolean the theme gives for attr, or defaultValue when it gives none. */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        return MaterialAttributes.resolveBoolean(context, attr, defaultValue);
    }
}
