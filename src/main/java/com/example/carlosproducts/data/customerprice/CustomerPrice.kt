package com.example.carlosproducts.data.customerprice

import android.icu.math.BigDecimal
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray

/** A customer's own price for one product. */
@Entity(tableName = "customer_prices", primaryKeys = ["customerNumber", "productCode"])
data class CustomerPrice(
    val customerNumber: Int,
    val productCode: Int,
    val specialPrice: BigDecimal,
)

@Dao
interface CustomerPriceDao {
    @Query("SELECT COUNT(*) FROM customer_prices")
    suspend fun getPricesCount(): Int

    @Upsert
    suspend fun upsertAll(prices: List<CustomerPrice>)

    @Query("SELECT * FROM customer_prices WHERE customerNumber = :customerNumber AND productCode = :productCode")
    suspend fun getSpecialPrice(customerNumber: Int, productCode: Int): CustomerPrice?

    @Query("SELECT * FROM customer_prices WHERE customerNumber = :customerNumber")
    fun getPricesByCustomer(customerNumber: Int): Flow<List<CustomerPrice>>
}

object ProductApiMapper {
    /** Reads the server's JSON array of {customerNumber, productCode, specialPrice}. */
    fun parseCustomerPriceResponse(json: String): List<CustomerPrice> {
        val array = JSONArray(json)
        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            CustomerPrice(item.getInt("customerNumber"), item.getInt("productCode"), BigDecimal(item.getString("specialPrice")))
        }
    }
}
