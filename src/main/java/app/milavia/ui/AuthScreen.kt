/*
 * Signs the user in with email and password through the Supabase auth client, then refreshes
 * entitlements before handing control to onSuccess. Four remembered states drive the form. Editing
 * clears the error. While the request runs, loading disables the fields and the button and swaps
 * the button label for a spinner.
 */
package app.milavia.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.milavia.data.remote.SupabaseManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.launch

/** Email and password sign-in. On success the entitlements are refreshed before [onSuccess]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(onBack: () -> Unit, onSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept with remember, so the typed values last across recompositions while this screen stays
    // composed.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Sign in") }, navigationIcon = { SettingsBackButton(onBack) }) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val fieldModifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()
            // Each edit clears error, so a failure message disappears as soon as either field
            // changes.
            OutlinedTextField(
                value = email, onValueChange = { email = it; error = null },
                label = { Text("Email") }, singleLine = true, enabled = !loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = fieldModifier
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it; error = null },
                label = { Text("Password") }, singleLine = true, enabled = !loading,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = fieldModifier
            )
            // Shown only after a failed attempt; null hides it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // loading is set before the coroutine starts, so the button disables on the next frame
            // and a second tap cannot start another sign-in. The button also needs a non-blank
            // email and a non-empty password, so a password of only spaces passes.
            Button(
                onClick = {
                    loading = true
                    scope.launch {
                        try {
                            // The email is trimmed, and the password is sent exactly as typed.
                            SupabaseManager.client.auth.signInWith(Email) {
                                this.email = email.trim()
                                this.password = password
                            }
                            // An exception here also lands in the catch below, so onSuccess runs
                            // only after both signInWith and refreshEntitlements return.
                            refreshEntitlements()
                            onSuccess()
                        } catch (e: Exception) {
                            Log.e("Auth", "Sign-in failed", e)
                            error = "Sign-in failed. Check your email and password."
                        } finally {
                            // Runs on success and on failure alike, so the form is usable again
                            // after either.
                            loading = false
                        }
                    }
                },
                enabled = !loading && email.isNotBlank() && password.isNotEmpty(),
                modifier = fieldModifier
            ) {
                // While loading, a 20 dp spinner replaces the label inside the button.
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Sign in")
            }
        }
    }
}
