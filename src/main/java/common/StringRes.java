package common;

import com.evvelia.z2.receiptcamera.R;

/** The string resources that MainActivity and PrintCallback read, under their resource names. */
public final class StringRes {
    public static final int bluetooth_connect_permission_required = R.string.bluetooth_connect_permission_required;
    public static final int cant_create_img_file = R.string.cant_create_img_file;
    public static final int cant_load_photo = R.string.cant_load_photo;
    public static final int cant_retrieve_picture = R.string.cant_retrieve_picture;
    public static final int capture_deleted = R.string.capture_deleted;
    public static final int crop_aspect_ratio_error = R.string.crop_aspect_ratio_error;
    public static final int crop_photo_warning = R.string.crop_photo_warning;
    public static final int enable_bluetooth = R.string.enable_bluetooth;
    public static final int err_preview_not_available = R.string.err_preview_not_available;
    public static final int err_resolve_uri = R.string.err_resolve_uri;
    public static final int error_communicating_with_printer = R.string.error_communicating_with_printer;
    public static final int error_rendering_preview = R.string.error_rendering_preview;
    public static final int error_scaling_image_for_print = R.string.error_scaling_image_for_print;
    public static final int has_no_bluetooth_adapter = R.string.has_no_bluetooth_adapter;
    public static final int picture_saved = R.string.picture_saved;
    public static final int select_valid_printer = R.string.select_valid_printer;
    public static final int sending_image_to_printer = R.string.sending_image_to_printer;
    public static final int take_picture_first = R.string.take_picture_first;
    public static final int warn_camera_permission = R.string.warn_camera_permission;
    public static final int warn_storage_permission = R.string.warn_storage_permission;
}
