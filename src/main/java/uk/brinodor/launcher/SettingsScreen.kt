package uk.brinodor.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsScreen(model: AppModel) {
    val storage = model.storage
    var cleared by remember { mutableIntStateOf(0) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Chrome.pagePadding, 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Settings", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Setting("Update apps automatically", storage.autoUpdate) { storage.autoUpdate = it }
        Setting("Open apps after installing", storage.openAfterInstall) { storage.openAfterInstall = it }
        Setting("Tell me about updates", storage.updateNotifications) { storage.updateNotifications = it }
        TextButton(model::openNotificationSettings) { Text("Notification settings") }
        // Read again whenever the launcher comes back, e.g. from Android's settings.
        if (remember(model.installedTick) { model.canInstallApps() }) {
            Text("Unboxed Apps may install apps.", color = Brand.muted)
        } else {
            TextButton({ model.openInstallPermission() }) { Text("Allow Unboxed Apps to install apps") }
        }
        Button({ model.checkNow() }) { Text("Check for updates now") }
        model.checkedText?.let { Text(it) }
        val size = remember(cleared, model.installedTick) { model.downloadsSize() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Downloads: %.1f MB".format(size / 1_000_000.0), modifier = Modifier.weight(1f))
            TextButton({ model.clearDownloads(); cleared++ }) { Text("Clear") }
        }
        model.user?.let { Text("Signed in as ${it.name} (${it.email})", color = Brand.muted) }
        Row {
            TextButton({ model.openAccount() }) { Text("Account") }
            TextButton({ model.openAccount("billing") }) { Text("Billing") }
        }
        OutlinedButton({ model.signOut() }) { Text("Sign out") }
    }
}

/** A switch whose value Storage keeps. */
@Composable
private fun Setting(label: String, initial: Boolean, save: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch) { on = it; save(it) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(on, null)
    }
}
