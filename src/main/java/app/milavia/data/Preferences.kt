/*
 * Stores app settings and other small values in one private SharedPreferences file and exposes
 * each one as a typed property on a singleton. init must run before any property is read or
 * written, because every accessor goes through the lateinit prefs field. Each getter returns a
 * fixed default when its key is absent. Each setter queues a write with apply, so later reads see
 * the new value at once even though it may not be on disk yet. Two helpers report device facts
 * without touching stored values.
 */
package app.milavia.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

object Preferences {

    /**
     * All keys share this one file. Changing a key string leaves any value already saved under the
     * old string unreachable, so readers then get the default.
     */
    private const val PREFS_NAME = "milavia_prefs"
    private const val KEY_USE_FULL_REFRESH = "use_full_refresh"
    private const val KEY_EXPLICIT_FOLDERS = "explicit_folders"
    private const val KEY_SKIP_TRASH_DELETE_WARNING = "skip_trash_delete_warning"
    private const val KEY_PEN_STYLE = "pen_style"
    private const val KEY_STROKE_WIDTH = "stroke_width"
    private const val KEY_STROKE_WIDTH_BALLPEN = "stroke_width_ballpen"
    private const val KEY_STROKE_WIDTH_FOUNTAIN = "stroke_width_fountain"
    private const val KEY_SNAP_TO_PAGE = "snap_to_page"
    private const val KEY_SHOW_TOOLBAR = "show_toolbar"
    private const val KEY_CACHED_TIER = "cached_tier"
    private const val KEY_CACHED_MAX_NOTES = "cached_max_notes"
    private const val KEY_LAST_BG_TYPE = "last_bg_type"
    private const val KEY_LAST_BG_TEMPLATE_ID = "last_bg_template_id"
    private const val KEY_LAST_BG_SPACING_LEVEL = "last_bg_spacing_level"
    private const val KEY_LAST_BG_SHOW_DATE = "last_bg_show_date"
    private const val KEY_ALWAYS_OPEN_EXTERNAL = "always_open_external"
    private const val KEY_BETA_NOTICE_SHOWN = "beta_notice_shown"
    private const val KEY_LAN_SERVER_PORT = "lan_server_port"
    private const val KEY_SUBSCRIPTION_PERIOD_END = "subscription_period_end"
    private const val KEY_SUBSCRIPTION_STATUS = "subscription_status"
    private const val KEY_CLOUD_SYNC_ENABLED = "cloud_sync_enabled"
    private const val KEY_LICENSE_CODE = "license_code"
    private const val KEY_LAN_BANNER_DISMISSED = "lan_banner_dismissed"

    /**
     * Assigned only in init. Reading or writing any property before init runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Calling this again with the same file name and mode opens the same stored data, so values
     * persist across calls.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    var useFullRefresh: Boolean
        get() = prefs.getBoolean(KEY_USE_FULL_REFRESH, false)
        set(value) = prefs.edit().putBoolean(KEY_USE_FULL_REFRESH, value).apply()

    /**
     * Callers should assign a new set rather than change the returned one, because
     * SharedPreferences does not expect the set it hands out to be modified. The elvis operator
     * turns a null result into an empty set.
     */
    var explicitFolders: Set<String>
        get() = prefs.getStringSet(KEY_EXPLICIT_FOLDERS, emptySet()) ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_EXPLICIT_FOLDERS, value).apply()

    var skipTrashDeleteWarning: Boolean
        get() = prefs.getBoolean(KEY_SKIP_TRASH_DELETE_WARNING, false)
        set(value) = prefs.edit().putBoolean(KEY_SKIP_TRASH_DELETE_WARNING, value).apply()

    /**
     * Both a missing key and a null result fall back to "BALLPEN", so this getter never returns
     * null.
     */
    var penStyle: String
        get() = prefs.getString(KEY_PEN_STYLE, "BALLPEN") ?: "BALLPEN"
        set(value) = prefs.edit().putString(KEY_PEN_STYLE, value).apply()

    /**
     * strokeWidth, strokeWidthBallpen and strokeWidthFountain use separate keys and each defaults
     * to 2f. Writing one leaves the other two unchanged.
     */
    var strokeWidth: Float
        get() = prefs.getFloat(KEY_STROKE_WIDTH, 2f)
        set(value) = prefs.edit().putFloat(KEY_STROKE_WIDTH, value).apply()

    var strokeWidthBallpen: Float
        get() = prefs.getFloat(KEY_STROKE_WIDTH_BALLPEN, 2f)
        set(value) = prefs.edit().putFloat(KEY_STROKE_WIDTH_BALLPEN, value).apply()

    var strokeWidthFountain: Float
        get() = prefs.getFloat(KEY_STROKE_WIDTH_FOUNTAIN, 2f)
        set(value) = prefs.edit().putFloat(KEY_STROKE_WIDTH_FOUNTAIN, value).apply()

    var snapToPage: Boolean
        get() = prefs.getBoolean(KEY_SNAP_TO_PAGE, true)
        set(value) = prefs.edit().putBoolean(KEY_SNAP_TO_PAGE, value).apply()

    var showToolbar: Boolean
        get() = prefs.getBoolean(KEY_SHOW_TOOLBAR, true)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_TOOLBAR, value).apply()

    var cachedTier: String
        get() = prefs.getString(KEY_CACHED_TIER, "free") ?: "free"
        set(value) = prefs.edit().putString(KEY_CACHED_TIER, value).apply()

    /**
     * Returns 15 until some value has been written. No bounds are checked, so zero or a negative
     * number is stored as given.
     */
    var cachedMaxNotes: Int
        get() = prefs.getInt(KEY_CACHED_MAX_NOTES, 15)
        set(value) = prefs.edit().putInt(KEY_CACHED_MAX_NOTES, value).apply()

    var lastBgType: String
        get() = prefs.getString(KEY_LAST_BG_TYPE, "NONE") ?: "NONE"
        set(value) = prefs.edit().putString(KEY_LAST_BG_TYPE, value).apply()

    /**
     * Assigning null passes null to putString, which removes the key. The next read then returns
     * the null default.
     */
    var lastBgTemplateId: String?
        get() = prefs.getString(KEY_LAST_BG_TEMPLATE_ID, null)
        set(value) = prefs.edit().putString(KEY_LAST_BG_TEMPLATE_ID, value).apply()

    var lastBgSpacingLevel: Int
        get() = prefs.getInt(KEY_LAST_BG_SPACING_LEVEL, 2)
        set(value) = prefs.edit().putInt(KEY_LAST_BG_SPACING_LEVEL, value).apply()

    var lastBgShowDate: Boolean
        get() = prefs.getBoolean(KEY_LAST_BG_SHOW_DATE, false)
        set(value) = prefs.edit().putBoolean(KEY_LAST_BG_SHOW_DATE, value).apply()

    var alwaysOpenExternal: Boolean
        get() = prefs.getBoolean(KEY_ALWAYS_OPEN_EXTERNAL, false)
        set(value) = prefs.edit().putBoolean(KEY_ALWAYS_OPEN_EXTERNAL, value).apply()

    var betaNoticeShown: Boolean
        get() = prefs.getBoolean(KEY_BETA_NOTICE_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_BETA_NOTICE_SHOWN, value).apply()

    /**
     * Defaults to 8080. Any Int is accepted and stored as given, including values outside the
     * valid port range.
     */
    var lanServerPort: Int
        get() = prefs.getInt(KEY_LAN_SERVER_PORT, 8080)
        set(value) = prefs.edit().putInt(KEY_LAN_SERVER_PORT, value).apply()

    /**
     * Like the other nullable strings here, assigning null clears the stored entry instead of
     * saving a value.
     */
    var subscriptionPeriodEnd: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_PERIOD_END, null)
        set(value) = prefs.edit().putString(KEY_SUBSCRIPTION_PERIOD_END, value).apply()

    var subscriptionStatus: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_STATUS, null)
        set(value) = prefs.edit().putString(KEY_SUBSCRIPTION_STATUS, value).apply()

    var cloudSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_CLOUD_SYNC_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED, value).apply()

    var licenseCode: String?
        get() = prefs.getString(KEY_LICENSE_CODE, null)
        set(value) = prefs.edit().putString(KEY_LICENSE_CODE, value).apply()

    var lanBannerDismissed: Boolean
        get() = prefs.getBoolean(KEY_LAN_BANNER_DISMISSED, false)
        set(value) = prefs.edit().putBoolean(KEY_LAN_BANNER_DISMISSED, value).apply()

    /**
     * Compares the build manufacturer with "ONYX" ignoring case, so "onyx" also matches. Does not
     * use prefs, so it works before init.
     */
    fun isBooxDevice(): Boolean = Build.MANUFACTURER.equals("ONYX", ignoreCase = true)

    /**
     * Reads the platform's ANDROID_ID through the content resolver. It bypasses prefs entirely, so
     * nothing is cached and init is not required.
     */
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
}
