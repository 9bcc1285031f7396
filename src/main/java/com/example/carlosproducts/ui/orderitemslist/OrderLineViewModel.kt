/*
 * Keeps the chosen customer's active order as StateFlows that the screens collect.
 * loadOrCreateClientOrder finds or creates the order and sets activeOrderId. The init block reacts
 * to that id and to customer changes by running observer classes that receive this view model.
 * setProductQuantity and pruneInvalidBonuses change order lines through the repositories. Helpers
 * below the class, such as CustomerPriceCollector and orderLoadErrorHandler, write its public
 * underscore flows directly.
 */
package com.example.carlosproducts.ui.orderitemslist

import android.content.SharedPreferences
import android.icu.math.BigDecimal
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.carlosproducts.data.ActiveOrderScreenState
import com.example.carlosproducts.data.OrderTotals
import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.data.customer.CustomerRepository
import com.example.carlosproducts.data.customerprice.CustomerPrice
import com.example.carlosproducts.data.customerprice.CustomerPriceRepository
import com.example.carlosproducts.data.order.Order
import com.example.carlosproducts.data.order.OrderLine
import com.example.carlosproducts.data.order.OrderLineRepository
import com.example.carlosproducts.data.order.OrderRepository
import com.example.carlosproducts.data.product.Product
import com.example.carlosproducts.data.promotion.PromotionRepository
import com.example.carlosproducts.ui.orderlist.OrderLinesUiState
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Holds the active order of the chosen customer: its lines, the control maps, the bonus lines and the totals. */
@HiltViewModel
class OrderLineViewModel @Inject constructor(
    val userPrefs: SharedPreferences,
    val customerPriceRepository: CustomerPriceRepository,
    val orderRepository: OrderRepository,
    val orderLineRepository: OrderLineRepository,
    val customerRepository: CustomerRepository,
    private val promotionRepository: PromotionRepository,
) : ViewModel() {
    /**
     * The backing flows are public so the helpers in this file and the tests can reach them;
     * collectors use the read-only views beside them.
     */
    val _specialPrices = MutableStateFlow<Map<Int, BigDecimal>>(emptyMap())
    val specialPrices = _specialPrices.asStateFlow()
    val _activeOrderScreenState = MutableStateFlow(ActiveOrderScreenState())
    val activeOrderScreenState = _activeOrderScreenState.asStateFlow()
    /**
     * Maps product code to ordered units; VoiceOrderDialog adds heard quantities onto these
     * values.
     */
    val _productQuantities = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val productQuantities = _productQuantities.asStateFlow()
    val _productDiscounts = MutableStateFlow<Map<Int, Double>>(emptyMap())
    /**
     * Keyed by product code; OrderTest expects 4.8 here for six units of product 3.
     */
    val _productQuantityTotals = MutableStateFlow<Map<Int, Double>>(emptyMap())
    private val activeOrderId = MutableStateFlow<String?>(null)
    /**
     * Serialises loadOrCreateClientOrder, so two callers cannot both miss the open order and save
     * two.
     */
    private val orderMutex = Mutex()

    init {
        // collectLatest cancels the previous order's observer as soon as the id changes, so only
        // the active order's lines feed the state.
        viewModelScope.launch { activeOrderId.collectLatest { ActiveOrderObserver(this@OrderLineViewModel).invoke(it) } }
        viewModelScope.launch {
            // Filtering on the customer number restarts the price observer only when the customer
            // changes, not on every loading, lines or totals update.
            _activeOrderScreenState.distinctUntilChangedBy { it.customer?.number }
                .collectLatest { ActiveOrderCustomerPricesObserver(this@OrderLineViewModel).invoke(it) }
        }
    }

    /** Makes the customer's open order the active one, creating it when there is none; below 1 it is the session's provisional order. */
    suspend fun loadOrCreateClientOrder(customerNumber: Int): String = orderMutex.withLock {
        // Negative numbers become 0, the provisional order's number; the stored username, empty
        // when unset, is part of the lookup.
        val number = customerNumber.coerceAtLeast(0)
        val user = userPrefs.getString("username", null).orEmpty()
        val order = orderRepository.findOpenOrder(number, user)
            ?: Order(UUID.randomUUID().toString(), number, user).also { orderRepository.saveOrder(it) }
        // Loading shows only when switching to a different order; selecting the current one again
        // leaves the screen as it is.
        _activeOrderScreenState.update { it.copy(isLoading = it.order?.id != order.id) }
        activeOrderId.value = order.id
        order.id
    }

    /** Sets the product's quantity in the active order (0 removes the line) and adds the bonus lines that it earns. */
    fun setProductQuantity(product: Product, quantity: Int) = viewModelScope.launch {
        // With no active order yet, the stored customer number picks or creates one first; an
        // unset number gives the provisional order 0.
        val orderId = activeOrderId.value ?: loadOrCreateClientOrder(userPrefs.getInt("customer_number", 0))
        val lines = orderLineRepository.getOrderLinesByOrderId(orderId).first()
        // Bonus lines are skipped because a promotion may give away the same product: six milk and
        // one bonus milk are two lines.
        val line = lines.find { it.productId == product.code && it.state != "BONUS" }
        // Zero or less deletes only the bought line; any bonus it earned stays until
        // pruneInvalidBonuses runs.
        if (quantity <= 0) {
            line?.let { orderLineRepository.deleteLine(it) }
            return@launch
        }
        // Falls back to the stored customer number, or -1 when unset, for the special-price
        // lookup.
        val customerNumber = _activeOrderScreenState.value.customer?.number ?: userPrefs.getInt("customer_number", -1)
        val price = customerPriceRepository.getSpecialPrice(customerNumber, product.code)?.toDouble() ?: product.price
        val newLine = (line ?: OrderLine(orderId = orderId, productId = product.code, quantity = quantity)).let {
            // Example: 6 units at a special price of 0.80 with discount 0 give 6 × 0.80 × 1 =
            // 4.80, and a 10 % discount would give 4.32. An existing line keeps its id and
            // discount.
            it.copy(quantity = quantity, price = price, quantityTotal = quantity * price * (1 - it.discount / 100))
        }
        orderLineRepository.saveLine(newLine)
        for (promo in promotionRepository.getPromotions()) {
            // lines was read before the save, so a promotion already present in this order adds no
            // second bonus. With a minQuantity of 6, a quantity of 5 earns nothing.
            if (promo.productCode == product.code && quantity >= promo.minQuantity && lines.none { it.promotionId == promo.id }) {
                orderLineRepository.saveLine(
                    OrderLine(orderId = orderId, productId = promo.bonusProductCode, quantity = promo.bonusQuantity, state = "BONUS", promotionId = promo.id)
                )
            }
        }
    }

    /** Deletes the bonus lines whose promotion no longer holds for the units bought. */
    suspend fun pruneInvalidBonuses(lines: List<OrderLine>) {
        // Indexed by id, so a bonus whose promotion has disappeared finds null and is deleted.
        val promotions = promotionRepository.getPromotions().associateBy { it.id }
        lines.filter { it.state == "BONUS" }.forEach { bonus ->
            val promo = promotions[bonus.promotionId]
            // Sums the promotion's product over all bought lines. With a minimum of 6 and 5
            // bought, the bonus is deleted, as when a quantity drops from 6 to 5.
            val bought = lines.filter { it.state != "BONUS" && it.productId == promo?.productCode }.sumOf { it.quantity }
            if (promo == null || bought < promo.minQuantity) orderLineRepository.deleteLine(bonus)
        }
    }

    fun calculateAndUpdateTotalsInScreenState(lines: List<OrderLine>, order: Order) {
        // Only this order's lines count. Bonus lines add to the bonus units but never to the
        // amount, because only bought lines' quantityTotal is summed.
        val (bonus, bought) = lines.filter { it.orderId == order.id }.partition { it.state == "BONUS" }
        val totals = OrderTotals(bought.sumOf { it.quantity }, bonus.sumOf { it.quantity }, bought.sumOf { it.quantityTotal })
        _activeOrderScreenState.update { it.copy(totals = totals) }
    }

    /** Changing customer: drops the current order with its lines and ends the session. */
    fun dropOrderAndSession() = viewModelScope.launch {
        // Captured first, so the order can still be deleted after the session and activeOrderId
        // are cleared.
        val order = _activeOrderScreenState.value.order
        userPrefs.edit().remove("username").remove("customer_number").apply()
        // Clearing the id cancels the current order's observer through collectLatest.
        activeOrderId.value = null
        order?.let { orderRepository.deleteOrder(it) }
    }
}

/** Fills the view model's special prices (product code to price) from the customer's price list. */
class CustomerPriceCollector(private val viewModel: OrderLineViewModel) : FlowCollector<List<CustomerPrice>> {
    override suspend fun emit(value: List<CustomerPrice>) {
        // If a product code appears twice in the list, the later price wins.
        viewModel._specialPrices.value = value.associate { it.productCode to it.specialPrice }
    }
}

/**
 * Shaped for Flow.catch. It logs the failure and ends loading with an Error state holding the
 * message, or the exception's text when there is no message.
 */
fun <T> orderLoadErrorHandler(activeOrderId: String, viewModel: OrderLineViewModel): suspend FlowCollector<T>.(Throwable) -> Unit = { e ->
    Log.e("OrderLineVM", "Error loading order $activeOrderId", e)
    viewModel._activeOrderScreenState.update {
        it.copy(isLoading = false, orderLinesState = OrderLinesUiState.Error(e.message ?: e.toString()))
    }
}

/** Stores the provisional order under the official customer's number. */
suspend fun relinkProvisionalOrder(viewModel: OrderLineViewModel, order: Order, customer: Customer) {
    // Saves a copy with the same id and only the customer number changed; activeOrderId is left
    // untouched.
    viewModel.orderRepository.saveOrder(order.copy(customerNumber = customer.number))
}
