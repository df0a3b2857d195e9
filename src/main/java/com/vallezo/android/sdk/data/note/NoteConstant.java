/*
 * Shared constants for the note feature: directory and file names, JSON keys, size limits, batch
 * counts, delays and default drawing values. Interface fields are implicitly public, static and
 * final, so every name here is a compile-time constant that other classes read directly.
 */
package com.vallezo.android.sdk.data.note;

import android.graphics.Color;

public interface NoteConstant {
    String LINK_DATA_DIR = "LINK_DATA";
    String COPY_NOTE_SHAPES_PATH = "COPY_NOTE_SHAPES_PATH";
    String NOTE_THUMBNAIL_DIR_NAME = "thumbnail";
    String NOTE_IMAGE_CAHCE_DIR_NAME = "images";
    String RICH_TEXT_HISTORY_FILE = "-history";
    String NOTE_CACHE_DIR_NAME = ".noteCache";

    String CLOUD_BACKUP_TEMP_FILE_FOLDER = "cloud_backup_temp";
    String CLOUD_BACKUP_FILE_SAVE_FOLDER = "cloud_backup";

    String NOTE_PAGE_SNAPSHOT_DATA_DIR = "note_page_snapshot_data_dir";
    String NOTE_PAGE_SNAPSHOT_CLIPBOARD_DATA = "NOTE_PAGE_SNAPSHOT_CLIPBOARD_DATA";
    String PRIVATE_CLIPBOARD_DATA_DIR = "PRIVATE_CLIPBOARD_DATA";

    /**
     * History caps: at most five rich text history entries in all and three for today.
     */
    int RICH_TEXT_HISTORY_MAX_COUNT = 5;
    int RICH_TEXT_TODAY_HISTORY_MAX_COUNT = 3;

    float LINK_RECT_STROKE_WIDTH = 2.0f;

    /**
     * Control the minimum refresh interval of report.
     */
    long REPORT_MIN_TIME_MS = 1000;
    /**
     * Same value as REPORT_MIN_TIME_MS but a separate constant, so changing one leaves the other
     * alone.
     */
    long REPORT_UPDATE_CLOUD_SIZE_TIME = 1000;

    String CLOUD = "cloud";
    String DRAFT_PAGE = "draftPage";
    String PAGE = "page";
    String SHAPE = "shape";
    String POINTS_PATH = "pointsPath";
    String MATRIX_VALUES = "matrixValues";
    String COPY_POINTS = "CopyPoints";

    String TYPE = "type";
    String ZOOM = "zoom";
    String TEXT = "Text";
    String SUPPORT_VERSION = "isSupportVersion";

    String KEY_QUIT_NOTE_CONTENT_DIRTY = "KEY_QUIT_NOTE_CONTENT_DIRTY";

    /**
     * Item type codes start at 100 and run in order: document, directory, page, file page.
     */
    int TYPE_DOC = 100;
    int TYPE_DIR = 101;
    int TYPE_PAGE = 102;
    int TYPE_FILE_PAGE = 103;

    float MIN_STROKE_WIDTH_FOR_ENABLE_ANTI_ALIAS = 2;

    /**
     * Both default colors are android.graphics.Color.BLACK, an opaque black ARGB int.
     */
    int FILL_DEFAULT_COLOR = Color.BLACK;
    float BITMAP_MIN_SIZE = 1.0f;//bitmap min width and height could be set
    float FILL_BITMAP_SCALE_VALUE = 0.75f;
    float FILL_RECT_EXPAND_BASE_VALUE = 1.0f;
    float FILL_WIDTH_EXTRA_SCALE = 2;

    float IMAGE_SHAPE_MIN_WIDTH = 100;
    float IMAGE_SHAPE_MIN_HEIGHT  = 100;

    // page in library or recent notes
    float THUMBNAIL_WIDTH_HEIGHT_SCALE = 0.75f;

    float VIEWPORT_SCALE_DEVIATION = 0.05f;

    int JUMP_BACKWARD = 1;
    int JUMP_FORWARD = 2;
    int JUMP_SPECIFIED = 3;

    /**
     * 10 * 1024 * 1024 is 10 MiB for a notebook file, and the attachment limit is twice that at 20
     * MiB.
     */
    int MAX_NOTE_BOOK_FILE_SIZE = 10 * 1024 * 1024;
    int MAX_NOTE_ATTACHMENT_FILE_SIZE = 20 * 1024 * 1024;
    int MAX_EXPORT_PAGE_SIZE_MM = 500;
    int MIN_EXPORT_PAGE_SIZE_MM = 100;
    int MAX_PRINT_NOTE_PAGE_COUNT = 100;

    /**
     * Java inlines these constant booleans into each class that reads them, so changing one means
     * recompiling every user.
     */
    boolean SHOW_ISOMETRIC = false;
    boolean fullRefreshWhenPage = false;
    boolean NOTE_POPUP_CAN_OUTSIDE_TOUCH = true;
    int DISABLE_FUN_BACK_DURATION = 400;

    int NORMAL_PEN_DEFAULT_SHAPE_LINE = 5;
    float PEN_STROKE_WIDTH_WITH_TILT_EXTRA_SCALE = 3;
    float BRUSH_STROKE_WIDTH_EXTRA_SCALE = 2;
    float CHARCOAL_STROKE_WIDTH_EXTRA_SCALE = 5;
    /**
     * Batch sizes: 1000 items for common batches and 500 when saving a note to PB.
     */
    int COMMON_BATCH_DATA_COUNT = 1000;
    int SAVE_NOTE_TO_PB_BATCH_DATA_COUNT = 500;

    int PAGE_PEN_RESUME_DELAY_TIME = 600;
    int COMMON_PEN_RESUME_DELAY_TIME_MS = 150;

    int COMMON_DEVICE_QUIT_FAST_MODE_DELAY_TIME_MS = 5000;

    int MAX_SHAPE_LAYER_COUNT = 5;
    int LIBRARY_FILTER_REFRESH_DELAY = 5000;
    int LIBRARY_LOAD_COUNT_ONCE = 500;
    int MIGRATE_LOAD_SHAPE_COUNT_ONCE = 1000;
    int MIGRATE_LOAD_RESOURCE_COUNT_ONCE = 1000;

    int NOTE_MODEL_PAGE_NAME_LIMIT_COUNT = 500;
    int SEARCH_RESULT_CONTENT_LENGTH = 10;
    int MAX_RECENT_BACKGROUND_COUNT = 12;
    int MAX_RECENT_PICTURES_SIZE = 20;
    int MAX_RECENT_TAG_SELECT_COUNT = 5;
    int LIMIT_PURGE_NOTE_COUNT_ONCE = 1000;
    int COLOR_DEVICE_PEN_RESUME_DELAY_TIME_MS = 500;

    int DELAY_RENDER_SHAPE_TIME_MS = 500;
    int RENDER_DELAY_AFTER_RAW_DASH_LINE_DRAW_TIME_MS = 300;
    long DELAY_SHOW_NOT_SUPPORT_VERSION_TIME_MS = 500;

    int ERASE_DELAY_RESUME_PEN_TIME = 500;

    int REPORT_PAGE_TIME = 2000;
    int COMMON_REPORT_TIME_MS = 1000;//common report time

    int STROKE_ERASE_TOUCH_POINT_COUNT_THRESHOLD = 4;

    int SAVE_PAGE_THUMBNAIL_RENDER_TIME_MS_THRESHOLD = 500;
    int SHOW_RENDER_LOADING_TIME_MS = 3000;

    // note shape max json size
    int MAX_SHAPES_JSON_SIZE = 20 * 1024 * 1024;
    /**
     * Estimated JSON sizes per shape kind, in the same unit as MAX_SHAPES_JSON_SIZE. A 100-point
     * pen shape at 205 per point comes to 20500, and an edit text shape with 40 chars comes to
     * 3850 + 40 * 5 = 4050.
     */
    int PEN_SHAPE_JSON_SIZE_PER_POINT = 205;

    int EDIT_TEXT_SHAPE_BASE_JSON_SIZE = 3850;
    int EDIT_TEXT_SHAPE_JSON_SIZE_PER_CHAR = 5;
    int IMAGE_SHAPE_JSON_SIZE = 3950;
    int GRAPHICAL_SHAPE_JSON_SIZE = 3065;
    int BASE_SHAPE_JSON_SIZE = 2700;
    /**
     * 1024 * 1024, which is 1 MiB when counted in bytes.
     */
    int NOTE_COVER_MAX_SIZE = 1024 * 1024;

    int SHAPE_REGULAR_POLYGON_SIZE_NUM = 5;
    int SHAPE_REGULAR_HEXAGON_SIZE_NUM = 6;


    int GRAPHICS_DEFAULT_SHAPE_TYPE = 7;

    int GRAPHICS_DEFAULT_COLOR = Color.BLACK;

    float HWR_NEARBY_DISTANCE = 15;

}
