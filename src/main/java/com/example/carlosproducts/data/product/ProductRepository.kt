package com.example.carlosproducts.data.product

import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.util.NetworkResponse
import com.example.carlosproducts.util.safeApiCall
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ProductRepository @Inject constructor(
    private val apiService: ApiService,
    private val productDao: ProductDao,
) {
    /** Fetches the catalogue as this customer sees it and stores it. */
    suspend fun checkForProductUpdates(customerId: Int?): NetworkResponse<Int> = safeApiCall {
        val products = apiService.getProducts(customerId)
        productDao.upsertAll(products)
        products.size
    }
}
