package com.example.carlosproducts.data.customer

import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.util.NetworkResponse
import com.example.carlosproducts.util.safeApiCall
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CustomerRepository @Inject constructor(
    private val apiService: ApiService,
    private val customerDao: CustomerDao,
) {
    /** Fetches the customers with this NIF (all when null) and stores them; the server answers 404 for an unknown NIF. */
    suspend fun checkForCustomerUpdates(nif: String?): NetworkResponse<Int> = safeApiCall {
        val customers = apiService.getCustomers(nif)
        customerDao.upsertAll(customers)
        customers.size
    }

    fun getCustomerByNif(nif: String) = customerDao.getCustomerByNif(nif)

    fun getCustomerByNumber(number: Int) = customerDao.getCustomerByNumber(number)

    fun getAllCustomers() = customerDao.getAllCustomers()
}
