package colors;

import android.content.Context;

import com.google.android.material.color.MaterialColors;

/** Theme colours and colour blending. */
public final class ThemeColors {

    /** The colour the context's theme gives for attr, or defaultValue when it gives none. */
    public static int getColor(Context context, int attr, int defaultValue) {
        return MaterialColors.getColor(context, attr, defaultValue);
    }

    /** overlay laid over background at the given fraction of its opacity. */
    public static int blend(int background, int overlay, float fraction) {
        return MaterialColors.layer(background, overlay, fraction);
    }

    /** overlay, with its own alpha, laid over background. */
    public static int composite(int background, int overlay) {
        return MaterialColors.layer(background, overlay);
    }
}
