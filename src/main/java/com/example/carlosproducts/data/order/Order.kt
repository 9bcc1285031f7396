package com.example.carlosproducts.data.order

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** An order; customerNumber 0 with the customer's NIF in user marks a provisional one. state "OPEN" is the one being built. */
@Entity(tableName = "orders")
data class Order(
    @PrimaryKey val id: String,
    val customerNumber: Int,
    val user: String,
    val state: String = "OPEN",
)

/** A product line of an order; state "BONUS" marks the free units a promotion gives. quantityTotal is the line's amount. */
@Entity(tableName = "order_lines")
data class OrderLine(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: String,
    val productId: Int,
    val quantity: Int,
    val discount: Double = 0.0,
    val price: Double = 0.0,
    val quantityTotal: Double = 0.0,
    val state: String = "",
    val promotionId: Int? = null,
)

@Dao
interface OrderDao {
    @Query("SELECT * FROM orders WHERE id = :id")
    fun getOrderById(id: String): Flow<Order?>

    @Query("SELECT id FROM orders")
    suspend fun getOrderIds(): List<String>

    @Query("SELECT * FROM orders WHERE state = 'OPEN' AND customerNumber = :customerNumber AND (customerNumber > 0 OR user = :user) LIMIT 1")
    suspend fun findOpenOrder(customerNumber: Int, user: String): Order?

    @Upsert
    suspend fun upsert(order: Order)

    @Upsert
    suspend fun upsertAll(orders: List<Order>)

    @Delete
    suspend fun delete(order: Order)
}

@Dao
interface OrderLineDao {
    @Query("SELECT * FROM order_lines WHERE orderId = :orderId ORDER BY id")
    fun getOrderLinesByOrderId(orderId: String): Flow<List<OrderLine>>

    @Upsert
    suspend fun upsert(line: OrderLine)

    @Delete
    suspend fun delete(line: OrderLine)

    @Query("DELETE FROM order_lines WHERE orderId = :orderId")
    suspend fun deleteByOrderId(orderId: String)
}
