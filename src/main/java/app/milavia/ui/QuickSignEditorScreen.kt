/*
 * Shows a quick-sign document on a drawing canvas: loading runs on IO through
 * loadQuickSignDocument, which fills the shared CanvasState, renderer, error and loading states.
 * While loading it shows a spinner, and on an error it shows the message; otherwise it shows a
 * toolbar above a DrawCanvas. The AndroidView factory stores the canvas in drawCanvasRef, and the
 * toolbar callbacks and the save path reach the canvas only through that reference. Saving runs on
 * IO behind isSaving, which also turns off raw drawing and shows a dialog that cannot be
 * dismissed. The renderer is closed when the screen leaves composition.
 */
package app.milavia.ui

import android.graphics.pdf.PdfDocument
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.milavia.data.Preferences
import app.milavia.data.remote.QuickSignManager
import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.dto.QuickSignDocument
import app.milavia.editor.CanvasState
import app.milavia.editor.DrawCanvas
import app.milavia.editor.EditorMode
import app.milavia.editor.PdfBackgroundRenderer
import app.milavia.editor.PenStyle
import io.github.jan.supabase.auth.auth
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a pending quick-sign PDF as the drawing background. On back or save, every page is
 * flattened to a bitmap PDF, uploaded, and the document is marked signed. A document sent over the
 * LAN page is loaded from, and signed into, its folder on this device.
 */
@Composable
fun QuickSignEditorScreen(docId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val state = remember {
        CanvasState().apply {
            // Preferences holds the enum name, so an unknown or stale name makes valueOf throw and
            // the pen falls back to BALLPEN.
            penStyle = try { PenStyle.valueOf(Preferences.penStyle) } catch (_: Exception) { PenStyle.BALLPEN }
            strokeWidth = Preferences.strokeWidth
            fixedPageCount = true
        }
    }
    // This stays null until the AndroidView factory runs, so every callback uses a safe call and
    // the save path throws "Canvas not ready" instead.
    val drawCanvasRef = remember { mutableStateOf<DrawCanvas?>(null) }
    val pdfRenderer = remember { mutableStateOf<PdfBackgroundRenderer?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val signDoc = remember { mutableStateOf<QuickSignDocument?>(null) }
    // This is read on each composition and reapplied in the AndroidView update block, so a changed
    // preference reaches the canvas that already exists.
    val useGuRefresh = !Preferences.useFullRefresh

    val doSaveAndBack: () -> Unit = {
        if (!isSaving.value) {
            // With no strokes, the screen leaves without writing, uploading or deleting anything.
            if (state.strokes.isEmpty()) {
                onBack()
            } else {
                isSaving.value = true
                scope.launch(Dispatchers.IO) {
                    try {
                        // A document sent over the LAN page is signed on this device alone, with
                        // no sign-in: its signed.pdf goes beside its original.
                        val lanDir = File(context.filesDir, "quicksign/$docId")
                        // Both throw, so the catch below clears the saving flag.
                        val user = if (File(lanDir, "original.pdf").exists()) null
                            else SupabaseManager.client.auth.currentUserOrNull() ?: throw IllegalStateException("Not signed in")
                        val canvas = drawCanvasRef.value ?: throw IllegalStateException("Canvas not ready")

                        // Pages 0 until pageCount are rendered, so a 3-page canvas gives PDF pages
                        // numbered 1, 2 and 3, each sized to its own bitmap.
                        val totalPages = state.pageCount

                        // Build PDF using Android's built-in PdfDocument
                        val pdfDocument = PdfDocument()
                        for (i in 0 until totalPages) {
                            val bmp = canvas.renderPage(i)
                            val pageInfo = PdfDocument.PageInfo.Builder(bmp.width, bmp.height, i + 1).create()
                            val page = pdfDocument.startPage(pageInfo)
                            page.canvas.drawBitmap(bmp, 0f, 0f, null)
                            pdfDocument.finishPage(page)
                            // Each bitmap is recycled right after it is drawn, so only one page
                            // bitmap is held at a time.
                            bmp.recycle()
                        }

                        // This temporary output goes in the cache quicksign folder, which is
                        // created first if it is missing.
                        val outFile = File(context.cacheDir, "quicksign/${docId}_signed.pdf")
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { pdfDocument.writeTo(it) }
                        pdfDocument.close()

                        if (user == null) {
                            // The copy overwrites, so signing the same LAN document again replaces
                            // its earlier signed.pdf.
                            outFile.copyTo(File(lanDir, "signed.pdf"), overwrite = true)
                        } else {
                            // The upload comes before the status change; if the upload throws, the
                            // catch runs and the status is never set to signed.
                            QuickSignManager.uploadSignedPdf(user.id, docId, outFile)
                            QuickSignManager.updateStatus(docId, "signed")
                        }

                        // Both the temporary signed file and the cached copy at
                        // quicksign/<docId>.pdf are removed only after a successful upload or
                        // copy.
                        outFile.delete()
                        val originalFile = File(context.cacheDir, "quicksign/$docId.pdf")
                        originalFile.delete()

                        // isSaving is left true on success, so the blocking dialog stays up until
                        // navigation happens.
                        withContext(Dispatchers.Main) { onBack() }
                    } catch (e: Exception) {
                        Log.e("QuickSignEditor", "Save failed", e)
                        // Resetting the flag on the main thread lets the user retry, and the
                        // strokes are still in state.
                        withContext(Dispatchers.Main) { isSaving.value = false }
                    }
                }
            }
        }
    }

    // A system back press takes the same save-then-leave path as the toolbar back button.
    BackHandler { doSaveAndBack() }

    // This is keyed on docId, so loading runs again if the screen is reused for another document.
    LaunchedEffect(docId) {
        withContext(Dispatchers.IO) {
            loadQuickSignDocument(context, docId, loadError, isLoading, signDoc, state, pdfRenderer)
        }
    }

    // The renderer is closed and the reference cleared when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            pdfRenderer.value?.close()
            pdfRenderer.value = null
        }
    }

    // Raw pen input is turned off while saving and back on if a save fails.
    LaunchedEffect(isSaving.value) { drawCanvasRef.value?.rawDrawingEnabled = !isSaving.value }

    if (isLoading.value) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(32.dp), color = Color.Black, strokeWidth = 2.dp)
                Text("Loading PDF...", Modifier.padding(top = 12.dp), color = Color.Gray, fontSize = 14.sp)
            }
        }
        // Because of this early return, the AndroidView factory runs only after loading ends, so
        // pdfRenderer is already set when the canvas is built.
        return
    }

    loadError.value?.let { error ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(error, color = Color(0xFFDC2626), fontSize = 14.sp)
        }
        return
    }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        QuickSignToolbar(
            mode = state.mode, strokeWidth = state.strokeWidth,
            penStyle = state.penStyle,
            pageIndex = state.currentPage, pageCount = state.pageCount,
            onBack = doSaveAndBack,
            onModeChange = { m ->
                val prev = state.mode
                state.mode = m
                if (prev == EditorMode.ERASE) {
                    // Leaving erase mode redraws every stroke and forces a full refresh; any other
                    // mode change only requests an e-ink refresh.
                    drawCanvasRef.value?.redrawAll()
                    drawCanvasRef.value?.forceFullRefresh()
                } else {
                    drawCanvasRef.value?.requestEinkRefresh()
                }
            },
            onPenStyleChange = { p -> drawCanvasRef.value?.updatePenStyle(p); Preferences.penStyle = p.name; drawCanvasRef.value?.requestEinkRefresh() },
            onStrokeWidthChange = { w -> state.strokeWidth = w; drawCanvasRef.value?.updateStrokeWidth(w); Preferences.strokeWidth = w; drawCanvasRef.value?.requestEinkRefresh() },
            onUndo = { if (state.undo()) { drawCanvasRef.value?.redrawAll(); drawCanvasRef.value?.requestEinkRefresh() } },
            onPageUp = { drawCanvasRef.value?.scrollPageUp() },
            onPageDown = { drawCanvasRef.value?.scrollPageDown() },
            onRefresh = { drawCanvasRef.value?.let { it.redrawAll(); it.forceFullRefresh() } },
            modifier = Modifier.fillMaxWidth()
        )

        AndroidView(
            factory = { ctx ->
                DrawCanvas(ctx, state).apply {
                    this.useGuRefresh = useGuRefresh
                    this.snapToPage = true
                    // The factory runs once per view, so the renderer is attached only if loading
                    // produced one before the canvas was created.
                    pdfRenderer.value?.let { noteBackgroundPdfRenderer = it }
                    drawCanvasRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.useGuRefresh = useGuRefresh }
        )
    }

    if (isSaving.value) {
        // This empty dialog has no dismiss action and ignores back presses and outside taps, so it
        // blocks input until the save ends.
        Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {}
    }
}
