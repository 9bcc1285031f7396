package com.example.carlosproducts.data.favourites

import android.content.SharedPreferences
import android.util.Log
import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.util.NetworkResponse
import com.example.carlosproducts.util.safeApiCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Repository for managing favorites, acting as a bridge between the local database
 * (via {@link FavouritesDao}) and remote data sources (via {@link ApiService}).
 *
 * This class handles:
 * - Fetching user favorites from local storage.
 * - Updating and saving favorites to local storage.
 * - Synchronizing favorites with the backend.
 * - Managing incremental syncs using timestamps stored in SharedPreferences.
 *
 * @see FavouritesDao For local data access
 * @see ApiService For remote data access
 */
@Singleton
class FavouritesRepository @Inject constructor(
    private val favouritesDao: FavouritesDao,
    private val apiService: ApiService,
    private val sharedPreferences: SharedPreferences,
) {

    /**
     * Both the timestamp and the initial-sync flag are kept per customer.
     */
    companion object {
        private const val KEY_CLIENT_INITIAL_FAVOURITES_SYNCED =
            "client_initial_favourites_synced" // Prefix to append customer number

        private const val KEY_LAST_FAVOURITES_SYNC_TIMESTAMP =
            "last_favourites_sync_timestamp" // Prefix to append customer number
    }

    /**
     * Retrieves the timestamp of the last successful favorites synchronization.
     * This timestamp is used by the repository to fetch only changes since that time.
     *
     * @return the stored timestamp, or 0 if none was saved.
     */
    private fun getLastSyncTimestamp(customerNumber: Int): Long {
        return sharedPreferences.getLong("${KEY_LAST_FAVOURITES_SYNC_TIMESTAMP}_$customerNumber", 0L)
    }

    private fun saveLastSyncTimestamp(customerNumber: Int, timestamp: Long) {
        sharedPreferences.edit().putLong("${KEY_LAST_FAVOURITES_SYNC_TIMESTAMP}_$customerNumber", timestamp).apply()
    }

    suspend fun getFavouritesFromServer(clientCustomerNumber: Int? = null): NetworkResponse<Int> {
        // A missing or non-positive customer number returns success with zero rows and leaves both
        // preference keys untouched.
        if (clientCustomerNumber == null || clientCustomerNumber <= 0) {
            Log.w("FavouritesRepo", "Cliente customer number is not resolved yet. Postponing initial favourites sync.")
            return NetworkResponse.Success(0)
        }

        // For example, customer 42 gives the key "client_initial_favourites_synced_42".
        val clientSpecificSyncedKey = "${KEY_CLIENT_INITIAL_FAVOURITES_SYNCED}_$clientCustomerNumber"
        // Once this flag is set, this method never contacts the server again for that customer.
        if (sharedPreferences.getBoolean(clientSpecificSyncedKey, false)) {
             Log.i("FavouritesRepo", "Cliente initial favourites sync already completed for customer #$clientCustomerNumber. Skipping remote sync.")
            return NetworkResponse.Success(0)
        }

        // Only the first emission of the flow is read. A null row means nothing is stored, so the
        // fetch below starts from 0.
        // Use firstOrNull on the DAO flow to check for local favourites.
        val hasLocalFavs = favouritesDao.getFavouritesByCustomerNumber(clientCustomerNumber).firstOrNull() != null
        
        // If we have local data, we can provide a last sync timestamp to fetch only recent changes.
        // Otherwise (no local data), fetch all favorites from the beginning of time for this user.
        val lastSync = if (hasLocalFavs) getLastSyncTimestamp(clientCustomerNumber) else 0L

        val isClientSync = true

        return safeApiCall {
            val favouritesList = apiService.getFavourites(
                sinceTimestamp = lastSync,
                customerNumber = clientCustomerNumber
            )

            if (favouritesList.isNotEmpty()) {
                insertOrUpdateFavouritesList(favouritesList)
            }

            // Stored in seconds. It advances even when the server returned no favourites.
            saveLastSyncTimestamp(clientCustomerNumber, System.currentTimeMillis() / 1000)

            if (isClientSync) {
                // This is written after the insert and the timestamp. If an earlier step throws,
                // the flag stays unset and the next call tries again.
                sharedPreferences.edit()
                    .putBoolean("${KEY_CLIENT_INITIAL_FAVOURITES_SYNCED}_$clientCustomerNumber", true)
                    .apply()
            }

            // This is the number of rows received, which may differ from the number of rows that
            // actually changed locally.
            favouritesList.size
        }
    }

    fun getFavouritesForCustomer(customerNumber: Int): Flow<Favourites?> {
        return favouritesDao.getFavouritesByCustomerNumber(customerNumber)
    }

    suspend fun updateFavouritesForCustomer(customerNumber: Int, productCodes: String) {
        val favourites = Favourites(customerNumber, productCodes)
        favouritesDao.insertOrUpdateFavourites(favourites)
    }

    suspend fun clearFavouritesForCustomer(customerNumber: Int) {
        favouritesDao.deleteFavouritesByCustomerNumber(customerNumber)
    }

    /**
     * Inserts or updates a list of favorites in the local database.
     *
     * Used by the remote sync in [getFavouritesFromServer].
     */
    private suspend fun insertOrUpdateFavouritesList(favouritesList: List<Favourites>) {
        favouritesDao.insertOrUpdateAll(favouritesList)
    }
}
