/*
 * Drives MainActivity end to end under Robolectric, starting from a TestBackOffice that each test
 * creates and usually syncs before launch. The helpers find screen content by text: shows checks
 * without failing, until and waitShows wait up to five seconds, and click waits for a text before
 * tapping it. Each test checks what the screens show and, where it matters, the stored
 * preferences, WorkManager's queue or the database.
 */
package com.example.carlosproducts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.speech.RecognizerIntent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.example.carlosproducts.di.AppModule
import com.example.carlosproducts.schedule.MasterSyncWorker
import com.example.carlosproducts.ui.favourites.FavouritesViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, since no activity is
     * declared here.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var office: TestBackOffice
    private lateinit var activity: MainActivity

    /**
     * The office is created and synced before launch, so the activity starts with data unless
     * synced is false.
     */
    private fun start(synced: Boolean = true) {
        office = TestBackOffice()
        if (synced) office.sync()
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * Uses onAllNodesWithText so zero or several matches never throw.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil fails the test if the condition is still false after 5000 ms.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5000, condition)
    private fun waitShows(text: String) = until { shows(text) }
    /**
     * onNodeWithText needs exactly one match, so click fails when the text appears more than once.
     */
    private fun click(text: String) = waitShows(text).also { compose.onNodeWithText(text).performClick() }

    @Test
    fun loginRefusesBlankNifThenStoresItAndSyncs() {
        start(synced = false)
        click("Entrar")
        waitShows("Introduce el NIF de la tienda")
        compose.onNodeWithText("NIF").performTextInput("B1")
        click("Entrar")
        assertEquals("B1", office.prefs.getString("username", null))
        // Checks that the login queued the immediate sync under its unique name, without waiting
        // for it to run.
        assertFalse(WorkManager.getInstance(office.app).getWorkInfosForUniqueWork(MasterSyncWorker.IMMEDIATE_WORK_NAME).get().isEmpty())
        office.sync()
        waitShows("Tienda Sol (#7)")
    }

    @Test
    fun tabsHeaderAndProductSlides() {
        start()
        waitShows("Tienda Sol (#7)")
        click("Pedido")
        waitShows("Cambiar de cliente")
        assertFalse(shows("Tienda Sol (#7)"))
        click("Tienda")
        click("Familia")
        click("Alimentación")
        waitShows("azúcar blanco")
        // This product is outside the chosen family, so filtering must hide it.
        assertFalse(shows("Água con gas"))
        click("Grupo")
        click("Lácteos")
        // Choosing a group narrows further, so the sugar line must disappear before milk is
        // expected.
        until { !shows("azúcar blanco") }
        waitShows("Leche entera")
    }

    @Test
    fun customerSearchAndLocationSearch() {
        start()
        click("Clientes")
        compose.onNodeWithText("Buscar cliente").performTextInput("luna")
        until { !shows("7 · Tienda Sol") }
        click("8 · Bar Luna")
        waitShows("Bar Luna (#8)")
        // The permission is granted before a location is simulated, so "Cercanos" can read it.
        shadowOf(office.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(office.app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.4170; longitude = -3.7036 })
        // Expects Tienda Sol within the radius of the simulated point and Bar Luna outside it.
        click("Cercanos")
        waitShows("7 · Tienda Sol")
        assertFalse(shows("8 · Bar Luna"))
    }

    @Test
    fun voiceOrderAddsMatchedProductsWithTheirBonus() {
        start()
        click("Voz")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        // matchVoiceOrder splits this at " y ". "seis leches" gives 6 of the product whose
        // description shares the stem "lech", and "un aceite" gives 1.
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("seis leches y un aceite"))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, heard)
        // The star shows the oil is among the favourite codes passed to the dialog.
        waitShows("1 x Aceite de oliva ★")
        click("Añadir al pedido")
        click("Pedido")
        waitShows("Leche entera x6 · 4.80 €")
        waitShows("Leche entera x1 (bonificación)")
        // A total of 13.80 with milk at 4.80 leaves 9.00 for the oil, while the bonus milk adds
        // nothing to the amount.
        waitShows("Total: 13.80 €")
    }

    @Test
    fun favouritesSortIgnoringAccentsAndStarToggles() {
        start()
        click("Favoritos")
        // ViewModelProvider on the activity returns the instance the screen already uses.
        val favourites = ViewModelProvider(activity)[FavouritesViewModel::class.java].favouriteProducts
        waitShows("azúcar blanco · 1.20 €")
        // The expected order compares letters with accents and case ignored: Aceite, Agua, azucar.
        assertEquals(listOf("Aceite de oliva", "Água con gas", "azúcar blanco"), favourites.value!!.map { it.description })
        click("Tienda")
        // Tapping the one empty star must leave no empty star on screen.
        click("☆")
        until { !shows("☆") }
    }

    @Test
    fun changeCustomerDropsOrderAndSessionOnlyOnYes() {
        start()
        click("Pedido")
        waitShows("El pedido está vacío")
        click("Cambiar de cliente")
        click("No")
        // Answering "No" closes the confirmation without touching the session.
        assertFalse(shows("Sí"))
        assertEquals("B1", office.prefs.getString("username", null))
        click("Cambiar de cliente")
        click("Sí")
        waitShows("Entrar")
        assertNull(office.prefs.getString("username", null))
        // customer_number is removed, so getInt returns the -1 default.
        assertEquals(-1, office.prefs.getInt("customer_number", -1))
        val orders = AppModule.database(office.app).orderDao()
        // The deletion runs in a launched coroutine, so the test polls until customer 7's open
        // order for B1 is gone.
        until { runBlocking { orders.findOpenOrder(7, "B1") } == null }
    }
}
