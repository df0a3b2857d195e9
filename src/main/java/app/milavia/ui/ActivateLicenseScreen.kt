/*
 * Lets the user type an activation code, reformats it into hyphenated groups of four while keeping
 * the cursor in place, and on submit sends it with the device id to the license server's redeem
 * endpoint on the IO dispatcher. The server reply becomes a RedeemResult. Success writes the
 * period end, an "active" status and the code into Preferences and switches the screen to a
 * confirmation view. Errors are shown under the field. The back arrow, Cancel and Done all call
 * onSuccess. A separate blocking helper posts the same request body to a deactivate endpoint on
 * the same base URL.
 */
package app.milavia.ui

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.milavia.data.AppConfig
import app.milavia.data.Preferences
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivateLicenseScreen(onSuccess: () -> Unit) {
    // Captured during composition so the coroutine can pass it to Preferences.getDeviceId later.
    val context = LocalContext.current
    // The scope is cancelled when this screen leaves composition, which also cancels an in-flight
    // redeem at its next suspension point.
    val scope = rememberCoroutineScope()
    // Held as a TextFieldValue rather than a String so onValueChange can set the cursor after
    // reformatting.
    var code by remember { mutableStateOf(TextFieldValue("")) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var success by remember { mutableStateOf(false) }

    // Repeats the canSubmit check because the keyboard's Done action calls this directly and
    // bypasses the button's enabled state. Example: "ABCD-EFGH-IJK" has 11 characters once hyphens
    // are removed, so nothing is sent. The code is sent with its hyphens, exactly as displayed.
    val onSubmit = {
        val raw = code.text
        if (!loading && raw.replace("-", "").length == 12) {
            error = null
            loading = true
            // The coroutine runs on the composition's dispatcher, so the state writes below happen
            // there. Only the network call moves to IO.
            scope.launch {
                try {
                    val deviceId = Preferences.getDeviceId(context)
                    val result = withContext(Dispatchers.IO) {
                        redeemCode(raw, deviceId)
                    }
                    when (result) {
                        is RedeemResult.Success -> {
                            // Preferences change only on Success, and the stored license code
                            // keeps its hyphens.
                            Preferences.subscriptionPeriodEnd = result.periodEnd
                            Preferences.subscriptionStatus = "active"
                            Preferences.licenseCode = raw
                            success = true
                        }
                        is RedeemResult.Error -> error = result.message
                    }
                } catch (e: Exception) {
                    // Network exceptions are caught here, and so are JSON failures from
                    // redeemCode, such as a 200 body without "periodEnd" or a non-JSON 409 body.
                    // All of them show the same connection message.
                    Log.e("ActivateLicense", "Redeem failed", e)
                    error = "Connection failed. Please check your internet connection."
                } finally {
                    // Runs on every path, so the field and button are always re-enabled after an
                    // attempt.
                    loading = false
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onSuccess) { Text("\u2039", fontSize = 24.sp) }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Once success is set, the form is replaced and only Done (onSuccess) remains.
            if (success) {
                Text("License Activated!", style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Your LAN server is now unlocked.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(32.dp))
                Button(onClick = onSuccess) { Text("Done") }
            } else {
                Text("Activate License", style = MaterialTheme.typography.headlineMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Enter the activation code from your purchase",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(modifier = Modifier.height(32.dp))

                Column(
                    modifier = Modifier
                        .widthIn(max = 360.dp)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Every edit is normalised through formatCode. The cursor is then placed after
                    // the same count of non-hyphen characters it followed in the raw edit, and any
                    // shown error is cleared.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { new ->
                            val formatted = formatCode(new.text)
                            // Keep the cursor after the same number of code characters once hyphens are re-inserted.
                            val cursorRawPos = new.text.take(new.selection.end).count { it != '-' }
                            var mapped = formatted.length
                            var count = 0
                            for (i in formatted.indices) {
                                // Worked example: the field holds "ABCD" and "E" is typed at the
                                // end, giving "ABCDE" with the cursor at 5. formatted is "ABCD-E"
                                // and cursorRawPos is 5. The count reaches 5 at index 5, so mapped
                                // is 6, after the E rather than before the inserted hyphen.
                                if (formatted[i] != '-') count++
                                if (count == cursorRawPos) { mapped = i + 1; break }
                            }
                            code = TextFieldValue(formatted, androidx.compose.ui.text.TextRange(
                                mapped.coerceAtMost(formatted.length)
                            ))
                            error = null
                        },
                        label = { Text("Activation code") },
                        placeholder = { Text("XXXX-XXXX-XXXX") },
                        singleLine = true,
                        enabled = !loading,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                        textStyle = MaterialTheme.typography.titleLarge.copy(
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )

                    // Shown only while non-null. Editing the field or submitting again clears it.
                    error?.let {
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    // The same 12-character rule as onSubmit, applied here to the button's enabled
                    // state.
                    val canSubmit = !loading && code.text.replace("-", "").length == 12
                    Button(
                        onClick = onSubmit,
                        enabled = canSubmit,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The spinner replaces the label while a request is in flight.
                        if (loading) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Activate")
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    TextButton(onClick = onSuccess) { Text("Cancel") }
                }
            }
        }
    }
}

/**
 * Read once from AppConfig and shared by the redeem and deactivate requests.
 */
private val API_BASE = AppConfig.licenseUrl

/**
 * Success carries the server's periodEnd string unchanged. Error carries a message that the screen
 * shows to the user as it is.
 */
sealed class RedeemResult {
    data class Success(val periodEnd: String) : RedeemResult()
    data class Error(val message: String) : RedeemResult()
}

// Formats an input string into XXXX-XXXX-XXXX from up to 12 alphanumeric chars.
// Called as the user types; hyphens are inserted automatically after every 4 chars.
private fun formatCode(raw: String): String {
    // Example: "ab-cd ef" becomes "ABCDEF" and then "ABCD-EF". Characters past the twelfth are
    // dropped, and hyphens are never carried over from the input.
    val alnum = raw.uppercase().filter { it.isLetterOrDigit() }.take(12)
    return alnum.chunked(4).joinToString("-")
}

/**
 * Blocking HTTP POST that turns the status code into a RedeemResult. I/O and JSON exceptions are
 * not caught here and propagate to the caller.
 */
private fun redeemCode(code: String, deviceId: String): RedeemResult {
    val url = URL("$API_BASE/api/license/redeem")
    val conn = url.openConnection() as HttpURLConnection
    return try {
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true

        val body = JSONObject().apply {
            put("code", code)
            put("deviceId", deviceId)
        }

        // use closes the writer, which flushes the JSON body before responseCode is read.
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

        // 200 needs a "periodEnd" field. 409 reads the server's "error" text from errorStream and
        // falls back to a fixed message when that field is absent. Any other status gives a
        // generic error.
        when (conn.responseCode) {
            HttpURLConnection.HTTP_OK -> {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                RedeemResult.Success(json.getString("periodEnd"))
            }
            // The body is not read for 404. The message is fixed.
            HttpURLConnection.HTTP_NOT_FOUND -> RedeemResult.Error("Invalid activation code.")
            HttpURLConnection.HTTP_CONFLICT -> {
                val json = JSONObject(conn.errorStream.bufferedReader().readText())
                RedeemResult.Error(json.optString("error", "This code is active on another device."))
            }
            else -> RedeemResult.Error("Something went wrong. Please try again.")
        }
    } finally {
        // Disconnects on every path, including when an exception is propagating.
        conn.disconnect()
    }
}

/**
 * Unlinks [licenseCode] from [deviceId] on the license server. True only when the server answers
 * 200. This is a blocking call. Callers must invoke it from a background dispatcher.
 */
internal fun deactivateLicense(licenseCode: String, deviceId: String): Boolean {
    // Only the status code is checked. No response body is read, and I/O exceptions reach the
    // caller instead of returning false.
    val conn = URL("$API_BASE/api/license/deactivate").openConnection() as HttpURLConnection
    return try {
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        val body = JSONObject().apply {
            put("code", licenseCode)
            put("deviceId", deviceId)
        }
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        conn.responseCode == HttpURLConnection.HTTP_OK
    } finally {
        conn.disconnect()
    }
}
