package com.example.carlosproducts.data.product

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Entity(tableName = "products")
data class Product(
    @PrimaryKey val code: Int,
    val description: String,
    val family: String,
    val group: String,
    val price: Double,
)

/** A product group with the family it belongs to. */
data class GroupFamily(val group: String, val family: String)

@Dao
interface ProductDao {
    @Upsert
    suspend fun upsertAll(products: List<Product>)

    @Query("SELECT * FROM products WHERE code IN (:codes)")
    fun getProductsByCodes(codes: List<Int>): LiveData<List<Product>>

    @Query("SELECT * FROM products ORDER BY description")
    fun getAllProducts(): Flow<List<Product>>

    @Query("SELECT * FROM products")
    suspend fun getProducts(): List<Product>

    @Query("SELECT DISTINCT family FROM products ORDER BY family")
    fun getProductFamilies(): Flow<List<String>>

    @Query("SELECT DISTINCT `group`, family FROM products ORDER BY `group`")
    fun getGroupsAndFamilies(): Flow<List<GroupFamily>>
}
