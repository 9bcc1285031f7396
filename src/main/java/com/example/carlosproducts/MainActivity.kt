package com.example.carlosproducts

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.ui.customer.CustomerViewModel
import com.example.carlosproducts.ui.favourites.FavouritesViewModel
import com.example.carlosproducts.ui.login.LoginScreen
import com.example.carlosproducts.ui.orderitemslist.OrderLineViewModel
import com.example.carlosproducts.ui.productlist.ProductViewModel
import com.example.carlosproducts.util.UiEvent
import com.example.carlosproducts.util.VoiceOrderItem
import com.example.carlosproducts.util.matchVoiceOrder
import com.google.android.gms.location.LocationServices
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var userPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                var route by remember { mutableStateOf(if (userPrefs.getString("username", null).isNullOrBlank()) "login" else "main") }
                val onNavigate = { event: UiEvent.Navigate -> route = event.route }
                if (route == "login") LoginScreen(userPrefs, onNavigate) else MainScreen(onNavigate)
            }
        }
    }

    @Composable
    private fun MainScreen(onNavigate: (UiEvent.Navigate) -> Unit) {
        val orderLineViewModel: OrderLineViewModel = viewModel()
        val customerViewModel: CustomerViewModel = viewModel()
        val favouritesViewModel: FavouritesViewModel = viewModel()
        val productViewModel: ProductViewModel = viewModel()
        val detailedActiveOrderState = orderLineViewModel.activeOrderScreenState.collectAsState()
        val favourites by favouritesViewModel.customerFavourites.observeAsState()
        val products by productViewModel.products.collectAsState()
        val pagerState = rememberPagerState { HomeTabs.entries.size }
        val selectedTabIndex = remember { derivedStateOf { pagerState.currentPage } }
        val uiSelectedCustomer = remember { mutableStateOf<Customer?>(null) }
        val rawVoiceTranscript = remember { mutableStateOf<String?>(null) }
        val voiceMatchedItems = remember { mutableStateOf(emptyList<VoiceOrderItem>()) }
        val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
                voiceMatchedItems.value = matchVoiceOrder(it, products)
                rawVoiceTranscript.value = it
            }
        }
        val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

        // Before the sync has resolved the shop's customer number, the order is a provisional one
        // that ActiveOrderObserver relinks once the customer is stored.
        LaunchedEffect(Unit) { orderLineViewModel.loadOrCreateClientOrder(userPrefs.getInt("customer_number", 0)) }
        LaunchedEffect(detailedActiveOrderState.value.customer) {
            favouritesViewModel.onCustomerSelected(detailedActiveOrderState.value.customer)
        }
        LaunchedEffect(uiSelectedCustomer.value) {
            uiSelectedCustomer.value?.let {
                favouritesViewModel.onCustomerSelected(it)
                orderLineViewModel.loadOrCreateClientOrder(it.number)
            }
        }

        val content = MainScreenContent(
            isSideSlideOpen = remember { mutableStateOf(false) },
            uiSelectedCustomer = uiSelectedCustomer,
            isProductFamilySideSlideOpen = remember { mutableStateOf(false) },
            selectedProductFamily = remember { mutableStateOf("") },
            selectedProductGroup = remember { mutableStateOf(null) },
            isProductGroupSideSlideOpen = remember { mutableStateOf(false) },
            selectedTabIndex = selectedTabIndex,
            launchVoiceSearch = {
                voiceLauncher.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES"))
            },
            orderLineViewModel = orderLineViewModel,
            favCodes = favourites?.productCodes.orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }.toSet(),
            pagerState = pagerState,
            detailedActiveOrderState = detailedActiveOrderState,
            customerViewModel = customerViewModel,
            context = this,
            fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(this) },
            locationPermissionLauncher = locationPermissionLauncher,
            onNavigate = onNavigate,
            scope = rememberCoroutineScope(),
            customers = customerViewModel.customers.collectAsState(),
            productFamilies = productViewModel.productFamilies.collectAsState(),
            distinctGroupsAndFamilies = productViewModel.groupPairs.collectAsState(),
            rawVoiceTranscript = rawVoiceTranscript,
            voiceMatchedItems = voiceMatchedItems,
        )
        Scaffold { innerPadding -> content(innerPadding) }
    }
}
