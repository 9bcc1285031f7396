/*
 * Exercises OrderLineViewModel through the instance held by the launched MainActivity, so it runs
 * with the app's injected dependencies and the data from TestBackOffice's sync. waitFor polls the
 * asynchronous flows before each check of lines, bonus units, totals, relinking of the provisional
 * order and the reset after dropping the order.
 */
package com.example.carlosproducts

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.carlosproducts.TestBackOffice.Companion.waitFor
import com.example.carlosproducts.data.ActiveOrderScreenState
import com.example.carlosproducts.data.product.Product
import com.example.carlosproducts.ui.orderitemslist.OrderLineViewModel
import com.example.carlosproducts.ui.orderlist.OrderLinesUiState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderTest {
    /**
     * Code 3 at list price 1.0. Six units are expected to total 4.8, not 6.0, so the customer's
     * price must apply, which is why the first test waits for customer 7.
     */
    private val milk = Product(3, "Leche entera", "Alimentación", "Lácteos", 1.0)

    /**
     * onActivity runs synchronously, so vm is set before it is returned.
     */
    private fun orderViewModel(): OrderLineViewModel {
        lateinit var vm: OrderLineViewModel
        ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[OrderLineViewModel::class.java] }
        return vm
    }

    /**
     * Null while loading or after an error, so waits on the line count simply keep polling.
     */
    private fun OrderLineViewModel.lines() = (activeOrderScreenState.value.orderLinesState as? OrderLinesUiState.Success)?.lines

    @Test
    fun quantitiesBonusTotalsAndSpecialPricesFollowTheOrder() {
        TestBackOffice().sync()
        val vm = orderViewModel()
        // setProductQuantity prices lines by the screen's customer, so the customer and its prices
        // must be loaded before the call.
        waitFor { vm.activeOrderScreenState.value.customer?.number == 7 && vm.specialPrices.value.isNotEmpty() }
        vm.setProductQuantity(milk, 6)
        // Six milk earn one bonus line, giving two lines with one bonus unit.
        waitFor { vm.lines()?.size == 2 && vm.activeOrderScreenState.value.totals.bonusUnits == 1 }
        assertEquals(mapOf(3 to 6), vm.productQuantities.value)
        assertEquals(4.8, vm._productQuantityTotals.value[3]!!, 1e-9)
        assertEquals(4.8, vm.activeOrderScreenState.value.totals.amount, 1e-9)
        // Five falls below the promotion's minimum, so the bonus line must go and one line
        // remains.
        vm.setProductQuantity(milk, 5)
        waitFor { vm.lines()?.size == 1 && vm.productQuantities.value[3] == 5 }
    }

    @Test
    fun provisionalOrderIsRelinkedOnceTheCustomerIsStored() {
        val office = TestBackOffice()
        office.prefs.edit().putString("username", "B1").apply()
        val vm = orderViewModel()
        // The username is stored but nothing is synced yet, so the activity starts on the
        // provisional order, customer number 0.
        waitFor { vm.activeOrderScreenState.value.order?.customerNumber == 0 }
        office.sync()
        waitFor { vm.activeOrderScreenState.value.customer?.number == 7 }
        val id = vm.activeOrderScreenState.value.order!!.id
        // The relink is asynchronous, so the test polls the stored order by id until its customer
        // number is 7.
        waitFor { runBlocking { vm.orderRepository.getOrderById(id).first() }?.customerNumber == 7 }
    }

    @Test
    fun droppingTheOrderWithNoCustomerLeftResetsTheState() {
        TestBackOffice().sync()
        val vm = orderViewModel()
        // With no line yet, this call creates the line and, if needed, the order first.
        vm.setProductQuantity(milk, 1)
        waitFor { vm.productQuantities.value.isNotEmpty() }
        vm.dropOrderAndSession()
        // Dropping must bring the screen state back to its defaults and empty the quantities.
        waitFor { vm.activeOrderScreenState.value == ActiveOrderScreenState() && vm.productQuantities.value.isEmpty() }
    }
}
