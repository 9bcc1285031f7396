/*
 * Runs MasterSyncWorker against TestBackOffice and checks what lands in the database, the
 * preferences and the server's request log. One sync as B1 fills every table and queues image
 * work, which is then run by hand. The customer endpoint's HTTP status decides the worker's
 * result. A blank login makes no request at all. Repeated syncs fetch customer prices only from
 * the last point reached and favourites once per customer.
 */
package com.example.carlosproducts

import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import com.example.carlosproducts.data.favourites.Favourites
import com.example.carlosproducts.di.AppModule
import com.example.carlosproducts.schedule.ImageSyncWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test
    fun syncAfterLoginStoresEverythingAndFetchesImages() = runBlocking {
        val office = TestBackOffice()
        assertEquals(Result.success(), office.sync())
        // NIF B1 belongs to customer 7 in the server's customer list, so the login resolves to 7.
        assertEquals(7, office.prefs.getInt("customer_number", -1))
        val db = AppModule.database(office.app)
        assertEquals("Tienda Sol", db.customerDao().getCustomerByNif("B1").first()?.name)
        assertEquals(4, db.productDao().getProducts().size)
        assertEquals("4,1,2", db.favouritesDao().getFavouritesByCustomerNumber(7).first()?.productCodes)
        assertEquals(1, db.promotionDao().getPromotions().size)
        // Compared as text, so the value must come back exactly as the server sent it, "0.80".
        assertEquals("0.80", db.customerPriceDao().getSpecialPrice(7, 3)?.specialPrice.toString())
        assertEquals(listOf("S-1"), db.orderDao().getOrderIds())
        // The sync only queues the image work; the next line runs it directly and waits for it.
        assertTrue(WorkManager.getInstance(office.app).getWorkInfosByTag(ImageSyncWorker::class.java.name).get().isNotEmpty())
        TestListenableWorkerBuilder<ImageSyncWorker>(office.app).setWorkerFactory(office.app.workManagerConfiguration.workerFactory).build().doWork()
        // Any path the server doesn't list answers with the body "png", so product 4's image file
        // holds exactly that.
        assertEquals("png", ImageSyncWorker.imageFile(office.app, 4).readText())
    }

    @Test
    fun customerErrorsDecideTheOutcome() {
        val gone = TestBackOffice(404)
        // Preset, so the next assertions can see the 404 clear it along with the username.
        gone.prefs.edit().putInt("customer_number", 7).apply()
        assertEquals(Result.failure(), gone.sync())
        assertNull(gone.prefs.getString("username", null))
        assertEquals(-1, gone.prefs.getInt("customer_number", -1))
        assertEquals(Result.retry(), TestBackOffice(500).sync())
    }

    @Test
    fun noUserSyncsNothing() {
        val office = TestBackOffice()
        // A blank NIF returns success without calling the server, which the zero request count
        // proves.
        assertEquals(Result.success(), office.sync(nif = " "))
        assertEquals(0, office.server.requestCount)
    }

    @Test
    fun pricesAreIncrementalAndFavouritesSyncOncePerCustomer() {
        val office = TestBackOffice()
        office.sync()
        office.sync()
        val paths = office.paths()
        val prices = paths.filter { it.startsWith("/customer-prices") }
        // The path itself is the failure message. The first price request starts from since=0, and
        // the second one must not.
        assertTrue(prices[0], prices[0].contains("since=0&"))
        assertTrue(prices[1], !prices[1].contains("since=0&"))
        assertEquals(1, paths.count { it.startsWith("/favourites") })
        // A local favourites row for customer 8 exists, yet the first sync as B2 below still asks
        // for favourites from since=0.
        runBlocking { AppModule.database(office.app).favouritesDao().insertOrUpdateFavourites(Favourites(8, "1")) }
        office.sync(nif = "B2")
        // paths() drains only requests not taken yet, so this holds just the B2 sync's calls.
        val other = office.paths()
        assertTrue(other.first { it.startsWith("/customer-prices") }.contains("since=0&"))
        assertTrue(other.first { it.startsWith("/favourites") }.contains("since=0&"))
    }
}
