package com.example.carlosproducts.data.order

import androidx.room.withTransaction
import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.data.AppDatabase
import com.example.carlosproducts.util.NetworkResponse
import com.example.carlosproducts.util.safeApiCall
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class OrderRepository @Inject constructor(
    private val apiService: ApiService,
    private val database: AppDatabase,
    private val orderDao: OrderDao,
    private val orderLineDao: OrderLineDao,
) {
    fun getOrderById(id: String) = orderDao.getOrderById(id)

    suspend fun findOpenOrder(customerNumber: Int, user: String) = orderDao.findOpenOrder(customerNumber, user)

    suspend fun saveOrder(order: Order) = orderDao.upsert(order)

    /** Deletes the order with all its lines. */
    suspend fun deleteOrder(order: Order) = database.withTransaction {
        orderLineDao.deleteByOrderId(order.id)
        orderDao.delete(order)
    }

    /** Stores the server's orders (of this business partner, or all); returns (created, updated), (0, 0) on failure. */
    suspend fun syncOrders(businessPartner: String?): Pair<Int, Int> =
        when (val res = safeApiCall {
            val orders = apiService.getOrders(businessPartner)
            val known = orderDao.getOrderIds().toSet()
            orderDao.upsertAll(orders)
            orders.count { it.id !in known }.let { created -> created to orders.size - created }
        }) {
            is NetworkResponse.Success -> res.data
            is NetworkResponse.Error -> (0 to 0).also { Timber.e("Order sync failed: ${res.message}") }
        }
}

@Singleton
class OrderLineRepository @Inject constructor(private val orderLineDao: OrderLineDao) {
    fun getOrderLinesByOrderId(orderId: String) = orderLineDao.getOrderLinesByOrderId(orderId)

    suspend fun saveLine(line: OrderLine) = orderLineDao.upsert(line)

    suspend fun deleteLine(line: OrderLine) = orderLineDao.delete(line)
}
