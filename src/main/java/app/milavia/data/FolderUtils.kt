/*
 * Helpers for slash-separated folder paths in which the empty string is the root (Home), plus
 * mapping folders into and out of a trash area under .trash.
 */
package app.milavia.data

object FolderUtils {
    const val TRASH_FOLDER = ".trash"

    /** Immediate child folder names of [currentPath] among [allPaths]. */
    fun getChildFolderNames(allPaths: Collection<String>, currentPath: String): List<String> {
        // For example, currentPath "a" gives prefix "a/", so "a/b/c" yields "b" and "ab" is
        // skipped; at root the empty prefix matches every path.
        val prefix = if (currentPath.isEmpty()) "" else "$currentPath/"
        // The .trash folder is hidden only at root; inside it, children are listed normally.
        val isRoot = currentPath.isEmpty()
        return allPaths
            .filter { it.startsWith(prefix) && it != currentPath }
            .mapNotNull { path ->
                val stripped = path.removePrefix(prefix)
                stripped.split("/").firstOrNull()
            }
            .distinct()
            .let { if (isRoot) it.filter { name -> name != TRASH_FOLDER } else it }
            .sorted()
    }

    /** Breadcrumb chain [(displayName, fullPath), …] where "" is Home. */
    fun breadcrumbs(folderPath: String): List<Pair<String, String>> = buildList {
        add("Home" to "")
        if (folderPath.isEmpty()) return@buildList
        val parts = folderPath.split("/")
        // For example, "a/b" gives Home→"", a→"a", b→"a/b".
        parts.forEachIndexed { i, segment ->
            add(segment to parts.take(i + 1).joinToString("/"))
        }
    }

    fun childPath(parent: String, child: String): String =
        if (parent.isEmpty()) child else "$parent/$child"

    fun toTrashPath(folderPath: String): String = when {
        folderPath.isEmpty() -> TRASH_FOLDER
        else -> "$TRASH_FOLDER/$folderPath"
    }

    /**
     * Reverses toTrashPath; any path outside the trash maps to root "".
     */
    fun fromTrashPath(trashPath: String): String = when {
        trashPath == TRASH_FOLDER -> ""
        trashPath.startsWith("$TRASH_FOLDER/") -> trashPath.removePrefix("$TRASH_FOLDER/")
        else -> ""
    }
}
