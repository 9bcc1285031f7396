/*
 * Syncs one customer's special prices from the server into the local database and reads them back
 * from there. fetchAndUpdateCustomerPrices picks a starting time from the local row count and a
 * per-customer last-sync value in SharedPreferences. It then requests prices changed since that
 * time, parses the response body, upserts the rows and stores the current time in seconds as the
 * next starting point. getSpecialPrice and getPricesByCustomerFlow only read stored rows through
 * the DAO.
 */
package com.example.carlosproducts.data.customerprice

import android.content.SharedPreferences
import android.icu.math.BigDecimal
import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.util.NetworkResponse
import com.example.carlosproducts.util.safeApiCall
import kotlinx.coroutines.flow.Flow
import timber.log.Timber
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class CustomerPriceRepository @Inject constructor(
    private val apiService: ApiService,
    private val customerPriceDao: CustomerPriceDao,
    private val sharedPreferences: SharedPreferences
) {

    companion object {
        /**
         * Prefix of the last-sync key; the customer number is appended, so each customer keeps
         * its own last-sync time.
         */
        private const val PREF_KEY_LAST_SYNC = "last_customer_prices_sync"
    }

    /**
     * Returns 0 when nothing was saved for this customer, so the request then asks for every
     * price.
     */
    private fun getLastSyncTimestamp(customerNumber: Int): Long =
        sharedPreferences.getLong("${PREF_KEY_LAST_SYNC}_$customerNumber", 0L)

    private fun saveLastSyncTimestamp(customerNumber: Int, timestamp: Long) {
        sharedPreferences.edit().putLong("${PREF_KEY_LAST_SYNC}_$customerNumber", timestamp).apply()
    }

    suspend fun fetchAndUpdateCustomerPrices(clientCustomerNumber: Int? = null): NetworkResponse<Int> {
        // A missing or non-positive number is reported as success with 0 rows rather than an
        // error, so callers can simply try again later.
        if (clientCustomerNumber == null || clientCustomerNumber <= 0) {
            Timber.w("Cliente customer number is not resolved yet. Postponing special prices sync.")
            return NetworkResponse.Success(0)
        }

        val isClientSync = true

        // If the count query throws, the table is treated as empty, which forces a full fetch from
        // time 0.
        val localCount = try {
            customerPriceDao.getPricesCount()
        } catch (e: Exception) {
            0
        }

        // With no local prices, fetch everything instead of only recent changes.
        val sinceTimestamp = if (localCount == 0) 0L else getLastSyncTimestamp(clientCustomerNumber)
        Timber.d("Syncing Customer Prices, sinceTimestamp=$sinceTimestamp (local count=$localCount, clientCustomerNumber=$clientCustomerNumber)")

        return safeApiCall {
            // Pass the requested customer number to fetch specific prices
            val productResponse = apiService.getCustomerPrice(
                sinceTimestamp = sinceTimestamp,
                customerNumber = clientCustomerNumber
            ).string()

            val customerPriceList = ProductApiMapper.parseCustomerPriceResponse(productResponse)

            if (customerPriceList.isNotEmpty()) {
                customerPriceDao.upsertAll(customerPriceList)
            }

            if (isClientSync) {
                // Runs only after the parse and upsert finish without throwing; milliseconds are
                // cut to whole seconds, for example 5,500 becomes 5.
                saveLastSyncTimestamp(clientCustomerNumber, System.currentTimeMillis() / 1000)
                Timber.d("Customer price sync complete. Saved timestamp for incremental syncs.")
            }

            // The success value is the number of parsed entries.
            customerPriceList.size
        }
    }

    suspend fun getSpecialPrice(customerNumber: Int, productCode: Int): BigDecimal? {
        // Gives null when the DAO finds no row for this customer and product pair.
        return customerPriceDao.getSpecialPrice(customerNumber, productCode)?.specialPrice
    }

    fun getPricesByCustomerFlow(customerNumber: Int): Flow<List<CustomerPrice>> {
        return customerPriceDao.getPricesByCustomer(customerNumber)
    }
}
