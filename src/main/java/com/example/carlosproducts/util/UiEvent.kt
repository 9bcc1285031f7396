/*
 * The screen-to-host events; only navigation by route exists.
 */
package com.example.carlosproducts.util

sealed class UiEvent {
    data class Navigate(val route: String) : UiEvent()
}
