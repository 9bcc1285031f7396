package com.example.carlosproducts.data

import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.data.order.Order
import com.example.carlosproducts.ui.orderlist.OrderLinesUiState

/** What the screens show of the active order. */
data class ActiveOrderScreenState(
    val order: Order? = null,
    val customer: Customer? = null,
    val isLoading: Boolean = false,
    val orderLinesState: OrderLinesUiState = OrderLinesUiState.Loading,
    val totals: OrderTotals = OrderTotals(),
)

/** Units ordered (bonus units apart) and the order's amount. */
data class OrderTotals(val units: Int = 0, val bonusUnits: Int = 0, val amount: Double = 0.0)
