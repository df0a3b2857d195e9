package app.milavia.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.milavia.data.Preferences
import app.milavia.data.db.AppDatabase
import app.milavia.data.db.PageBackgroundsConverter
import app.milavia.data.db.StrokePointConverter
import app.milavia.data.db.SyncStatus
import app.milavia.data.remote.StrokeVersionInfo
import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.SyncManager
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.EditorMode
import app.milavia.editor.InMemoryStroke
import app.milavia.editor.LineSpacing
import app.milavia.editor.PageBackgroundConfig
import app.milavia.editor.PdfBackgroundRenderer
import app.milavia.editor.PenStyle
import app.milavia.editor.SelectionState
import app.milavia.editor.TemplateManager
import app.milavia.editor.UndoOperation
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The note editor: toolbar, drawing canvas with the lasso overlay, and the rename, background,
 * versions and offline dialogs. Strokes are saved by the debounced autosave, on ON_STOP, when the
 * screen leaves, and by save-and-back.
 */
@Composable
fun EditorScreen(noteId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val db = remember { AppDatabase.getInstance(context) }
    val noteDao = remember { db.noteDao() }
    val strokeDao = remember { db.strokeDao() }

    val canvasState = remember {
        CanvasState().apply {
            penStyle = try { PenStyle.valueOf(Preferences.penStyle) } catch (_: Exception) { PenStyle.BALLPEN }
            strokeWidth = Preferences.strokeWidth
        }
    }
    val selectionState = remember { SelectionState() }
    val templateManager = remember { TemplateManager(context) }
    val drawCanvasRef = remember { mutableStateOf<DrawCanvas?>(null) }
    val pdfRenderer = remember { mutableStateOf<PdfBackgroundRenderer?>(null) }
    val noteTitle = remember { mutableStateOf("") }
    val createdAt = remember { mutableStateOf(0L) }
    val isSyncedNote = remember { mutableStateOf(false) }
    val strokesLoaded = remember { mutableStateOf(false) }
    val savedViaBack = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val showOfflineDialog = remember { mutableStateOf(false) }
    val isOnline = remember { mutableStateOf(true) }
    val showRemoteUpdateAvailable = remember { mutableStateOf(false) }
    val currentStrokeVersion = remember { mutableStateOf(0) }
    val showVersions = remember { mutableStateOf(false) }
    val versions = remember { mutableStateOf<List<StrokeVersionInfo>>(emptyList()) }
    val previewingVersion = remember { mutableStateOf<Int?>(null) }
    val previewGeneration = remember { mutableStateOf(0) }
    val versionPreviewLoading = remember { mutableStateOf(false) }
    val previewJob = remember { mutableStateOf<Job?>(null) }
    val savedStrokesJsonCache = remember { mutableMapOf<Int, String>() }
    val showRename = remember { mutableStateOf(false) }
    val showBackgroundDialog = remember { mutableStateOf(false) }
    val userTemplates = remember { mutableStateOf<List<TemplateInfo>>(emptyList()) }
    val pdfBackgroundVisible = remember { mutableStateOf(true) }
    val snapToPage = remember { mutableStateOf(Preferences.snapToPage) }
    // Bumped on every edit; the autosave restarts its debounce on each change.
    val changeCounter = remember { mutableStateOf(0) }
    val useGuRefresh = !Preferences.useFullRefresh

    val afterEdit: () -> Unit = {
        changeCounter.value++
        drawCanvasRef.value?.redrawAll()
        drawCanvasRef.value?.requestEinkRefresh()
    }

    // Load the note, its strokes and its PDF background.
    LaunchedEffect(noteId) {
        val note = withContext(Dispatchers.IO) { noteDao.getById(noteId) } ?: return@LaunchedEffect
        val strokes = withContext(Dispatchers.IO) {
            strokeDao.getByNoteId(noteId).map { s ->
                InMemoryStroke(
                    id = s.id,
                    points = StrokePointConverter.fromJson(s.points).toMutableList(),
                    strokeWidth = s.strokeWidth,
                    color = s.color,
                    penStyle = try { PenStyle.valueOf(s.penStyle) } catch (_: Exception) { PenStyle.BALLPEN }
                )
            }
        }
        noteTitle.value = note.title
        createdAt.value = note.createdAt
        currentStrokeVersion.value = note.strokeVersion
        isSyncedNote.value = Preferences.cloudSyncEnabled && note.syncStatus != SyncStatus.LOCAL_ONLY.name
        canvasState.storedCanvasWidth = note.canvasWidth
        canvasState.storedCanvasHeight = note.canvasHeight
        applyPageBackgrounds(
            canvasState, note.pageBackgrounds,
            PageBackgroundConfig(note.bgType, spacingLevel = note.bgSpacingLevel, showDate = note.bgShowDate != 0)
        )
        canvasState.loadStrokes(strokes)
        if (note.hasPdfBackground != 0 || File(context.filesDir, "pdfs/$noteId.pdf").exists()) {
            loadNotePdfBackgroundFromDisk(context, noteId, canvasState, pdfRenderer, drawCanvasRef)
        }
        strokesLoaded.value = true
        drawCanvasRef.value?.redrawAll()
    }

    LaunchedEffect(changeCounter.value) {
        if (changeCounter.value > 0) debouncedAutosave(canvasState, db, strokeDao, noteDao, noteId, noteTitle)
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && strokesLoaded.value && !canvasState.isPreviewingVersion) {
                scope.launch { saveOnStop(canvasState, context, strokeDao, noteDao, noteId, db, drawCanvasRef, noteTitle) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverRemover(lifecycleOwner, observer)
    }

    EditorSaveOnDispose(
        drawCanvasRef, canvasState, templateManager, strokesLoaded, savedViaBack, previewJob,
        pdfRenderer, noteTitle, context, strokeDao, noteDao, noteId
    )

    DisposableEffect(Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isOnline.value = cm.activeNetwork != null
        val callback = OnlineCallback(isOnline)
        cm.registerDefaultNetworkCallback(callback)
        DisposeNetworkCallback(cm, callback)
    }

    // Realtime changes to this note's row raise the "Update" prompt when a newer version lands.
    LaunchedEffect(noteId) {
        if (!Preferences.cloudSyncEnabled || SupabaseManager.client.auth.currentSessionOrNull() == null) return@LaunchedEffect
        val channel = SupabaseManager.client.channel("editor-$noteId")
        try {
            channel.postgresChangeFlow<PostgresAction>(schema = "public") {
                table = "notes"
                filter("id", FilterOperator.EQ, noteId)
            }
                .onEach { action -> checkRemoteStrokeVersion(action, noteId, noteDao, showRemoteUpdateAvailable) }
                .launchIn(this)
            channel.subscribe()
            awaitCancellation()
        } finally {
            withContext(NonCancellable) { SupabaseManager.client.realtime.removeChannel(channel) }
        }
    }

    LaunchedEffect(isSaving.value) { drawCanvasRef.value?.rawDrawingEnabled = !isSaving.value }

    val saveAndBack: () -> Unit = {
        if (!isSaving.value) {
            isSaving.value = true
            previewJob.value?.cancel()
            canvasState.restoreStashedStrokes()
            scope.launch(Dispatchers.IO) {
                if (strokesLoaded.value) {
                    saveStrokes(context, strokeDao, noteDao, noteId, canvasState, drawCanvasRef.value, noteTitle.value)
                }
                savedViaBack.value = true
                if (Preferences.cloudSyncEnabled && !isOnline.value) {
                    withContext(Dispatchers.Main, finishSavingOffline(isSaving, showOfflineDialog))
                } else {
                    withContext(Dispatchers.Main, setIsSavingFalse(isSaving))
                    withContext(Dispatchers.Main, invokeOnBack(onBack))
                }
            }
        }
    }
    BackHandler { saveAndBack() }

    val closeVersions: () -> Unit = {
        previewJob.value?.cancel()
        canvasState.restoreStashedStrokes()
        showVersions.value = false
        previewingVersion.value = null
        versionPreviewLoading.value = false
        drawCanvasRef.value?.redrawAll()
        drawCanvasRef.value?.forceFullRefresh()
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        BoxWithConstraints(Modifier.fillMaxWidth().height(56.dp)) {
            ToolbarContent(
                onBack = saveAndBack,
                onTitleClick = { showRename.value = true },
                createdAt = createdAt.value,
                title = noteTitle.value,
                onModeChange = { m ->
                    val prev = canvasState.mode
                    canvasState.mode = m
                    if (prev == EditorMode.SELECT && m != EditorMode.SELECT) selectionState.reset()
                    if (prev == EditorMode.ERASE || prev == EditorMode.SELECT) {
                        drawCanvasRef.value?.redrawAll()
                        drawCanvasRef.value?.forceFullRefresh()
                    } else {
                        drawCanvasRef.value?.requestEinkRefresh()
                    }
                },
                onPenStyleChange = { p ->
                    drawCanvasRef.value?.updatePenStyle(p)
                    Preferences.penStyle = p.name
                    drawCanvasRef.value?.requestEinkRefresh()
                },
                mode = canvasState.mode,
                penStyle = canvasState.penStyle,
                isBooxDevice = Preferences.isBooxDevice(),
                hasClipboard = selectionState.hasClipboard(),
                onPaste = {
                    selectionState.pasteStrokes(canvasState.strokes, canvasState.scrollOffsetY)?.let { pasted ->
                        canvasState.pushUndo(UndoOperation.PasteStrokes(pasted.map { it.id }))
                        canvasState.mode = EditorMode.SELECT
                        drawCanvasRef.value?.snapshotSelection()
                        afterEdit()
                    }
                },
                onStrokeWidthChange = { w ->
                    canvasState.strokeWidth = w
                    drawCanvasRef.value?.updateStrokeWidth(w)
                    Preferences.strokeWidth = w
                    drawCanvasRef.value?.requestEinkRefresh()
                },
                strokeWidth = canvasState.strokeWidth,
                onPageUp = { drawCanvasRef.value?.scrollPageUp() },
                currentPage = canvasState.currentPage,
                totalPages = canvasState.pageCount,
                onPageDown = { drawCanvasRef.value?.scrollPageDown() },
                snapToPage = snapToPage.value,
                onSnapToPageToggle = {
                    snapToPage.value = !snapToPage.value
                    Preferences.snapToPage = snapToPage.value
                    drawCanvasRef.value?.snapToPage = snapToPage.value
                },
                onBackgroundSettings = { showBackgroundDialog.value = true },
                onUndo = {
                    selectionState.reset()
                    val undone = if (canvasState.hasDeletePageUndo()) canvasState.undoDeletePage() else canvasState.undo()
                    if (undone) {
                        canvasState.hasLocalChanges = true
                        afterEdit()
                    }
                },
                onDeletePage = {
                    selectionState.reset()
                    canvasState.deletePage(canvasState.currentPage)
                    canvasState.hasLocalChanges = true
                    afterEdit()
                },
                onRefresh = {
                    drawCanvasRef.value?.redrawAll()
                    drawCanvasRef.value?.forceFullRefresh()
                },
                hasPdfBackground = canvasState.hasPdfBackground,
                isSyncedNote = isSyncedNote.value,
                onTogglePdfBackground = {
                    pdfBackgroundVisible.value = !pdfBackgroundVisible.value
                    drawCanvasRef.value?.noteBackgroundPdfRenderer = pdfRenderer.value.takeIf { pdfBackgroundVisible.value }
                    drawCanvasRef.value?.forceFullRefresh()
                },
                onShowVersions = {
                    selectionState.reset()
                    showVersions.value = true
                },
                pdfBackgroundVisible = pdfBackgroundVisible.value,
            )(this)
        }
        HorizontalDivider(color = Color.LightGray)

        if (showRemoteUpdateAvailable.value) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("A newer version of this note is available", fontSize = 14.sp)
                RemoteUpdateButton(
                    scope, noteId, canvasState, db, noteDao, strokeDao, context,
                    showRemoteUpdateAvailable, pdfRenderer, drawCanvasRef
                )
            }
        }

        Box(Modifier.fillMaxSize()) {
            AndroidView(
                factory = { ctx ->
                    DrawCanvas(ctx, canvasState).apply {
                        this.useGuRefresh = useGuRefresh
                        this.snapToPage = snapToPage.value
                        this.templateManager = templateManager
                        this.selectionState = selectionState
                        onStrokesChanged = {
                            canvasState.clearDeletePageUndo()
                            changeCounter.value++
                        }
                        pdfRenderer.value?.let { noteBackgroundPdfRenderer = it }
                        drawCanvasRef.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.useGuRefresh = useGuRefresh }
            )

            SelectionOverlay(
                selectionState = selectionState,
                onDelete = {
                    canvasState.pushUndo(UndoOperation.DeleteStrokes(selectionState.deleteStrokes(canvasState.strokes)))
                    afterEdit()
                },
                onCopy = { selectionState.copyStrokes() },
                onCut = {
                    canvasState.pushUndo(UndoOperation.DeleteStrokes(selectionState.cutStrokes(canvasState.strokes)))
                    afterEdit()
                },
                onDragStarted = { selectionState.beginDrag() },
                onDragDelta = { dx, dy -> selectionState.updateDragDelta(dx, dy) },
                onDragFinalized = {
                    val ids = selectionState.selectedStrokes.map { it.id }
                    val originals = selectionState.getPreMoveCopies()
                    // The overlay drags in screen pixels; the strokes move in world units.
                    val scale = drawCanvasRef.value?.viewport?.scale ?: 1f
                    selectionState.updateDragDelta(selectionState.dragDeltaX / scale, selectionState.dragDeltaY / scale)
                    selectionState.finalizeDrag()
                    if (originals != null) canvasState.pushUndo(UndoOperation.MoveStrokes(ids, originals))
                    drawCanvasRef.value?.snapshotSelection()
                    afterEdit()
                },
            )

            if (showVersions.value) {
                VersionsPanel(
                    versions = versions.value,
                    previewingVersion = previewingVersion.value,
                    loading = versionPreviewLoading.value,
                    onPreview = { version ->
                        // The live strokes are flushed and stashed only before the first preview.
                        val needsFlush = Ref.BooleanRef().apply {
                            element = canvasState.hasLocalChanges && !canvasState.isPreviewingVersion
                        }
                        if (!canvasState.isPreviewingVersion) canvasState.stashCurrentStrokes()
                        val generation = previewGeneration.value + 1
                        previewGeneration.value = generation
                        versionPreviewLoading.value = true
                        previewJob.value?.cancel()
                        previewJob.value = scope.launch(Dispatchers.IO) {
                            loadVersionPreview(
                                needsFlush, db, strokeDao, noteDao, noteId, canvasState, savedStrokesJsonCache,
                                version, noteTitle, generation, previewGeneration, showVersions,
                                previewingVersion, drawCanvasRef, versionPreviewLoading
                            )
                        }
                    },
                    onRestore = {
                        canvasState.commitPreviewedVersion()
                        showVersions.value = false
                        previewingVersion.value = null
                        drawCanvasRef.value?.redrawAll()
                        scope.launch(Dispatchers.IO) {
                            saveAndReloadNote(
                                context, strokeDao, noteDao, noteId, canvasState, drawCanvasRef, noteTitle,
                                currentStrokeVersion
                            )
                        }
                    },
                    onCancel = closeVersions,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }

    LaunchedEffect(showVersions.value) {
        if (showVersions.value) versions.value = withContext(Dispatchers.IO) { SyncManager.listStrokeVersions(noteId) }
    }

    LaunchedEffect(showBackgroundDialog.value) {
        if (showBackgroundDialog.value) withContext(Dispatchers.IO) { fetchUserTemplates(templateManager, userTemplates) }
    }

    if (showRename.value) {
        RenameDialog(
            title = noteTitle.value,
            onDismiss = { showRename.value = false },
            onRename = { title ->
                showRename.value = false
                noteTitle.value = title
                scope.launch(Dispatchers.IO) {
                    noteDao.updateTitle(noteId, title)
                    SyncManager.syncTitle(noteId, title)
                }
            }
        )
    }

    if (showBackgroundDialog.value) {
        BackgroundDialog(
            initial = canvasState.getPageBackground(canvasState.currentPage),
            templates = userTemplates.value,
            onDismiss = { showBackgroundDialog.value = false },
            onApply = { config, applyToAll ->
                showBackgroundDialog.value = false
                if (applyToAll) {
                    canvasState.defaultBackground = config
                    canvasState.pageBackgrounds.clear()
                } else {
                    canvasState.pageBackgrounds[canvasState.currentPage] = config
                }
                Preferences.lastBgType = config.type
                Preferences.lastBgTemplateId = config.templateId
                Preferences.lastBgSpacingLevel = config.spacingLevel
                Preferences.lastBgShowDate = config.showDate
                canvasState.hasLocalChanges = true
                scope.launch(Dispatchers.IO) { updateNoteBackgrounds(noteDao, noteId, applyToAll, config, canvasState) }
                drawCanvasRef.value?.redrawAll()
                drawCanvasRef.value?.forceFullRefresh()
            }
        )
    }

    if (showOfflineDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Saved offline") },
            text = { Text("You are offline. The note is saved on this device and syncs when you are back online.") },
            confirmButton = {
                TextButton(onClick = { showOfflineDialog.value = false; onBack() }) { Text("OK") }
            }
        )
    }

    if (isSaving.value) {
        // Blocks touches and back presses until the save has finished.
        Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
            CircularProgressIndicator(Modifier.size(32.dp), color = Color.Black, strokeWidth = 2.dp)
        }
    }
}

/**
 * Loads the page backgrounds stored as JSON (with the note's default under key -1); without a
 * stored default, [fallback] is the default.
 */
internal fun applyPageBackgrounds(canvasState: CanvasState, json: String, fallback: PageBackgroundConfig) {
    val (default, perPage) = PageBackgroundsConverter.fromJsonWithDefault(json)
    canvasState.defaultBackground = default ?: fallback
    canvasState.pageBackgrounds.clear()
    canvasState.pageBackgrounds.putAll(perPage)
}

@Composable
private fun RenameDialog(title: String, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    var text by remember { mutableStateOf(title) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename note") },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, label = { Text("Title") }) },
        confirmButton = {
            TextButton(onClick = { onRename(text.trim()) }, enabled = text.isNotBlank()) { Text("Rename") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun BackgroundDialog(
    initial: PageBackgroundConfig,
    templates: List<TemplateInfo>,
    onDismiss: () -> Unit,
    onApply: (PageBackgroundConfig, Boolean) -> Unit
) {
    var type by remember { mutableStateOf(initial.type) }
    var templateId by remember { mutableStateOf(initial.templateId) }
    var spacingLevel by remember { mutableStateOf(initial.spacingLevel) }
    var showDate by remember { mutableStateOf(initial.showDate) }
    var applyToAll by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Page background") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                listOf("NONE" to "None", "LINES" to "Lines", "TODO" to "To-do").forEach { (value, label) ->
                    Choice(label, type == value) { type = value; templateId = null }
                }
                templates.forEach { template ->
                    Choice(template.name, type == "TEMPLATE" && templateId == template.id) {
                        type = "TEMPLATE"
                        templateId = template.id
                    }
                }
                Text("Line spacing", Modifier.padding(top = 8.dp), fontSize = 13.sp, color = Color.Gray)
                Row {
                    LineSpacing.levels.forEachIndexed { level, spacing ->
                        Choice("${spacing.toInt()}", spacingLevel == level) { spacingLevel = level }
                    }
                }
                Row(Modifier.clickable { showDate = !showDate }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = showDate, onCheckedChange = null)
                    Text("Show date")
                }
                Row {
                    Choice("This page", !applyToAll) { applyToAll = false }
                    Choice("All pages", applyToAll) { applyToAll = true }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onApply(PageBackgroundConfig(type, templateId.takeIf { type == "TEMPLATE" }, spacingLevel, showDate), applyToAll)
            }) { Text("Apply") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

@Composable
private fun VersionsPanel(
    versions: List<StrokeVersionInfo>,
    previewingVersion: Int?,
    loading: Boolean,
    onPreview: (Int) -> Unit,
    onRestore: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Versions", fontSize = 16.sp)
                if (loading) CircularProgressIndicator(Modifier.padding(start = 8.dp).size(16.dp), strokeWidth = 2.dp)
            }
            Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                if (versions.isEmpty()) Text("No saved versions", color = Color.Gray, fontSize = 13.sp)
                versions.forEach { v ->
                    Choice("Version ${v.version}" + (v.createdAt?.let { "  $it" } ?: ""), previewingVersion == v.version) {
                        onPreview(v.version)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancel) { Text("Cancel") }
                TextButton(onClick = onRestore, enabled = previewingVersion != null) { Text("Restore") }
            }
        }
    }
}
