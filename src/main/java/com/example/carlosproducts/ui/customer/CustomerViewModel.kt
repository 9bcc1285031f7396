/*
 * Serves the customer list, optionally narrowed to those within a radius of a location. customers
 * recombines the repository's list with distanceFilter whenever either changes. So
 * filterCustomersByDistance and clearCustomerFilter only set the filter and never reload data.
 */
package com.example.carlosproducts.ui.customer

import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.carlosproducts.data.customer.CustomerRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class CustomerViewModel @Inject constructor(customerRepository: CustomerRepository) : ViewModel() {
    /** The location and radius (metres) the list is narrowed to, or null for all customers. */
    private val distanceFilter = MutableStateFlow<Pair<Location, Float>?>(null)

    /**
     * Starts eagerly with an empty list until the repository emits.
     */
    val customers = combine(customerRepository.getAllCustomers(), distanceFilter) { all, filter ->
        if (filter == null) return@combine all
        val (location, metres) = filter
        all.filter { c ->
            val distance = FloatArray(1)
            // When a filter is set, a customer with no coordinates is always left out.
            if (c.latitude == null || c.longitude == null) return@filter false
            // distanceBetween writes the distance in metres into distance[0].
            Location.distanceBetween(location.latitude, location.longitude, c.latitude, c.longitude, distance)
            // The comparison is inclusive, so a customer exactly at the radius is kept.
            distance[0] <= metres
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun filterCustomersByDistance(location: Location, metres: Float) {
        distanceFilter.value = location to metres
    }

    fun clearCustomerFilter() {
        distanceFilter.value = null
    }
}
