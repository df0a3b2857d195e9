/*
 * Collects the string ids for note-editor menu entries, toolbar actions, gesture switches, sort
 * orders, paper sizes and guide steps as public static final String constants, grouped only by the
 * section comments. No method here reads or combines them; other code names an entry through a
 * constant. Each one is a compile-time constant, so its value is copied into any class that uses
 * it when that class is compiled, and it can serve as a case label in a switch on strings. Most
 * values spell their constant's name exactly, but the meeting AI id and several rich text ids
 * carry shorter values, so matching must go by value.
 */
package com.vallezo.android.sdk.data.note.menu;

/**
 * Holds no instance state and declares no constructor, so the compiler supplies a default public
 * one; every member is a static constant read through the class name. Because values are inlined
 * at compile time, editing one here only reaches classes recompiled against the new text.
 */
public class NoteMenuId {
    // main menu
    public static final String MORE = "MORE";
    /**
     * Every value in this main menu group equals its constant's name except NOTE_MEETING_AI, so
     * text read back as, say, "ART" equals ART under equals.
     */
    public static final String ART = "ART";
    public static final String COLOR = "COLOR";
    public static final String ERASER = "ERASER";
    public static final String EXPAND_DEFAULT = "EXPAND_DEFAULT";
    public static final String EXPAND_CUSTOM = "EXPAND_CUSTOM";
    public static final String EXPAND_CLIP = "EXPAND_CLIP";
    public static final String FUN_MORE = "FUN_MORE";
    public static final String HEIGHT_EXPAND = "HEIGHT_EXPAND";
    public static final String LAYER = "LAYER";
    public static final String AI = "AI";
    /**
     * The value drops the NOTE_ prefix and is "MEETING_AI", so the text "NOTE_MEETING_AI" matches
     * nothing. It also differs from AI, whose value is just "AI".
     */
    public static final String NOTE_MEETING_AI = "MEETING_AI";
    public static final String NOTE_BACKWARD = "NOTE_BACKWARD";
    public static final String NOTE_FORWARD = "NOTE_FORWARD";
    public static final String PEN = "PEN";
    public static final String REDO = "REDO";
    public static final String REFRESH = "REFRESH";
    public static final String RECOGNIZE_IN_BACKGROUND = "RECOGNIZE_IN_BACKGROUND";
    public static final String RECOGNIZE_WITH_LINEBREAK = "RECOGNIZE_WITH_LINEBREAK";
    public static final String SAVE = "SAVE";
    public static final String SEARCH = "SEARCH";
    public static final String SELECTION = "SELECTION";
    public static final String SELECTION_AI = "SELECTION_AI";
    public static final String TOOLBOX = "TOOLBOX";
    public static final String TEXT_RECOGNITION = "TEXT_RECOGNITION";
    public static final String TEXT_INPUT = "TEXT_INPUT";
    public static final String TOUCH_CONTROL = "TOUCH_CONTROL";
    public static final String UNDO = "UNDO";
    public static final String WIDTH_EXPAND = "WIDTH_EXPAND";
    /**
     * "WIDTH_HEIGHT_EXPAND" starts with "WIDTH_" and ends with "HEIGHT_EXPAND", so a prefix test
     * on "WIDTH" or a suffix test on "HEIGHT_EXPAND" also hits WIDTH_EXPAND or HEIGHT_EXPAND; only
     * an exact comparison keeps the three apart.
     */
    public static final String WIDTH_HEIGHT_EXPAND = "WIDTH_HEIGHT_EXPAND";
    public static final String ORIGIN = "ORIGIN";
    public static final String AMPLIFICATION_ZOOM = "AMPLIFICATION_ZOOM";
    public static final String NARROW_ZOOM = "NARROW_ZOOM";
    public static final String ZOOM_MENU = "ZOOM_MENU";
    public static final String CANVAS_EDITOR = "CANVAS_EDITOR";

    // insert menu
    public static final String INSERT_MENU = "INSERT_MENU";
    public static final String INSERT_IMAGE = "INSERT_IMAGE";
    /**
     * Unlike its neighbours this id carries an ACTION_ prefix, so it must be matched as the full
     * string "ACTION_INSERT_TEXT".
     */
    public static final String ACTION_INSERT_TEXT = "ACTION_INSERT_TEXT";
    public static final String INSERT_ATTACHMENT = "INSERT_ATTACHMENT";
    public static final String INSERT_LINK_URL = "INSERT_LINK_URL";
    public static final String INSERT_VOICE = "INSERT_VOICE";
    /**
     * "INSERT_TAKE_PHOTO" differs from the multimedia TAKE_PHOTO value "TAKE_PHOTO", so a switch
     * case on one does not catch the other.
     */
    public static final String INSERT_TAKE_PHOTO = "INSERT_TAKE_PHOTO";

    // function
    public static final String FULL_SCREEN = "FULL_SCREEN";
    public static final String SHARE = "SHARE";
    public static final String PAGE_ADD = "PAGE_ADD";
    public static final String PAGE_REMOVE = "PAGE_REMOVE";
    public static final String PAGE_TITLE = "PAGE_TITLE";
    public static final String PAGE_PREV = "PAGE_PREV";
    public static final String PAGE_NEXT = "PAGE_NEXT";
    /**
     * STUDY, WORK, LIFE and MEETING are distinct from TEXT_STUDY and TEXT_WORK below. "MEETING_AI"
     * begins with "MEETING", so a prefix test on "MEETING" would also match NOTE_MEETING_AI.
     */
    public static final String STUDY = "STUDY";
    public static final String WORK = "WORK";
    public static final String LIFE = "LIFE";
    public static final String MEETING = "MEETING";
    public static final String SPACING = "SPACING";

    // catalog menu
    public static final String CATALOG_TAG = "CATALOG_TAG";
    public static final String CATALOG_PAGE = "CATALOG_PAGE";
    public static final String CATALOG_SYLLABUS = "CATALOG_SYLLABUS";
    public static final String CATALOG_BOOK_MARK = "CATALOG_BOOK_MARK";
    public static final String ACTION_ADD_DOC_TOC = "ACTION_ADD_DOC_TOC";
    public static final String ACTION_ADD_SUB_TOC = "ACTION_ADD_SUB_TOC";
    public static final String ACTION_EDIT_TOC = "ACTION_EDIT_TOC";
    public static final String ACTION_DELETE_TOC = "ACTION_DELETE_TOC";
    public static final String ACTION_ADD_BOOKMARK = "ACTION_ADD_BOOKMARK";
    public static final String ACTION_COPY_CURRENT_PAGE = "ACTION_COPY_CURRENT_PAGE";
    public static final String ACTION_PASTE = "ACTION_PASTE";
    /**
     * ACTION_PASTE is a prefix of both ACTION_PASTE_AS_PREV_PAGE and ACTION_PASTE_AS_NEXT_PAGE, so
     * startsWith("ACTION_PASTE") matches all three, while equals separates them.
     */
    public static final String ACTION_PASTE_AS_PREV_PAGE = "ACTION_PASTE_AS_PREV_PAGE";
    public static final String ACTION_PASTE_AS_NEXT_PAGE = "ACTION_PASTE_AS_NEXT_PAGE";
    /**
     * The value is spelled "ACTION_PAST_LINK", without the E of ACTION_PASTE, so it falls outside
     * a prefix test on "ACTION_PASTE" and matches only this exact text.
     */
    public static final String ACTION_PAST_LINK = "ACTION_PAST_LINK";

    // insert menu
    public static final String INSERT_TIME = "INSERT_TIME";
    /**
     * These ids share the insert menu label with the group above, but grouping in this file exists
     * only in comments; no field ties an id to a menu.
     */
    public static final String TEXT_RETURN = "TEXT_RETURN";
    public static final String TEXT_DELETE = "TEXT_DELETE";
    public static final String TEXT_COPY = "TEXT_COPY";
    public static final String TEXT_PASTE = "TEXT_PASTE";
    public static final String TEXT_FONT = "TEXT_FONT";
    public static final String TEXT_WORK = "TEXT_WORK";
    public static final String TEXT_STUDY = "TEXT_STUDY";
    public static final String TEXT_MORE = "TEXT_MORE";
    /**
     * "COMMON" ends both "TEXT_COMMON" and "DRAFT_COMMON", and "RECENT" ends "TEXT_RECENT", so a
     * suffix test cannot tell these apart from the template ids RECENT and COMMON.
     */
    public static final String TEXT_RECENT= "TEXT_RECENT";
    public static final String TEXT_COMMON= "TEXT_COMMON";
    /**
     * "TEXT_SIZE" is a different string from RICH_TEXT_FONT_SIZE, whose value is "FONT_SIZE".
     */
    public static final String TEXT_SIZE= "TEXT_SIZE";
    public static final String ONE_STROKE_FORMING = "ONE_STROKE_FORMING";

    // input menu
    public static final String INSERT_LINK_NOTE = "INSERT_LINK_NOTE";
    /**
     * With INSERT_LINK_URL above, three ids start with "INSERT_LINK_", so each has to be compared
     * whole.
     */
    public static final String INSERT_LINK_DOCUMENT = "INSERT_LINK_DOCUMENT";

    // draft menu
    public static final String DRAFT_COMMON = "DRAFT_COMMON";
    public static final String DRAFT_BOOKMARK = "DRAFT_BOOKMARK";

    // template
    public static final String RECENT = "RECENT";
    /**
     * RECENT and COMMON hold the bare words, which are suffixes of TEXT_RECENT, TEXT_COMMON and
     * DRAFT_COMMON; compare by equals.
     */
    public static final String COMMON = "COMMON";

    // TOC menu
    public static final String FILL_COLOR = "FILL_COLOR";
    /**
     * ALIGN is the plain string "ALIGN", while SELECTION_ALIGN and RICH_TEXT_ALIGN hold longer
     * values. ALIGN_LEFT, ALIGN_CENTER and ALIGN_RIGHT here are separate from the SELECTION_ALIGN_
     * ids further down.
     */
    public static final String ALIGN = "ALIGN";
    public static final String MOVE_TO = "MOVE_TO";
    public static final String MOVE_LEFT = "MOVE_LEFT";
    public static final String MOVE_RIGHT = "MOVE_RIGHT";
    /**
     * "DASH_DELETE" is the ending of GUIDE_RECOGNIZE_DASH_DELETE's value, so an endsWith test
     * would match both.
     */
    public static final String DASH_DELETE = "DASH_DELETE";
    public static final String ALIGN_LEFT = "ALIGN_LEFT";
    public static final String ALIGN_CENTER = "ALIGN_CENTER";
    public static final String ALIGN_RIGHT = "ALIGN_RIGHT";
    /**
     * SIZE_DEFAULT sits in this group, yet startsWith("SIZE_") matches it together with every
     * paper size id below.
     */
    public static final String SIZE_DEFAULT = "SIZE_DEFAULT";

    // layer
    public static final String LAYER_SELECT_ALL = "LAYER_SELECT_ALL";
    /**
     * The eight layer ids all start with "LAYER_", while the main-menu LAYER is just "LAYER", so a
     * prefix test on "LAYER_" leaves LAYER out. The extra spaces before some values do not change
     * them.
     */
    public static final String LAYER_SHOW = "LAYER_SHOW";
    public static final String LAYER_HIDE = "LAYER_HIDE";
    public static final String LAYER_ALPHA = "LAYER_ALPHA";
    public static final String LAYER_DELETE = "LAYER_DELETE";
    public static final String LAYER_LOCK =  "LAYER_LOCK";
    public static final String LAYER_MERGE = "LAYER_MERGE";
    public static final String LAYER_LINK =   "LAYER_LINK";

    // size of paper
    public static final String SIZE_A3 = "SIZE_A3";
    /**
     * The paper size values equal their constant names; for example SIZE_ON_BIG_16 is
     * "SIZE_ON_BIG_16".
     */
    public static final String SIZE_A4 = "SIZE_A4";
    public static final String SIZE_ON_16 = "SIZE_ON_16";
    public static final String SIZE_ON_32 = "SIZE_ON_32";
    public static final String SIZE_ON_8 = "SIZE_ON_8";
    public static final String SIZE_ON_BIG_16 = "SIZE_ON_BIG_16";
    public static final String SIZE_ON_BIG_32 = "SIZE_ON_BIG_32";
    public static final String SIZE_ENVELOPE_6 = "SIZE_ENVELOPE_6";
    public static final String SIZE_ENVELOPE_7 = "SIZE_ENVELOPE_7";

    // style of paper
    public static final String UNIVERSAL = "UNIVERSAL";
    /**
     * TEMPLATE is "TEMPLATE" and differs from RICH_TEXT_TEMPLATE's "RICH_TEXT_TEMPLATE".
     */
    public static final String TRADITIONAL = "TRADITIONAL";
    public static final String SIMPLIFIED = "SIMPLIFIED";
    public static final String ORIENTATION = "ORIENTATION";
    public static final String TEMPLATE = "TEMPLATE";

    // zoom
    public static final String CUSTOM_MENU = "CUSTOM_MENU";
    /**
     * The FIT_ ids end in "_ZOOM", as do AMPLIFICATION_ZOOM, NARROW_ZOOM, TWO_FINGER_ZOOM and
     * GUIDE_GESTURE_ZOOM in other groups, so a suffix test on "_ZOOM" spans several groups.
     */
    public static final String FIT_CANVAS_ZOOM = "FIT_CANVAS_ZOOM";
    public static final String FIT_SCREEN_ZOOM = "FIT_SCREEN_ZOOM";
    public static final String FIT_WIDTH_ZOOM = "FIT_WIDTH_ZOOM";
    public static final String FIT_HEIGHT_ZOOM = "FIT_HEIGHT_ZOOM";
    public static final String FREE_SCALE_ZOOM = "FREE_SCALE_ZOOM";
    public static final String SEEK_PROGRESS_ZOOM = "SEEK_PROGRESS_ZOOM";

    // multimedia
    public static final String AUDIO_LIST = "AUDIO_LIST";
    /**
     * TAKE_PHOTO here is "TAKE_PHOTO", separate from INSERT_TAKE_PHOTO in the insert menu.
     */
    public static final String TAKE_PHOTO = "TAKE_PHOTO";
    public static final String PICK_UP = "PICK_UP";

    // selection
    public static final String SELECTION_TAG = "SELECTION_TAG";
    /**
     * Every id from here to SELECTION_RECT_INTERSECT_MODE starts with "SELECTION_", and so does
     * SELECTION_AI in the main menu, so a prefix test cannot tell the selection groups apart.
     */
    public static final String SELECTION_LINK = "SELECTION_LINK";
    public static final String SELECTION_PAGE_TITLE = "SELECTION_PAGE_TITLE";
    public static final String SELECTION_RECTANGLE = "SELECTION_RECTANGLE";
    public static final String SELECTION_FREE = "SELECTION_FREE";
    public static final String SELECTION_SMART = "SELECTION_SMART";
    public static final String SELECTION_ROTATE = "SELECTION_ROTATE";
    public static final String SELECTION_DELETE = "SELECTION_DELETE";
    public static final String SELECTION_COPY = "SELECTION_COPY";
    public static final String SELECTION_CUT = "SELECTION_CUT";
    public static final String SELECTION_PASTE = "SELECTION_PASTE";
    public static final String SELECTION_EDIT = "SELECTION_EDIT";
    public static final String SELECTION_UNDO = "SELECTION_UNDO";
    public static final String SELECTION_REDO = "SELECTION_REDO";
    /**
     * "SELECTION_EDIT" is a prefix of both SELECTION_EDIT_CANCEL and SELECTION_EDIT_CONFIRM; only
     * equals singles out SELECTION_EDIT.
     */
    public static final String SELECTION_EDIT_CANCEL = "SELECTION_EDIT_CANCEL";
    public static final String SELECTION_EDIT_CONFIRM = "SELECTION_EDIT_CONFIRM";
    public static final String SELECTION_COLOR = "SELECTION_COLOR";
    public static final String SELECTION_MORE = "SELECTION_MORE";
    public static final String SELECTION_UPDATE = "SELECTION_UPDATE";

    // rotate
    public static final String SELECTION_ROTATE_90_CW= "SELECTION_ROTATE_90_CW";
    /**
     * "SELECTION_ROTATE_90_CW" is a prefix of "SELECTION_ROTATE_90_CWW", and SELECTION_ROTATE is a
     * prefix of both, so startsWith on the shortest matches all three.
     */
    public static final String SELECTION_ROTATE_90_CWW= "SELECTION_ROTATE_90_CWW";
    public static final String SELECTION_XAXIS_MIRROR= "SELECTION_XAXIS_MIRROR";
    public static final String SELECTION_YAXIS_MIRROR= "SELECTION_YAXIS_MIRROR";

    // backward and forward
    public static final String SELECTION_PREV_PAGE = "SELECTION_PREV_PAGE";
    /**
     * SELECTION_PREV_PAGE and SELECTION_NEXT_PAGE differ from PAGE_PREV and PAGE_NEXT, which put
     * the word order the other way round.
     */
    public static final String SELECTION_NEXT_PAGE = "SELECTION_NEXT_PAGE";
    public static final String SELECTION_RETURN = "SELECTION_RETURN";
    public static final String SELECTION_CLONE = "SELECTION_CLONE";
    public static final String SELECTION_ALL_SELECT = "SELECTION_ALL_SELECT";

    // selection align
    public static final String SELECTION_ALIGN = "SELECTION_ALIGN";
    /**
     * SELECTION_ALIGN is a prefix of the six SELECTION_ALIGN_ ids that follow it.
     */
    public static final String SELECTION_ALIGN_LEFT = "SELECTION_ALIGN_LEFT";
    public static final String SELECTION_ALIGN_RIGHT = "SELECTION_ALIGN_RIGHT";
    public static final String SELECTION_ALIGN_CENTER_HORIZONTAL = "SELECTION_ALIGN_CENTER_HORIZONTAL";
    public static final String SELECTION_ALIGN_TOP = "SELECTION_ALIGN_TOP";
    public static final String SELECTION_ALIGN_BOTTOM = "SELECTION_ALIGN_BOTTOM";
    public static final String SELECTION_ALIGN_CENTER_VERTICAL = "SELECTION_ALIGN_CENTER_VERTICAL";
    /**
     * The two mode ids sit under the align heading but share only the "SELECTION_" prefix with it.
     */
    public static final String SELECTION_INCLUSIVE_ALL_MODE = "SELECTION_INCLUSIVE_ALL_MODE";
    public static final String SELECTION_RECT_INTERSECT_MODE = "SELECTION_RECT_INTERSECT_MODE";

    // search
    public static final String SEARCH_TAG = "SEARCH_TAG";
    /**
     * SEARCH is "SEARCH" and each id here starts with "SEARCH_"; RICH_TEXT_SEARCH is separate.
     */
    public static final String SEARCH_PAGE = "SEARCH_PAGE";
    public static final String SEARCH_MARK = "SEARCH_MARK";
    public static final String SEARCH_SCRIBBLE = "SEARCH_SCRIBBLE";

    // gesture
    public static final String FINGER_TURN_PAGE = "FINGER_TURN_PAGE";
    /**
     * "PAGE_TURN" appears inside four ids in this group, namely DISABLE_FINGER_PAGE_TURN,
     * DISABLE_PAGE_TURN, SINGLE_FINGER_PAGE_TURN_ENABLE and TWO_FINGER_PAGE_TURN_ENABLE, while
     * FINGER_TURN_PAGE puts the words the other way round.
     */
    public static final String TWO_FINGER_ZOOM = "TWO_FINGER_ZOOM";
    public static final String PEN_TOUCH_PAGING = "PEN_TOUCH_PAGING";
    public static final String GUIDE_GESTURE_ZOOM = "GUIDE_GESTURE_ZOOM";
    /**
     * The two MARK ids end in _1 and _2 and differ from GUIDE_RECOGNIZE_MARK further down, which
     * lacks "TEXT_".
     */
    public static final String GUIDE_TEXT_RECOGNIZE_MARK_1 = "GUIDE_TEXT_RECOGNIZE_MARK_1";
    public static final String GUIDE_TEXT_RECOGNIZE_MARK_2 = "GUIDE_TEXT_RECOGNIZE_MARK_2";
    public static final String GUIDE_TEXT_RECOGNIZE_JOIN_LINE = "GUIDE_TEXT_RECOGNIZE_JOIN_LINE";
    public static final String GUIDE_TEXT_RECOGNIZE_INSERT_LINE = "GUIDE_TEXT_RECOGNIZE_INSERT_LINE";
    public static final String GUIDE_TEXT_RECOGNIZE_DELETE = "GUIDE_TEXT_RECOGNIZE_DELETE";
    public static final String GUIDE_TEXT_RECOGNIZE_REMOVE_MARK = "GUIDE_TEXT_RECOGNIZE_REMOVE_MARK";
    public static final String GUIDE_RECOGNIZE_ONE_STROKE = "GUIDE_RECOGNIZE_ONE_STROKE";
    public static final String DOUBLE_TAP_RECOGNITION = "DOUBLE_TAP_RECOGNITION";
    public static final String CIRCLE_MARK_RECOGNITION = "CIRCLE_MARK_RECOGNITION";
    public static final String NAVIGATE_CANVAS_WITH_TWO_FINGER = "NAVIGATE_CANVAS_WITH_TWO_FINGER";
    public static final String SINGLE_FINGER_PAGE_TURN_ENABLE = "SINGLE_FINGER_PAGE_TURN_ENABLE";
    public static final String TWO_FINGER_PAGE_TURN_ENABLE = "TWO_FINGER_PAGE_TURN_ENABLE";
    /**
     * Seven ids in this group start with "DISABLE_".
     */
    public static final String DISABLE_BACK = "DISABLE_BACK";
    public static final String DISABLE_FINGER_PAGE_TURN = "DISABLE_FINGER_PAGE_TURN";
    /**
     * "MARK_RECOGNITION" is the ending of "CIRCLE_MARK_RECOGNITION", so endsWith would match both.
     */
    public static final String MARK_RECOGNITION = "MARK_RECOGNITION";
    public static final String DISABLE_STATE_BAR = "DISABLE_STATE_BAR";
    public static final String DISABLE_TOUCH = "DISABLE_TOUCH";
    public static final String DISABLE_PAGE_TURN = "DISABLE_PAGE_TURN";
    public static final String DISABLE_BOTTOM_GESTURE = "DISABLE_BOTTOM_GESTURE";
    public static final String DISABLE_SIDE_GESTURE = "DISABLE_SIDE_GESTURE";

    // general
    public static final String SYNC = "SYNC";
    /**
     * SYNC and COVER are the bare words; RICH_TEXT_SYNC and PREVIEW_COVER hold longer values.
     * CUSTOM is a prefix of CUSTOM_MENU.
     */
    public static final String COVER = "COVER";
    public static final String BORDER = "BORDER";
    public static final String BREAK_LINE = "BREAK_LINE";
    public static final String CUSTOM = "CUSTOM";
    public static final String OTHER = "OTHER";

    // view preview
    public static final String PREVIEW_DELETE = "PREVIEW_DELETE";
    /**
     * The nine preview ids each start with "PREVIEW_" and differ from the unprefixed ADD, COPY,
     * SHARE and COVER forms used elsewhere.
     */
    public static final String PREVIEW_ADD = "PREVIEW_ADD";
    public static final String PREVIEW_COPY = "PREVIEW_COPY";
    public static final String PREVIEW_PASTE = "PREVIEW_PASTE";
    public static final String PREVIEW_FULL_SCREEN = "PREVIEW_FULL_SCREEN";
    public static final String PREVIEW_SHARE = "PREVIEW_SHARE";
    public static final String PREVIEW_COVER = "PREVIEW_COVER";
    public static final String PREVIEW_RETURN = "PREVIEW_RETURN";
    public static final String PREVIEW_SELECT_ALL = "PREVIEW_SELECT_ALL";

    // file sort
    public static final String NOTE_FILE_SORT_NAME_DES = "NOTE_FILE_SORT_NAME_DES";
    /**
     * Each sort key comes as a _DES and _ASC pair, four ids for file sort and four for tag sort.
     */
    public static final String NOTE_FILE_SORT_NAME_ASC = "NOTE_FILE_SORT_NAME_ASC";
    public static final String NOTE_FILE_SORT_TIME_DES = "NOTE_FILE_SORT_TIME_DES";
    public static final String NOTE_FILE_SORT_TIME_ASC = "NOTE_FILE_SORT_TIME_ASC";

    // tag sort
    public static final String NOTE_TAG_SORT_TIME_DES = "NOTE_TAG_SORT_TIME_DES";
    /**
     * The tag sort values start with "NOTE_TAG_SORT_" and the file sort values with
     * "NOTE_FILE_SORT_", so the two sets never share a prefix beyond "NOTE_".
     */
    public static final String NOTE_TAG_SORT_TIME_ASC = "NOTE_TAG_SORT_TIME_ASC";
    public static final String NOTE_TAG_SORT_PAGE_DES = "NOTE_TAG_SORT_PAGE_DES";
    public static final String NOTE_TAG_SORT_PAGE_ASC = "NOTE_TAG_SORT_PAGE_ASC";

    // pen group
    public static final String GRAPHICAL = "GRAPHICAL";
    public static final String CALLIGRAPHY = "CALLIGRAPHY";

    // enter to exit
    public static final String TOGGLE_PEN_STATE = "TOGGLE_PEN_STATE";
    /**
     * These values equal their constant names, for example "STYLUS_SETTINGS".
     */
    public static final String TOGGLE_FAST_HIGHLIGHT = "TOGGLE_FAST_HIGHLIGHT";
    public static final String STYLUS_SETTINGS = "STYLUS_SETTINGS";

    // rich text editor
    public static final String RICH_TEXT_SAVE = "RICH_TEXT_SAVE";
    public static final String RICH_TEXT_MORE = "RICH_TEXT_MORE";
    public static final String RICH_TEXT_FONT_FAMILY = "FONT_FAMILY";
    public static final String RICH_TEXT_FONT_SIZE = "FONT_SIZE";
    public static final String RICH_TEXT_TEXT_STYLE = "TEXT_STYLE";
    public static final String RICH_TEXT_RESET = "RESET";
    public static final String RICH_TEXT_TODO = "TODO";
    public static final String RICH_TEXT_TAG = "RICH_TEXT_TAG";
    public static final String RICH_TEXT_SYNC = "RICH_TEXT_SYNC";
    public static final String RICH_TEXT_TEMPLATE = "RICH_TEXT_TEMPLATE";
    public static final String RICH_TEXT_SHARE = "RICH_TEXT_SHARE";
    public static final String RICH_TEXT_RECORD = "RICH_TEXT_RECORD";
    public static final String RICH_TEXT_INSERT = "RICH_TEXT_INSERT";
    public static final String RICH_TEXT_SEARCH = "RICH_TEXT_SEARCH";
    public static final String RICH_TEXT_UNDO = "RICH_TEXT_UNDO";
    public static final String RICH_TEXT_REDO = "RICH_TEXT_REDO";
    public static final String RICH_TEXT_INDENT = "RICH_TEXT_INDENT";
    public static final String RICH_TEXT_SPACING = "RICH_TEXT_SPACING";
    public static final String RICH_TEXT_LIST = "RICH_TEXT_LIST";
    /**
     * The value is "TEXT_HEADING", not "RICH_TEXT_HEADING".
     */
    public static final String RICH_TEXT_HEADING = "TEXT_HEADING";
    public static final String RICH_TEXT_AI_RECOG = "RICH_TEXT_AI_RECOG";
    public static final String RICH_TEXT_ALIGN = "RICH_TEXT_ALIGN";
    public static final String RICH_TEXT_DIRECTION = "RICH_TEXT_DIRECTION";
    /**
     * Both values here drop the prefix, giving "STATISTICS" and "CLEAR_FORMAT".
     */
    public static final String RICH_TEXT_STATISTICS = "STATISTICS";
    public static final String RICH_TEXT_CLEAR_FORMAT = "CLEAR_FORMAT";
    public static final String RICH_TEXT_CUSTOM_MENU = "RICH_TEXT_CUSTOM_MENU";
    public static final String RICH_TEXT_HISTORY = "RICH_TEXT_HISTORY";
    /**
     * BOLD through NESTED_LIST carry plain values with no RICH_TEXT_ prefix, and INDENT_LEFT and
     * INDENT_RIGHT differ from RICH_TEXT_INDENT.
     */
    public static final String BOLD = "BOLD";
    public static final String ITALIC = "ITALIC";
    public static final String UNDERLINE = "UNDERLINE";
    public static final String INDENT_LEFT = "INDENT_LEFT";
    public static final String INDENT_RIGHT = "INDENT_RIGHT";
    public static final String NESTED_LIST = "NESTED_LIST";

    /**
     * GUIDE_RECOGNIZE_MARK and GUIDE_RECOGNIZE_DASH_DELETE sit outside any heading; their values
     * match their names.
     */
    public static final String GUIDE_RECOGNIZE_MARK = "GUIDE_RECOGNIZE_MARK";
    public static final String GUIDE_RECOGNIZE_DASH_DELETE = "GUIDE_RECOGNIZE_DASH_DELETE";
    public static final String SWITCH_LEFT_RIGHT = "SWITCH_LEFT_RIGHT";

    // export
    public static final String GUIDE_EXPORT_START = "GUIDE_EXPORT_START";
    /**
     * All export guide ids start with "GUIDE_EXPORT_", which sets them apart from
     * GUIDE_IMPORT_SELECT_PAGE.
     */
    public static final String GUIDE_EXPORT_FORMAT_NOTE = "GUIDE_EXPORT_FORMAT_NOTE";
    public static final String GUIDE_EXPORT_FORMAT_TXT = "GUIDE_EXPORT_FORMAT_TXT";
    public static final String GUIDE_EXPORT_SELECT_PAGE = "GUIDE_EXPORT_SELECT_PAGE";

    public static final String GUIDE_EXPORT_BITMAP_PDF = "GUIDE_EXPORT_BITMAP_PDF";

    public static final String GUIDE_EXPORT_VECTOR_PDF = "GUIDE_EXPORT_VECTOR_PDF";

    public static final String GUIDE_EXPORT_SINGLE_PNG = "GUIDE_EXPORT_SINGLE_PNG";

    public static final String GUIDE_EXPORT_VISIBLE_LAYER = "GUIDE_EXPORT_VISIBLE_LAYER";
    public static final String GUIDE_EXPORT_ALL_LAYER = "GUIDE_EXPORT_ALL_LAYER";

    // import
    public static final String GUIDE_IMPORT_SELECT_PAGE = "GUIDE_IMPORT_SELECT_PAGE";

    /**
     * The OPEN and CLOSE audio ids differ only in their last word, so they are told apart by exact
     * comparison.
     */
    public static final String GUIDE_AUDIO_BACKGROUND_RECORD_OPEN = "GUIDE_AUDIO_BACKGROUND_RECORD_OPEN";
    public static final String GUIDE_AUDIO_BACKGROUND_RECORD_CLOSE = "GUIDE_AUDIO_BACKGROUND_RECORD_CLOSE";
    public static final String GUIDE_NOTE_SPEECH = "GUIDE_NOTE_SPEECH";
}
