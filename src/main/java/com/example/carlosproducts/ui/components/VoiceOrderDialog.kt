/*
 * Confirms a voice order before it touches the cart. The dialog shows the transcript and the
 * matched items, starring favourites. On confirm it adds each matched quantity onto the quantity
 * already in OrderLineViewModel, then dismisses. Cancelling or dismissing changes nothing.
 */
package com.example.carlosproducts.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.carlosproducts.ui.orderitemslist.OrderLineViewModel
import com.example.carlosproducts.util.VoiceOrderItem

/** Shows what was heard and the products matched to it; "Añadir al pedido" adds them to the active order. */
@Composable
fun VoiceOrderDialog(
    rawTranscript: String,
    parsedItems: List<VoiceOrderItem>,
    orderLineViewModel: OrderLineViewModel,
    favCodes: Set<Int>,
    onDismiss: () -> Unit,
) {
    // Read so confirming adds to the cart rather than replacing it; with 2 already ordered and 3
    // heard, setProductQuantity receives 5.
    val quantities by orderLineViewModel.productQuantities.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Pedido por voz") },
        text = {
            Column {
                Text("«$rawTranscript»")
                // With no match the text says so, and the confirm button below is disabled.
                if (parsedItems.isEmpty()) Text("No se ha reconocido ningún producto")
                parsedItems.forEach { item ->
                    Text("${item.quantity} x ${item.product.description}" + if (item.product.code in favCodes) " ★" else "")
                }
            }
        },
        confirmButton = {
            TextButton(enabled = parsedItems.isNotEmpty(), onClick = {
                parsedItems.forEach { orderLineViewModel.setProductQuantity(it.product, (quantities[it.product.code] ?: 0) + it.quantity) }
                onDismiss()
            }) { Text("Añadir al pedido") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
