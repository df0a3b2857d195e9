/*
 * Lists the documents waiting for a signature, gathered once when the screen enters composition
 * from two sources: QuickSignManager's pending documents and, on IO, the LAN pending documents.
 * docs stays null until both calls return, and a null list shows a spinner. An empty list shows a
 * message; otherwise each document gets a tappable row that passes its id to onDocClick.
 */
package app.milavia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.milavia.data.remote.QuickSignManager
import app.milavia.data.remote.dto.QuickSignDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The pending Quick Sign documents; a tap opens one in the Quick Sign editor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickSignListScreen(onBack: () -> Unit, onDocClick: (docId: String) -> Unit) {
    val context = LocalContext.current
    val docs = remember { mutableStateOf<List<QuickSignDocument>?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition. The two fetches run
    // one after the other, and the results are joined with the remote list first and the LAN list
    // after it.
    LaunchedEffect(Unit) {
        docs.value = QuickSignManager.fetchPendingDocuments() +
            withContext(Dispatchers.IO) { QuickSignManager.fetchLanPendingDocuments(context) }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Quick Sign") }, navigationIcon = { SettingsBackButton(onBack) }) }
    ) { padding ->
        val list = docs.value
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                // Null means still loading; an empty list means loading finished with nothing to
                // sign.
                list == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                list.isEmpty() -> Text("No documents waiting for a signature", Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by document id, so the list keeps each row's identity when it
                    // recomposes.
                    items(list, key = { it.id }) { doc ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onDocClick(doc.id) }
                                .padding(horizontal = 24.dp, vertical = 16.dp)
                        ) {
                            // A blank name falls back to the id, so every row has a heading.
                            Text(doc.name.ifBlank { doc.id }, style = MaterialTheme.typography.titleMedium)
                            // The expiry text is shown as stored, and the line is left out when
                            // there is none.
                            doc.expiresAt?.let { Text("Expires $it", style = MaterialTheme.typography.bodySmall) }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
