/*
 * Shows a single NIF field and an "Entrar" button. A blank entry only sets an error message. A
 * non-blank entry is trimmed and saved to the shared preferences, an immediate MasterSyncWorker
 * sync is queued, and the screen asks to navigate to "main". The field and the error are local
 * remembered state.
 */
package com.example.carlosproducts.ui.login

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.carlosproducts.schedule.MasterSyncWorker
import com.example.carlosproducts.util.UiEvent

/** The shop logs in with its NIF: it is stored as "username" and a sync starts at once. */
@Composable
fun LoginScreen(userPrefs: SharedPreferences, onNavigate: (UiEvent.Navigate) -> Unit) {
    val context = LocalContext.current
    // Plain remember, so the typed NIF is lost on configuration changes.
    var nif by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text("Acceso de la tienda", style = MaterialTheme.typography.headlineSmall)
        // Editing the field clears any shown error.
        OutlinedTextField(nif, { nif = it; error = null }, Modifier.fillMaxWidth(), label = { Text("NIF") }, singleLine = true)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            if (nif.isBlank()) {
                // Whitespace alone counts as blank, so "   " is refused.
                error = "Introduce el NIF de la tienda"
            } else {
                // The trimmed value is stored, so " B1 " becomes "B1". apply writes
                // asynchronously, but the in-memory preferences show the value at once.
                userPrefs.edit().putString("username", nif.trim()).apply()
                // The sync is queued before navigating, so the main screen can fill in as the data
                // arrives.
                MasterSyncWorker.enqueueImmediateSync(context)
                // The route string must match the one the navigation graph registers.
                onNavigate(UiEvent.Navigate("main"))
            }
        }) { Text("Entrar") }
    }
}
