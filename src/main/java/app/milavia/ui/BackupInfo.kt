/*
 * Pairs a backup file with text for its label, timestamp and size.
 */
package app.milavia.ui

import java.io.File

/**
 * Equality and hashing compare the file and all three strings.
 */
data class BackupInfo(
    val file: File,
    val label: String,
    val timestamp: String,
    val size: String
)
