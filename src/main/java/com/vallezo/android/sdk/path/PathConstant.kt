/*
 * Holds fixed directory and file name segments as compile-time string constants for building
 * storage paths. Being const val, each value is inlined into the code that reads it, so changing
 * one takes effect there only once that code is recompiled.
 */
package com.vallezo.android.sdk.path

object PathConstant {
    const val EXPORT_USER_DATA = "userData"
    const val CONFIG_BACKUP_NAME = "config-backup"
    const val COUCH_DATABASE_DIR_NAME = "couch"
    /**
     * This is the only value here that begins with a dot.
     */
    const val FILE_LOCKS_NAME = ".locks"
    const val DATA_DIR_NAME = "data"
    const val APP_DIR_NAME = "app"
    const val EXPORT_DIR_NAME = "export"
    const val LOG_DIR_NAME = "log"
    const val CONTENT_DIR_NAME = "content"
    /**
     * Values keep their exact case, so "Backup" and "NetDisk" differ from lower-case spellings on
     * case-sensitive file systems.
     */
    const val BACKUP_DIR_NAME = "Backup"
    const val PB_DIR_NAME = "pb"

    const val DOCUMENT_DIR_NAME = "document"
    const val LOCAL_DOC_DIR_NAME = "doc"
    const val LOCAL_LINK_DIR_NAME = "link"
    const val LOCAL_TAG_DIR_NAME = "tag"
    const val LOCAL_STASH_DIR_NAME = "stash"
    const val LOCAL_CACHE_DIR_NAME = "cache"
    const val LOCAL_NOTE_DIR_NAME = "note"
    const val LOCAL_FONT_NAME = "font"
    const val LOCAL_RESOURCE_DIR_NAME = "resource"
    const val LOCAL_PAGE_DIR_NAME = "page"
    const val LOCAL_PAGE_MODEL_DIR_NAME = "pageModel"
    const val LOCAL_VIRTUAL_DIR_NAME = "virtual"
    const val LOCAL_COVER_RES_NAME = "coverRes"
    const val LOCAL_TEMPLATE_RES_NAME = "templateRes"
    const val LOCAL_EXCERPT_DIR_NAME = "excerpt"
    const val LOCAL_EXCERPT_COLLECTION_DIR_NAME = "excerptCollection"
    const val LOCAL_POINT_DIR_NAME = "point"
    const val LOCAL_EXTRA_DIR_NAME = "extra"

    /**
     * Same string as LOCAL_RESOURCE_DIR_NAME, and OSS_POINT_DIR_NAME equals LOCAL_POINT_DIR_NAME,
     * so these pairs differ only by name.
     */
    const val OSS_RESOURCE_DIR_NAME = "resource"
    const val OSS_POINT_DIR_NAME = "point"
    const val OSS_BOOK_DIR_NAME = "book"

    const val PAGE_TAG_DIR_NAME = "pageTag"
    const val DOC_TAG_DIR_NAME = "docTag"

    const val TEMP_DIR_NAME = "temp"
    const val TEMPLATE_DIR_NAME = "template"
    const val NETDISK_DIR_NAME = "NetDisk"
    const val THUMBNAIL_DIR_NAME = "thumbnail"
    /**
     * Equal to THUMBNAIL_DIR_NAME, so both constants resolve to the same segment.
     */
    const val OSS_THUMBNAIL_DIR_NAME = "thumbnail"
    const val COVER_DIR_NAME = "cover"

    const val EMBED_DATA_DIR_NAME = "embed"

    const val JSON_DIR_NAME = "json"

    const val SHAPE_DIR_NAME = "shape"

    const val EMBED_PDF_DIR_NAME = "pdf"

    const val ARCHIVED_SHAPE_DIR_NAME = "archivedShape"
}
