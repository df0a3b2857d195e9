/*
 * Shows the signed-in user's email and the plan from LicenseManager and Preferences, with Refresh
 * and Sign out buttons. refreshEntitlements runs once when the screen opens and again on each
 * Refresh. After each run the refreshed counter is bumped, so the plan text recomposes with fresh
 * values.
 */
package app.milavia.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.milavia.data.LicenseManager
import app.milavia.data.Preferences
import app.milavia.data.remote.SupabaseManager
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

/** The signed-in user and plan; refreshes the entitlements on open and on request. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Bumped after each refresh so the plan below is read again from Preferences.
    val refreshed = remember { mutableIntStateOf(0) }
    // Read at composition time and not observed, so the email and icon change only when this scope
    // recomposes for some other reason.
    val user = SupabaseManager.client.auth.currentUserOrNull()

    // Keyed on Unit, this runs once when the screen enters composition and is cancelled if the
    // screen leaves before refreshEntitlements returns.
    LaunchedEffect(Unit) {
        refreshEntitlements()
        refreshed.intValue++
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Account") }, navigationIcon = { SettingsBackButton(onBack) }) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            AccountIcon(isLoggedIn = user != null)
            Text(user?.email ?: "Not signed in", style = MaterialTheme.typography.titleMedium)
            // Reading the counter here, with its value unused, makes this Column recompose when it
            // is bumped, so the Preferences reads below run again.
            refreshed.intValue
            // Used as an expression, this when must cover every Tier value.
            val tier = when (LicenseManager.currentTier()) {
                LicenseManager.Tier.ACTIVE -> "Active"
                LicenseManager.Tier.EXPIRED -> "Expired"
                LicenseManager.Tier.FREE -> "Free"
            }
            Text("Plan: $tier (${Preferences.cachedTier})")
            Preferences.subscriptionPeriodEnd?.let { Text("Period end: $it") }
            Text("Note limit: ${Preferences.cachedMaxNotes}")
            OutlinedButton(onClick = { scope.launch { refreshEntitlements(); refreshed.intValue++ } }) {
                Text("Refresh")
            }
            Button(onClick = {
                scope.launch {
                    try {
                        SupabaseManager.client.auth.signOut()
                    } catch (e: Exception) {
                        Log.e("Account", "Sign-out failed", e)
                    }
                    // onBack runs whether or not signOut threw; a failure is only logged.
                    onBack()
                }
            }) { Text("Sign out") }
        }
    }
}
