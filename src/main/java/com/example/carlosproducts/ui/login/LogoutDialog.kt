/*
 * Asks the user to confirm switching customer, warning that the current order will be lost; "Sí"
 * calls onConfirmLogout, while "No", back or tapping outside call onDismiss.
 */
package com.example.carlosproducts.ui.login

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun LogoutDialog(
    onConfirmLogout: () -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog stays shown while composed, so each callback must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirmLogout) {
                Text("Sí")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("No")
            }
        },
        title = { Text("Cambiar de cliente") },
        text = { Text("Si cambias de cliente se perderá el pedido actual de TIENDAMODELO. ¿Deseas continuar?") }
    )
}
