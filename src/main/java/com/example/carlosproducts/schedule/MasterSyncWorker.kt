/*
 * Runs one background sync pass for the user whose username is stored in shared preferences, and
 * provides helpers to schedule it. The customer sync runs first because the customer number it
 * resolves is passed to the product, favourites and special-price syncs. Those three, plus the
 * promotion and order syncs, then run concurrently before image sync is enqueued. The same
 * preferences are read and written: the session keys are cleared on a 401 or 404 response, and
 * customer_number is stored once resolved. Only the customer step decides whether the run is
 * reported as failure or retry.
 */
package com.example.carlosproducts.schedule

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.carlosproducts.data.customer.CustomerRepository
import com.example.carlosproducts.data.customerprice.CustomerPriceRepository
import com.example.carlosproducts.data.favourites.FavouritesRepository
import com.example.carlosproducts.data.order.OrderRepository
import com.example.carlosproducts.data.product.ProductRepository
import com.example.carlosproducts.data.promotion.PromotionRepository
import com.example.carlosproducts.util.NetworkResponse
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber

/**
 * Master sync Worker that coordinates the sync for all modules in a specific order
 * to ensure data consistency (e.g. Customers first, then Products).
 */
@HiltWorker
class MasterSyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val productRepository: ProductRepository,
    private val customerRepository: CustomerRepository,
    private val favouritesRepository: FavouritesRepository,
    private val orderRepository: OrderRepository,
    private val promotionRepository: PromotionRepository,
    private val customerPriceRepository: CustomerPriceRepository,
    private val userPrefs: SharedPreferences
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Returns success with no work done when there is no user, and failure right after a 401 or
     * 404 customer response. After any other customer error the remaining syncs still run, and the
     * final result is retry for codes of 500 and above, failure otherwise. Failures in the later
     * syncs only show up as zero counts.
     */
    override suspend fun doWork(): Result {
        Log.i(TAG, "MasterSyncWorker started...")

        // 1. Get Current Logged-in User
        val currentUserName = userPrefs.getString("username", null)?.trim()
        // A username made only of spaces is trimmed to empty and is treated the same as a missing
        // one.
        if (currentUserName.isNullOrBlank()) {
            Timber.d("No logged in user found in preferences. Skipping MasterSyncWorker execution.")
            Log.i(TAG, "No logged in user found in preferences. Skipping MasterSyncWorker execution.")
            return Result.success()
        }

        var isCustomerFatal = false
        var isCustomerRetryable = false

        // 2. Sync Customers
        val filterMode = "cliente"
        // Because filterMode is fixed to "cliente", filterNif is always the trimmed username at
        // this point.
        val filterNif = if (filterMode == "cliente") currentUserName else null
        Timber.d("Syncing Customers (Filter NIF: $filterNif)...")
        
        val custRes = customerRepository.checkForCustomerUpdates(filterNif)
        val customerCount = when (custRes) {
            is NetworkResponse.Success -> custRes.data
            is NetworkResponse.Error -> {
                Timber.e("Customer sync failed for $filterNif: ${custRes.message} (code ${custRes.code})")
                // Clearing username here also makes the next run skip at the earlier check until a
                // user logs in again.
                if (custRes.code == 401 || custRes.code == 404) {
                    Timber.w("User $filterNif is unauthorized or deleted on server. Clearing session.")
                    userPrefs.edit().remove("username").remove("customer_number").apply()
                    return Result.failure()
                }
                isCustomerFatal = true
                // A null code counts as 0, so an error without a code fails without retrying,
                // while a 503 leads to retry.
                if ((custRes.code ?: 0) >= 500) {
                    isCustomerRetryable = true
                }
                // The customer count falls back to 0 so the summary and the later syncs can still
                // proceed.
                0
            }
        }

        // 3. Extract or resolve customer identifier
        val customerId = if (filterMode == "cliente" && filterNif != null) {
            // Query the DB after the customer sync
            val customer = customerRepository.getCustomerByNif(filterNif).firstOrNull()
            
            // Persisting the number lets a later run fall back to it if the local lookup finds no
            // row. The fallback treats the default of -1, and any value of 0 or below, as no
            // customer, which leaves customerId null.
            if (customer != null) {
                // Save official customer_number to SharedPreferences
                userPrefs.edit().putInt("customer_number", customer.number).apply()
                Log.i(TAG, "Resolved official customer #${customer.number} for NIF $filterNif")
                customer.number
            } else {
                // Fall back to the stored customer number, if any
                userPrefs.getInt("customer_number", -1).takeIf { it > 0 }
            }
        } else null

        // 4. Sync other details
        var productCount = 0
        var favoriteCount = 0
        var newOrdersCount = 0
        var updatedOrdersCount = 0
        var comboCount = 0
        var specialPricesCount = 0



        // coroutineScope only returns once every async child has finished, so the counters are
        // fully assigned before the summary is built. If any child throws, its siblings are
        // cancelled and the exception leaves doWork.
        coroutineScope {
            // Products sync
            val productsDeferred = async { 
                // Any response other than Success becomes 0, so a failed product fetch does not
                // change the Result.
                val res = productRepository.checkForProductUpdates(customerId)
                when(res) {
                    is NetworkResponse.Success -> res.data
                    else -> 0
                }
            }

            // Favourites sync
            val favDeferred = async {
                val res = favouritesRepository.getFavouritesFromServer(customerId)
                when(res) {
                    is NetworkResponse.Success -> res.data
                    else -> 0
                }
            }

            // Promotion sync
            val comboDeferred = async {
                // checkForPromoUpdates is awaited as a plain count, with no NetworkResponse to
                // unwrap.
                promotionRepository.checkForPromoUpdates()
            }

            // Only sync special prices when a customer number was resolved
            val specialDeferred = if (customerId != null) {
                // Pairing this with async { 0 } gives specialDeferred the same type on both
                // branches, so the await below needs no null check.
                async {
                    val res = customerPriceRepository.fetchAndUpdateCustomerPrices(customerId)
                    when(res) {
                        is NetworkResponse.Success -> res.data
                        else -> 0
                    }
                }
            } else async { 0 }

            // Orders sync (all orders)
            val orderDeferred = async { 
                orderRepository.syncOrders(businessPartner = null) 
            }

            // Await results
            productCount = productsDeferred.await()
            favoriteCount = favDeferred.await()
            comboCount = comboDeferred.await()
            specialPricesCount = specialDeferred.await()
            
            // syncOrders yields a pair that is unpacked as created orders first, then updated
            // orders.
            val (created, updated) = orderDeferred.await()
            newOrdersCount = created
            updatedOrdersCount = updated
        }

        // 5. Sync Images via ImageSyncWorker
        Timber.d("Triggering Image Sync...")
        // This is reached only after the scope completes without throwing. Image sync is therefore
        // enqueued even after a non-401/404 customer error.
        ImageSyncWorker.enqueue(applicationContext)

        val summary = """
            --- SYNC SUMMARY ---
            Customers Updated: $customerCount
            Products Updated: $productCount
            Favourites Updated: $favoriteCount
            Combos Updated: $comboCount
            Special Prices Updated: $specialPricesCount
            New Orders: $newOrdersCount
            Updated Orders: $updatedOrdersCount
            --------------------
        """.trimIndent()

        Log.i(TAG, summary)
        Timber.i("MasterSyncWorker completed. $summary")

        // The retry flag is only set together with the fatal flag, so retry cannot happen without
        // a customer error.
        return if (isCustomerFatal) {
            if (isCustomerRetryable) Result.retry() else Result.failure()
        } else {
            Result.success()
        }
    }

    companion object {
        private const val TAG = "MasterSyncWorker"
        private const val PERIODIC_WORK_NAME = "MasterSyncPeriodicWork"
        const val IMMEDIATE_WORK_NAME = "MasterSyncImmediateWork"

        /**
         * REPLACE cancels any existing periodic request under this name, so each call restarts the
         * hourly schedule. The work runs only while a network connection is available.
         */
        fun schedulePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The exponential backoff starts at 10 minutes and grows on each consecutive retry
            // result from doWork.
            val request = PeriodicWorkRequestBuilder<MasterSyncWorker>(
                1, TimeUnit.HOURS
            ).setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            )
            Log.i(TAG, "MasterSyncWorker scheduled periodically (1h).")
        }

        /**
         * REPLACE cancels a pending or running immediate sync and enqueues this one in its place.
         * This request sets no backoff, so WorkManager's default backoff applies when it retries.
         */
        fun enqueueImmediateSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<MasterSyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
            Log.i(TAG, "Immediate MasterSyncWorker enqueued.")
        }
    }
}
