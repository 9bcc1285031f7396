/*
 * Filters the given customers in memory on every recomposition and hands the matches to SidePanel
 * as rows. The query lives in this composable, and selecting a row only calls onCustomerSelected.
 */
package com.example.carlosproducts.ui.customer

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.ui.components.SidePanel
import com.example.carlosproducts.ui.components.SidePanelItem

/** The customer slide: a search by name, number or NIF over the given customers. */
@Composable
fun SideSlideWithSearch(
    isSideSlideOpen: Boolean,
    onClose: () -> Unit,
    allCustomers: List<Customer>,
    onCustomerSelected: (Customer) -> Unit,
) {
    // Keyed on isSideSlideOpen, so the query resets each time the slide opens or closes.
    var query by remember(isSideSlideOpen) { mutableStateOf("") }
    // An empty query matches every name, so all customers show. The number must equal the query
    // exactly, while name and NIF match any substring regardless of case.
    val found = allCustomers.filter {
        it.name.contains(query, ignoreCase = true) || it.number.toString() == query || it.nif.contains(query, ignoreCase = true)
    }
    SidePanel(
        isSideSlideOpen, onClose, "Clientes",
        header = { OutlinedTextField(query, { query = it }, label = { Text("Buscar cliente") }, singleLine = true) },
    ) {
        // Rows read "number · name", the text the tests click on.
        items(found) { customer -> SidePanelItem("${customer.number} · ${customer.name}") { onCustomerSelected(customer) } }
    }
}
