package com.example.carlosproducts.di

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.example.carlosproducts.api.ApiService
import com.example.carlosproducts.data.AppDatabase
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.time.LocalDateTime
import javax.inject.Singleton
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /** The setting under which the back office server's address is kept. */
    const val SERVER_URL = "server_url"
    private const val DEFAULT_SERVER_URL = "http://localhost:8080/"

    @Provides @Singleton
    fun userPrefs(@ApplicationContext context: Context): SharedPreferences =
        context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    @Provides @Singleton
    fun database(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "carlosproducts.db").build()

    @Provides fun customerDao(db: AppDatabase) = db.customerDao()
    @Provides fun productDao(db: AppDatabase) = db.productDao()
    @Provides fun customerPriceDao(db: AppDatabase) = db.customerPriceDao()
    @Provides fun favouritesDao(db: AppDatabase) = db.favouritesDao()
    @Provides fun orderDao(db: AppDatabase) = db.orderDao()
    @Provides fun orderLineDao(db: AppDatabase) = db.orderLineDao()
    @Provides fun promotionDao(db: AppDatabase) = db.promotionDao()

    /** The server's address is read from the setting on each request, so a changed setting applies at once. */
    @Provides @Singleton
    fun apiService(prefs: SharedPreferences): ApiService {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val server = (prefs.getString(SERVER_URL, null) ?: DEFAULT_SERVER_URL).toHttpUrl()
            val url = chain.request().url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        val gson = GsonBuilder()
            .registerTypeAdapter(LocalDateTime::class.java, JsonDeserializer { json, _, _ -> LocalDateTime.parse(json.asString) })
            .create()
        return Retrofit.Builder()
            .baseUrl(DEFAULT_SERVER_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
