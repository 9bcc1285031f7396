package com.example.carlosproducts.data.promotion

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Upsert
import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.util.NetworkResponse
import com.example.carlosproducts.util.safeApiCall
import javax.inject.Inject
import javax.inject.Singleton

/** A combo: buying minQuantity of productCode gives bonusQuantity of bonusProductCode free. */
@Entity(tableName = "promotions")
data class Promotion(
    @PrimaryKey val id: Int,
    val description: String,
    val productCode: Int,
    val minQuantity: Int,
    val bonusProductCode: Int,
    val bonusQuantity: Int,
)

@Dao
interface PromotionDao {
    @Upsert
    suspend fun upsertAll(promotions: List<Promotion>)

    @Query("SELECT * FROM promotions")
    suspend fun getPromotions(): List<Promotion>
}

@Singleton
class PromotionRepository @Inject constructor(
    private val apiService: ApiService,
    private val promotionDao: PromotionDao,
) {
    suspend fun getPromotions() = promotionDao.getPromotions()

    /** Fetches and stores the promotions; returns their count, 0 on failure. */
    suspend fun checkForPromoUpdates(): Int {
        val res = safeApiCall { apiService.getPromotions().also { promotionDao.upsertAll(it) }.size }
        return (res as? NetworkResponse.Success)?.data ?: 0
    }
}
