package com.example.carlosproducts.ui.orderitemslist

import com.example.carlosproducts.data.ActiveOrderScreenState

/**
 * Observa los precios especiales del cliente
 */
class ActiveOrderCustomerPricesObserver(private val viewModel: OrderLineViewModel) {

    suspend fun invoke(screenState: ActiveOrderScreenState) {
        // 1. Get the customer number from the official state, if it exists.
        val customerNumberFromState = screenState.customer?.number

        // 2. Fall back to the customer number stored in userPrefs when the state doesn't have one yet.
        val customerNumber = customerNumberFromState ?: viewModel.userPrefs.getInt("customer_number", -1)

        // The -1 default and any non-positive number from the state both skip the lookup and clear
        // special prices. collect suspends invoke while the flow stays active.
        if (customerNumber > 0) {
            viewModel.customerPriceRepository.getPricesByCustomerFlow(customerNumber)
                .collect(CustomerPriceCollector(viewModel))
        } else {
            viewModel._specialPrices.value = emptyMap()
        }
    }
}
