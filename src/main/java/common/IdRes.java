package common;

import com.evvelia.z2.receiptcamera.R;

/** The id resources that MainActivity and PrintCallback read, under their resource names. */
public final class IdRes {
    public static final int action_crop = R.id.action_crop;
    public static final int action_rotate_left = R.id.action_rotate_left;
    public static final int action_rotate_right = R.id.action_rotate_right;
    public static final int action_save_ps_jpg = R.id.action_save_ps_jpg;
    public static final int action_settings = R.id.action_settings;
    public static final int action_take_picture = R.id.action_take_picture;
    public static final int bottom_appbar = R.id.bottom_appbar;
    public static final int cropToggleButton = R.id.cropToggleButton;
    public static final int editTextCaption = R.id.editTextCaption;
    public static final int fab = R.id.fab;
    public static final int fromGallery = R.id.fromGallery;
    public static final int previewImageView = R.id.previewImageView;
    public static final int seekBarBrightness = R.id.seekBarBrightness;
    public static final int seekBarContrast = R.id.seekBarContrast;
    public static final int top_toolbar = R.id.top_toolbar;
}
