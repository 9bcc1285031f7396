package com.example.carlosproducts.api

import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.data.favourites.Favourites
import com.example.carlosproducts.data.order.Order
import com.example.carlosproducts.data.product.Product
import com.example.carlosproducts.data.promotion.Promotion
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The back office server. sinceTimestamp is in seconds; 0 asks for everything. */
interface ApiService {
    @GET("customers")
    suspend fun getCustomers(@Query("nif") nif: String?): List<Customer>

    @GET("products")
    suspend fun getProducts(@Query("customerNumber") customerNumber: Int?): List<Product>

    @GET("favourites")
    suspend fun getFavourites(@Query("since") sinceTimestamp: Long, @Query("customerNumber") customerNumber: Int): List<Favourites>

    @GET("customer-prices")
    suspend fun getCustomerPrice(@Query("since") sinceTimestamp: Long, @Query("customerNumber") customerNumber: Int): ResponseBody

    @GET("promotions")
    suspend fun getPromotions(): List<Promotion>

    @GET("orders")
    suspend fun getOrders(@Query("businessPartner") businessPartner: String?): List<Order>

    @GET("images/{code}")
    suspend fun getProductImage(@Path("code") code: Int): ResponseBody
}
