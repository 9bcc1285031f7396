/*
 * Exposes three ProductDao flows as StateFlows for the product screens.
 */
package com.example.carlosproducts.ui.productlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.carlosproducts.data.product.ProductDao
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

/** The catalogue, its families and its (group, family) pairs. */
@HiltViewModel
class ProductViewModel @Inject constructor(productDao: ProductDao) : ViewModel() {
    /**
     * Eagerly starts collecting when the view model is created, and holds an empty list until the
     * DAO first emits.
     */
    val products = productDao.getAllProducts().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val productFamilies = productDao.getProductFamilies().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val groupPairs = productDao.getGroupsAndFamilies().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
}
