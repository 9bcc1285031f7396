/*
 * The three states of an order's lines list, held in the active order screen state.
 */
package com.example.carlosproducts.ui.orderlist

import com.example.carlosproducts.data.order.OrderLine

/**
 * Screens choose between a spinner, the lines or the error text by matching this type.
 */
sealed interface OrderLinesUiState {
    data object Loading : OrderLinesUiState
    data class Success(val lines: List<OrderLine>) : OrderLinesUiState
    data class Error(val message: String) : OrderLinesUiState
}
