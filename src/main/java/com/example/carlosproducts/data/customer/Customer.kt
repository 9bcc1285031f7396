package com.example.carlosproducts.data.customer

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Upsert
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow

/** A shop that buys from the catalogue; it logs in with its NIF. */
@Entity(tableName = "customers")
data class Customer(
    @PrimaryKey val number: Int,
    val name: String,
    val address: String,
    val lastUpdated: LocalDateTime,
    val nif: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
)

@Dao
interface CustomerDao {
    @Upsert
    suspend fun upsertAll(customers: List<Customer>)

    @Query("SELECT * FROM customers WHERE nif = :nif LIMIT 1")
    fun getCustomerByNif(nif: String): Flow<Customer?>

    @Query("SELECT * FROM customers WHERE number = :number")
    fun getCustomerByNumber(number: Int): Flow<Customer?>

    @Query("SELECT * FROM customers ORDER BY name")
    fun getAllCustomers(): Flow<List<Customer>>
}
