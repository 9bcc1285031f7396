/*
 * Answers the app's HTTP calls from a MockWebServer with fixed JSON and runs the master sync
 * worker on the calling thread. Constructing it starts the server, sets up test WorkManager and
 * writes the server's URL into the app's user_prefs, so any sync afterwards talks to this server.
 * customerStatus makes /customers answer with that error code instead of data. sync() stores the
 * login and then runs the worker. paths() drains the recorded requests. waitFor polls the main
 * looper.
 */
package com.example.carlosproducts

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.carlosproducts.di.AppModule
import com.example.carlosproducts.schedule.MasterSyncWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** A back office for the tests: answers the app's calls from small fixed data; the app's server setting points at it. */
class TestBackOffice(private val customerStatus: Int = 200) : Dispatcher() {
    /**
     * The dispatcher is set before start, so every request goes through dispatch below.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val app: CarlosProductsApp = ApplicationProvider.getApplicationContext()
    val prefs: SharedPreferences = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * WorkManager must be set up before a sync, because the sync queues ImageSyncWorker work.
     */
    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        prefs.edit().putString(AppModule.SERVER_URL, server.url("/").toString()).apply()
    }

    /**
     * Matching on the encoded path ignores query strings such as since=…. Every other path, image
     * downloads included, gets "png".
     */
    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
        "/customers" -> if (customerStatus == 200) json(CUSTOMERS) else MockResponse().setResponseCode(customerStatus)
        "/products" -> json(PRODUCTS)
        "/favourites" -> json("""[{"customerNumber":7,"productCodes":"4,1,2"}]""")
        "/customer-prices" -> json("""[{"customerNumber":7,"productCode":3,"specialPrice":"0.80"}]""")
        "/promotions" -> json("""[{"id":1,"description":"6+1 leche","productCode":3,"minQuantity":6,"bonusProductCode":3,"bonusQuantity":1}]""")
        "/orders" -> json("""[{"id":"S-1","customerNumber":7,"user":"B1","state":"SENT"}]""")
        else -> MockResponse().setBody("png")
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /** Logs in as the shop with this NIF and runs the master sync as WorkManager would. */
    fun sync(nif: String = "B1"): ListenableWorker.Result {
        // The worker reads this username as the login. A blank value makes it sync nothing.
        prefs.edit().putString("username", nif).apply()
        return runBlocking {
            TestListenableWorkerBuilder<MasterSyncWorker>(app).setWorkerFactory(app.workManagerConfiguration.workerFactory).build().doWork()
        }
    }

    /**
     * A zero timeout returns null once the queue is empty, which ends the sequence. Requests come
     * out in the order they arrived.
     */
    fun paths() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS)?.path }.toList()

    companion object {
        // Customers 7 and 8 carry NIFs B1 and B2, the logins the tests sync with.
        const val CUSTOMERS = """[{"number":7,"name":"Tienda Sol","address":"Calle Mayor 1","lastUpdated":"2026-01-01T10:00:00","nif":"B1","latitude":40.4168,"longitude":-3.7038},
            {"number":8,"name":"Bar Luna","address":"Rambla 2","lastUpdated":"2026-01-01T10:00:00","nif":"B2","latitude":41.38,"longitude":2.17}]"""
        // Product codes 1–4 match the favourites "4,1,2" and the promotion on product 3.
        const val PRODUCTS = """[{"code":1,"description":"Água con gas","family":"Bebidas","group":"Aguas","price":0.5},
            {"code":2,"description":"azúcar blanco","family":"Alimentación","group":"Dulces","price":1.2},
            {"code":3,"description":"Leche entera","family":"Alimentación","group":"Lácteos","price":1.0},
            {"code":4,"description":"Aceite de oliva","family":"Alimentación","group":"Aceites","price":9.0}]"""

        /** Runs the main looper until the condition holds, letting background threads work. */
        fun waitFor(condition: () -> Boolean) {
            // 500 rounds with a 10 ms sleep make about 5 s before the error below.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(10)
            }
            error("condition not met in 5 s")
        }
    }
}
