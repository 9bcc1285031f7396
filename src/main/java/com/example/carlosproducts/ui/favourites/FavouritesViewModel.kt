package com.example.carlosproducts.ui.favourites

import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.data.customer.CustomerRepository
import com.example.carlosproducts.data.favourites.Favourites
import com.example.carlosproducts.data.favourites.FavouritesRepository
import com.example.carlosproducts.data.product.Product
import com.example.carlosproducts.data.product.ProductDao
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.Collator
import java.time.LocalDateTime
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class FavouritesViewModel @Inject constructor(
    private val favouritesRepository: FavouritesRepository,
    private val productDao: ProductDao,
    private val customerRepository: CustomerRepository,
    private val userPrefs: SharedPreferences
) : ViewModel() {

    private val _selectedCustomer = MutableLiveData<Customer?>()
    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> get() = _isLoading

    /**
     * distinctUntilChanged compares Customer values, so setting an equal customer again neither
     * restarts the query nor sets loading back to true. Each real change sets loading true, and a
     * null customer emits null with loading cleared at once.
     */
    val customerFavourites: LiveData<Favourites?> =
        _selectedCustomer.distinctUntilChanged()
            .switchMap { customer ->
                _isLoading.value = true
                // A customer with a null number takes the same empty path as no customer.
                customer?.number?.let { customerNumber ->
                    favouritesRepository.getFavouritesForCustomer(customerNumber)
                        .asLiveData()
                        .map { favouritesEntity ->
                            Log.d("FavouritesVM", "customerFavourites: Received Favourites: $favouritesEntity")
                            // isLoading será falso em favouriteProducts.map
                            favouritesEntity
                        }
                } ?: MutableLiveData<Favourites?>(null).also {
                    Log.d("FavouritesVM", "customerFavourites: No customer, isLoading=false")
                    _isLoading.value = false
                }
            }

    /**
     * PRIMARY strength ignores accents and case, so "Água" and "agua" compare as equal and sort
     * next to each other.
     */
    private val ptCollator =
        Collator.getInstance(Locale("pt", "PT")).apply { strength = Collator.PRIMARY }


    /**
     * Every branch below clears loading: blank codes, codes with no valid numbers, and each
     * product list the DAO emits.
     */
    val favouriteProducts: LiveData<List<Product>> =
        customerFavourites.switchMap { fav ->
            Log.d("FavouritesVM", "favouriteProducts: customerFavourites emitted: $fav")
            if (fav?.productCodes.isNullOrBlank()) {
                Log.d("FavouritesVM", "favouriteProducts: No Favourites object or no product codes. isLoading is now FALSE")
                _isLoading.value = false
                MutableLiveData(emptyList())
            } else {
                try {
                    // Tokens are trimmed and any that are not integers are dropped, so "12, x ,7"
                    // becomes [12, 7].
                    val codes = fav!!.productCodes.split(',').mapNotNull { it.trim().toIntOrNull() }
                    if (codes.isEmpty()) {
                        Log.d("FavouritesVM", "favouriteProducts: No valid product codes found after parsing. isLoading is now FALSE")
                        _isLoading.value = false
                        MutableLiveData(emptyList())
                    } else {
                        Log.d("FavouritesVM", "favouriteProducts: Fetching products for codes: $codes")
                        productDao.getProductsByCodes(codes).map {
                            Log.d("FavouritesVM", "favouriteProducts: Product DAO emitted products. Count: ${it.size}. isLoading is now FALSE")
                            _isLoading.value = false // Define isLoading como false AQUI
                            // The DAO list is re-sorted on every emission, so any order it returns
                            // is replaced.
                            sortedByDescriptionPt(it)
                        }
                    }
                } catch (e: NumberFormatException) {
                    Log.e("FavouritesVM", "favouriteProducts: Error parsing product codes. isLoading is now FALSE", e)
                    _isLoading.value = false
                    MutableLiveData(emptyList())
                }
            }
        }

    init {
        // The default of -1 and the check below mean only a positive stored number is ever
        // auto-selected.
        val prefCustomerNumber = userPrefs.getInt("customer_number", -1)
        if (prefCustomerNumber > 0) {
            viewModelScope.launch {
                // firstOrNull takes one snapshot of the customer. If none is found, a placeholder
                // with the stored number is used so its favourites still load.
                customerRepository.getCustomerByNumber(prefCustomerNumber).firstOrNull()?.let {
                    _selectedCustomer.value = it // Isso disparará _isLoading.value = true
                    Log.d("FavouritesVM", "Auto-selected cliente customer #${it.number}")
                } ?: run {
                    // Cliente das prefs não encontrado: usa um placeholder
                    val placeholder = Customer(
                        number = prefCustomerNumber,
                        name = "Cliente",
                        address = "",
                        lastUpdated = LocalDateTime.now()
                    )
                    _selectedCustomer.value = placeholder
                    Log.d("FavouritesVM", "Auto-selected cliente customer #${placeholder.number}")
                }
            }
        }
    }


    private fun sortedByDescriptionPt(products: List<Product>): List<Product> =
        products.sortedWith { a, b ->
            ptCollator.compare(a.description, b.description)
        }

    fun onCustomerSelected(customer: Customer?) {
        if (customer != null) {
            // Only a different customer number replaces the selection. The same number keeps the
            // current object, even if its other fields changed.
            if (_selectedCustomer.value == null || _selectedCustomer.value?.number != customer.number) {
                Log.d("FavouritesVM", "onCustomerSelected: New customer selected: ${customer.number}")
                _selectedCustomer.value = customer // Isso dispara _isLoading.value = true (se for realmente um novo cliente)
            }
            // Se o cliente é o mesmo, não há necessidade de redefinir _isLoading para true
            // a menos que os favoritos precisem ser explicitamente recarregados.
            // Se o _selectedCustomer.value já for o mesmo, o switchMap principal não será reativado
            // e, portanto, _isLoading não será redefinido para true.
        } else {
            // Se o cliente selecionado é nulo (ex: deselecionado), mas há um customer_number em prefs
            if (_selectedCustomer.value == null) { // Apenas carregue das prefs se realmente não houver cliente selecionado
                // A null argument falls back to the stored number only when nothing is selected.
                // Otherwise the current customer stays.
                val prefCustomerNumber = userPrefs.getInt("customer_number", -1)
                if (prefCustomerNumber > 0) {
                    viewModelScope.launch {
                        customerRepository.getCustomerByNumber(prefCustomerNumber).firstOrNull()?.let {
                            _selectedCustomer.value = it
                        } ?: run {
                            _selectedCustomer.value = Customer(
                                number = prefCustomerNumber,
                                name = "Cliente",
                                address = "",
                                lastUpdated = LocalDateTime.now()
                            ) // Placeholder
                        }
                    }
                } else {
                    // With nothing selected and no stored number, nothing will clear loading, so
                    // it is cleared here.
                    _isLoading.value = false // Não há cliente para carregar
                }
            }
        }
    }


    fun clearFavourites() {
        Log.d("FavouritesVM", "clearFavourites called.")
        _selectedCustomer.value = null // Isso acionará o switchMap principal para _isLoading = false (via else branch)
    }

    // Serializes toggles so each one reads the codes the previous one wrote.
    private val toggleMutex = Mutex()

    fun toggleFavorite(customer: Customer?, productCode: Int) {
        var customerNumber: Int? = customer?.number
        // A missing or non-positive number falls back to the stored customer number.
        if (customerNumber == null || customerNumber <= 0) { // Recorre às prefs se o número for inválido
            val prefCustomerNumber = userPrefs.getInt("customer_number", -1)
            if (prefCustomerNumber > 0) {
                customerNumber = prefCustomerNumber
            }
        }

        if (customerNumber != null && customerNumber > 0) { // também verifica se é um número válido
            viewModelScope.launch { toggleMutex.withLock {
                // Recupera o estado atual dos favoritos diretamente do repositório
                val currentFavouritesEntity = favouritesRepository.getFavouritesForCustomer(customerNumber).firstOrNull()

                // A set removes duplicate codes. toMutableSet keeps insertion order, so "3,5"
                // toggled with 8 is saved as "3,5,8".
                val set = currentFavouritesEntity?.productCodes
                    ?.split(',')
                    ?.mapNotNull { it.trim().toIntOrNull() }
                    ?.toMutableSet() ?: mutableSetOf()

                if (set.contains(productCode)) set.remove(productCode) else set.add(productCode)
                // Removing the last code saves "", which favouriteProducts treats as blank and
                // shows as an empty list.
                val newCodes = set.joinToString(",")
                Log.d("FavouritesVM", "toggleFavorite: Customer #$customerNumber updating favourites to: $newCodes")
                favouritesRepository.updateFavouritesForCustomer(customerNumber, newCodes)

                // Se ainda não houver cliente selecionado, seleciona este
                // para garantir que a UI reflita os seus favoritos.
                if (_selectedCustomer.value == null) {
                    // The customer is selected only after the write, and only when nothing is
                    // selected yet, so an existing selection is never replaced here.
                    customerRepository.getCustomerByNumber(customerNumber).firstOrNull()?.let {
                        _selectedCustomer.value = it
                    } ?: run {
                        // Se o cliente não foi encontrado,
                        // ainda assim atualiza _selectedCustomer para disparar o fluxo de favoritos.
                        _selectedCustomer.value = Customer(
                            number = customerNumber,
                            name = "Cliente",
                            address = "",
                            lastUpdated = LocalDateTime.now()
                        )
                    }
                }
            } }
        } else {
            Log.e("FavouritesVM", "toggleFavorite failed: Customer number is null or invalid ($customerNumber).")
        }
    }
}
