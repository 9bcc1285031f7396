package com.example.carlosproducts.ui.orderitemslist

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.example.carlosproducts.data.ActiveOrderScreenState
import com.example.carlosproducts.ui.orderlist.OrderLinesUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Observa el pedido activo y prepara los estados necesarios
 */
class ActiveOrderObserver(private val viewModel: OrderLineViewModel) {
    suspend fun invoke(activeOrderId: String?) {
        if (activeOrderId == null) {
            // Obtenemos el número de cliente desde los SharedPreferences.
            val customerNumber = viewModel.userPrefs.getInt("customer_number", -1)

            // Si tenemos un número de cliente válido, intentamos cargar su pedido en lugar de resetear.
            if (customerNumber != -1) {
                // With a saved customer the UI state is never reset here; that customer's order is
                // loaded or created instead.
                viewModel.loadOrCreateClientOrder(customerNumber)
                // Detenemos la ejecución aquí.
                return
            }

            // Si no hay un número de cliente guardado, reseteamos toda la UI.
            Log.d("OrderLineVM", "Active Order ID is null. Resetting all product states.")
            // Reached only when no customer number is saved, so every order-related map starts
            // empty.
            viewModel._activeOrderScreenState.value = ActiveOrderScreenState()
            viewModel._productQuantities.value = emptyMap()
            viewModel._productDiscounts.value = emptyMap()
            viewModel._productQuantityTotals.value = emptyMap()

            // Y después del reset, si tenemos al usuario, intentamos cargar su pedido.
            val customerNumberFallback = viewModel.userPrefs.getInt("customer_number", -1)
            if (customerNumberFallback != -1) {
                viewModel.loadOrCreateClientOrder(customerNumberFallback)
            }
            return
        }

        Log.d("OrderLineVM", "Active Order ID: $activeOrderId. Starting to observe order, lines, and customers.")

        // Combine the three required flows into one
        val combinedFlow = combine(
            viewModel.orderRepository.getOrderById(activeOrderId),
            viewModel.orderLineRepository.getOrderLinesByOrderId(activeOrderId),
            ::Pair
        )
        // combine waits until every source has emitted once, then reruns the body with the latest
        // values whenever any source emits. catch covers only upstream failures. A null order
        // leaves the previous state in place.
        combine(
            combinedFlow,
            viewModel.customerRepository.getAllCustomers()
        ) { (order, lines), customers -> Triple(order, lines, customers) }
            .catch(orderLoadErrorHandler(activeOrderId, viewModel))
            .collect { (order, lines, customers) ->
                if (order != null) {
                    // A customer number of zero or below means the order has no official customer
                    // yet.
                    var correctCustomer =
                        if (order.customerNumber > 0) customers.find { it.number == order.customerNumber } else null

                    // If no customer was found in the order's current state, check if it's a temporary one that can be re-linked.
                    if (correctCustomer == null && order.user.isNotBlank()) {
                        // A provisional order keeps the customer's NIF in user, so matching on nif
                        // finds the official record.
                        val relinkedCustomer = customers.find { it.nif == order.user }

                        if (relinkedCustomer != null) {
                            Log.i(
                                "OrderLineVM",
                                "Re-linked provisional order to official customer: ${relinkedCustomer.number}"
                            )
                            // Re-link the order to the official customer in the background.
                            viewModel.viewModelScope.launch(Dispatchers.IO) {
                                // The relink is not awaited, so the screen state below uses the
                                // official customer before storage is updated.
                                relinkProvisionalOrder(viewModel, order, relinkedCustomer)
                            }
                            // Use the newly found official customer for the UI state.
                            correctCustomer = relinkedCustomer
                        }
                    }

                    // Fallback: If customer is still not found, try to resolve from logged-in user session.
                    val finalCorrectCustomer = if (correctCustomer == null) {
                        // The session username is compared with nif; if nothing matches, the
                        // customer stays null.
                        val loggedInUsername = viewModel.userPrefs.getString("username", null)
                        if (!loggedInUsername.isNullOrBlank()) {
                            customers.find { it.nif == loggedInUsername }
                        } else {
                            correctCustomer
                        }
                    } else {
                        correctCustomer
                    }

                    // Actualizamos el estado principal de la UI de forma atómica
                    viewModel._activeOrderScreenState.update {
                        it.copy(
                            order = order,
                            customer = finalCorrectCustomer,
                            isLoading = false,
                            orderLinesState = OrderLinesUiState.Success(lines)
                        )
                    }

                    // Actualiza el estado de los controles
                    // Filtramos las líneas de producto para llenar los mapas de UI
                    val productLinesForUi = lines.filter { it.state != "BONUS" }
                    // BONUS lines are kept out of the control maps. If two product lines share a
                    // productId, associate keeps the last one.
                    viewModel._productQuantities.value = productLinesForUi.associate { it.productId to it.quantity }
                    viewModel._productDiscounts.value = productLinesForUi.associate { it.productId to it.discount }
                    viewModel._productQuantityTotals.value = productLinesForUi.associate { it.productId to it.quantityTotal }

                    // Elimina los bonus que ya no son válidos
                    viewModel.pruneInvalidBonuses(lines)

                    // Recalculate the totals with the lines and the order.
                    viewModel.calculateAndUpdateTotalsInScreenState(lines, order)
                }
            }
    }
}
