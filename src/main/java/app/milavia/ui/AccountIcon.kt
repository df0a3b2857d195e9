package app.milavia.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.elvario.PhosphorIcons
import com.elvario.phosphoricons.Bold
import com.elvario.phosphoricons.bold.User
import com.elvario.phosphoricons.bold.UserCircleDashed

@Composable
fun AccountIcon(isLoggedIn: Boolean) {
    // The dashed outline marks the logged-out state. The description stays Account either way.
    Icon(
        imageVector = if (isLoggedIn) PhosphorIcons.Bold.User else PhosphorIcons.Bold.UserCircleDashed,
        contentDescription = "Account"
    )
}
