/*
 * Shows the User icon when isLoggedIn is true and UserCircleDashed otherwise, with "Account" as
 * the content description in both cases.
 */
package app.milavia.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.elvario.PhosphorIcons
import com.elvario.phosphoricons.bold
import com.elvario.phosphoricons.bold.User
import com.elvario.phosphoricons.bold.UserCircleDashed

@Composable
fun AccountIcon(isLoggedIn: Boolean) {
    Icon(
        imageVector = if (isLoggedIn) PhosphorIcons.bold.User else PhosphorIcons.bold.UserCircleDashed,
        contentDescription = "Account"
    )
}
