package com.example.carlosproducts.data

import android.icu.math.BigDecimal
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.data.customer.CustomerDao
import com.example.carlosproducts.data.customerprice.CustomerPrice
import com.example.carlosproducts.data.customerprice.CustomerPriceDao
import com.example.carlosproducts.data.favourites.Favourites
import com.example.carlosproducts.data.favourites.FavouritesDao
import com.example.carlosproducts.data.order.Order
import com.example.carlosproducts.data.order.OrderDao
import com.example.carlosproducts.data.order.OrderLine
import com.example.carlosproducts.data.order.OrderLineDao
import com.example.carlosproducts.data.product.Product
import com.example.carlosproducts.data.product.ProductDao
import com.example.carlosproducts.data.promotion.Promotion
import com.example.carlosproducts.data.promotion.PromotionDao
import java.time.LocalDateTime

@Database(
    entities = [Customer::class, Product::class, CustomerPrice::class, Favourites::class, Order::class, OrderLine::class, Promotion::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun customerDao(): CustomerDao
    abstract fun productDao(): ProductDao
    abstract fun customerPriceDao(): CustomerPriceDao
    abstract fun favouritesDao(): FavouritesDao
    abstract fun orderDao(): OrderDao
    abstract fun orderLineDao(): OrderLineDao
    abstract fun promotionDao(): PromotionDao
}

class Converters {
    @TypeConverter fun fromDateTime(value: LocalDateTime): String = value.toString()
    @TypeConverter fun toDateTime(value: String): LocalDateTime = LocalDateTime.parse(value)
    @TypeConverter fun fromDecimal(value: BigDecimal): String = value.toString()
    @TypeConverter fun toDecimal(value: String): BigDecimal = BigDecimal(value)
}
