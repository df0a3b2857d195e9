/*
 * Builds the app's navigation graph from string routes, starting at the note list. Screens get
 * callbacks rather than the controller, and those lambdas call navigate or popBackStack on one
 * remembered controller. The account and quick-sign entries check for a current auth session and
 * send users without one to the auth route. Editor routes carry an id as a path segment, which the
 * destination reads back as a string.
 */
package app.milavia.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.milavia.data.remote.SupabaseManager
import io.github.jan.supabase.auth.auth

@Composable
fun MilaviaNavHost() {
    // rememberNavController keeps the same controller across recompositions, so the back stack is
    // not lost when this composable redraws.
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "noteList") {
        composable("noteList") {
            NoteListScreen(
                onNoteClick = { noteId ->
                    navController.navigate("editor/$noteId")
                },
                onNewNote = { noteId ->
                    navController.navigate("editor/$noteId")
                },
                onOpenSettings = {
                    navController.navigate("settings")
                },
                onOpenAccount = {
                    if (SupabaseManager.client.auth.currentSessionOrNull() != null) {
                        // The session is checked when the callback fires, not when the list is
                        // composed, so a later sign-in or sign-out takes effect on the next tap.
                        navController.navigate("account")
                    } else {
                        navController.navigate("auth")
                    }
                },
                onOpenQuickSign = {
                    if (SupabaseManager.client.auth.currentSessionOrNull() != null) {
                        navController.navigate("quicksign")
                    } else {
                        navController.navigate("auth")
                    }
                }
            )
        }
        composable("settings") {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onActivateLicense = { navController.navigate("activateLicense") }
            )
        }
        composable("activateLicense") {
            // No back callback is passed, so the only exit given here is popping back to settings
            // on success.
            ActivateLicenseScreen(
                onSuccess = { navController.popBackStack() }
            )
        }
        composable("auth") {
            // On success, popUpTo with inclusive removes the auth entry before account is pushed,
            // so back from account skips auth and returns to the note list.
            AuthScreen(
                onBack = { navController.popBackStack() },
                onSuccess = { navController.navigate("account") { popUpTo("auth") { inclusive = true } } }
            )
        }
        composable("account") {
            AccountScreen(
                onBack = { navController.popBackStack() }
            )
        }
        composable(
            route = "editor/{noteId}",
            arguments = listOf(navArgument("noteId") { type = NavType.StringType })
        ) { backStackEntry ->
            val noteId = backStackEntry.arguments?.getString("noteId")
            // If the argument is missing, nothing is composed; a route of editor/42 yields noteId
            // "42".
            if (noteId != null) {
                EditorScreen(
                    noteId = noteId,
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // Quick Sign
        composable("quicksign") {
            QuickSignListScreen(
                onBack = { navController.popBackStack() },
                onDocClick = { docId -> navController.navigate("quickSignEditor/$docId") }
            )
        }
        composable(
            route = "quickSignEditor/{docId}",
            arguments = listOf(navArgument("docId") { type = NavType.StringType })
        ) { backStackEntry ->
            val docId = backStackEntry.arguments?.getString("docId")
            // The quick-sign editor follows the same rule for docId.
            if (docId != null) {
                QuickSignEditorScreen(
                    docId = docId,
                    onBack = { navController.popBackStack() }
                )
            }
        }
    }
}
