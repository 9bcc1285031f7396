package com.example.carlosproducts.data.favourites

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** A customer's favourite products, as comma-separated product codes. */
@Entity(tableName = "favourites")
data class Favourites(
    @PrimaryKey val customerNumber: Int,
    val productCodes: String,
)

@Dao
interface FavouritesDao {
    @Query("SELECT * FROM favourites WHERE customerNumber = :customerNumber")
    fun getFavouritesByCustomerNumber(customerNumber: Int): Flow<Favourites?>

    @Upsert
    suspend fun insertOrUpdateFavourites(favourites: Favourites)

    @Upsert
    suspend fun insertOrUpdateAll(favourites: List<Favourites>)

    @Query("DELETE FROM favourites WHERE customerNumber = :customerNumber")
    suspend fun deleteFavouritesByCustomerNumber(customerNumber: Int)
}
