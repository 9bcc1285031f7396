/*
 * Builds the home screen as a composable value that takes the scaffold's padding. It draws a row
 * of action buttons, a customer header on some tabs, a horizontal pager of tab pages with a tab
 * row below it, and overlays for the customer, family and group side slides and the voice order
 * dialog. All state lives in MutableState and State holders passed in by the caller. This class
 * only reads them and writes to them, so opening, closing and selecting are flips of those shared
 * values. Picking a product family also clears the selected group, and the voice dialog stays up
 * while the raw transcript is non-null.
 */
package com.example.carlosproducts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Button
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.carlosproducts.data.ActiveOrderScreenState
import com.example.carlosproducts.data.customer.Customer
import com.example.carlosproducts.data.product.GroupFamily
import com.example.carlosproducts.ui.components.VoiceOrderDialog
import com.example.carlosproducts.ui.customer.CustomerViewModel
import com.example.carlosproducts.ui.customer.SideSlideWithSearch
import com.example.carlosproducts.ui.orderitemslist.OrderLineViewModel
import com.example.carlosproducts.ui.productlist.ProductFamilySideSlide
import com.example.carlosproducts.ui.productlist.ProductGroupSideSlide
import com.example.carlosproducts.util.UiEvent
import com.example.carlosproducts.util.VoiceOrderItem
import com.google.android.gms.location.FusedLocationProviderClient
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type, so an instance can be passed straight in as screen
 * content. The state holders are owned by the caller, and any write made here triggers
 * recomposition of every reader, including this one.
 */
internal class MainScreenContent(
    private val isSideSlideOpen: MutableState<Boolean>,
    private val uiSelectedCustomer: MutableState<Customer?>,
    private val isProductFamilySideSlideOpen: MutableState<Boolean>,
    private val selectedProductFamily: MutableState<String>,
    private val selectedProductGroup: MutableState<String?>,
    private val isProductGroupSideSlideOpen: MutableState<Boolean>,
    private val selectedTabIndex: State<Int>,
    private val launchVoiceSearch: () -> Unit,
    private val orderLineViewModel: OrderLineViewModel,
    private val favCodes: Set<Int>,
    private val pagerState: PagerState,
    private val detailedActiveOrderState: State<ActiveOrderScreenState>,
    private val customerViewModel: CustomerViewModel,
    private val context: Context,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onNavigate: (UiEvent.Navigate) -> Unit,
    private val scope: CoroutineScope,
    private val customers: State<List<Customer>>,
    private val productFamilies: State<List<String>>,
    private val distinctGroupsAndFamilies: State<List<GroupFamily>>,
    private val rawVoiceTranscript: MutableState<String?>,
    private val voiceMatchedItems: MutableState<List<VoiceOrderItem>>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // The Box stacks the side slides and the dialog on top of the Column. The inner padding
        // goes only on the Column, so each side slide gets it as an argument instead.
        Box(modifier = Modifier.fillMaxSize()) {

            Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Toggles the customer slide rather than only opening it, and resets the
                    // customer filter first.
                    Button(onClick = { onClearCustomerFilter(customerViewModel, isSideSlideOpen) }) { Text("Clientes") }
                    // Needs fine location permission. A successful lookup filters customers by
                    // distance and opens the same customer slide.
                    Button(onClick = {
                        onLocationSearch(context, fusedLocationClient, locationPermissionLauncher, customerViewModel, isSideSlideOpen)
                    }) { Text("Cercanos") }
                    Button(onClick = { onVoiceSearch(launchVoiceSearch) }) { Text("Voz") }
                }

                // The tab index is used directly as an index into HomeTabs.entries, so it must
                // stay within the entry count or this throws. The header appears only on the Shop
                // and Favourites tabs, showing the active order's customer with no account
                // selection.
                if (HomeTabs.entries[selectedTabIndex.value] == HomeTabs.Shop ||
                    HomeTabs.entries[selectedTabIndex.value] == HomeTabs.Favourites
                ) {
                    CustomerHeaderCard(
                        customer = detailedActiveOrderState.value.customer,
                        accounts = null,
                        onAccountChanged = null,
                    )
                }

                // weight(1f) lets the pager take whatever height is left between the header and
                // the tab row. Its page content is rebuilt on each recomposition from the current
                // state holders.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    pageContent = MainScreenPagerContent(
                        onNavigate = onNavigate,
                        isProductFamilySideSlideOpen = isProductFamilySideSlideOpen,
                        isProductGroupSideSlideOpen = isProductGroupSideSlideOpen,
                        orderLineViewModel = orderLineViewModel,
                        selectedProductFamily = selectedProductFamily,
                        selectedProductGroup = selectedProductGroup,
                        uiSelectedCustomer = uiSelectedCustomer,
                    ),
                )

                // Shares the selected index with the pager state handed to the tab content, and
                // uses the scope so that tab clicks can drive the pager.
                TabRow(
                    selectedTabIndex = selectedTabIndex.value,
                    modifier = Modifier.fillMaxWidth(),
                    tabs = MainScreenTabContent(selectedTabIndex, scope, pagerState),
                )
            }

        // Choosing a customer records it as the UI selection and closes the slide in the same
        // step.
        SideSlideWithSearch(
            isSideSlideOpen = isSideSlideOpen.value,
            onClose = { isSideSlideOpen.value = false },
            allCustomers = customers.value,
            onCustomerSelected = { customer -> uiSelectedCustomer.value = customer; isSideSlideOpen.value = false },
        )

        // Clearing the group on a family change stops a group chosen under the old family from
        // staying selected.
        ProductFamilySideSlide(
            isSideSlideOpen = isProductFamilySideSlideOpen.value,
            onClose = { isProductFamilySideSlideOpen.value = false },
            allProductFamilies = productFamilies.value,
            onProductFamilySelected = { productFamily ->
                selectedProductFamily.value = productFamily
                isProductFamilySideSlideOpen.value = false
                selectedProductGroup.value = null
            },
            innerPadding = innerPadding,
        )

        // Receives the current family together with every group/family pair, so each recomposition
        // reflects the latest family choice.
        ProductGroupSideSlide(
            isSideSlideOpen = isProductGroupSideSlideOpen.value,
            onClose = { isProductGroupSideSlideOpen.value = false },
            groupPairs = distinctGroupsAndFamilies.value,
            selectedProductFamily = selectedProductFamily.value,
            onProductGroupSelected = { productGroup ->
                selectedProductGroup.value = productGroup
                isProductGroupSideSlideOpen.value = false
            },
            innerPadding = innerPadding,
        )

        // Copying to a local value lets the null check smart-cast it for the dialog call.
        val currentTranscript = rawVoiceTranscript.value
        if (currentTranscript != null) {
            // Dismissing sets the transcript back to null, which removes the dialog on the next
            // recomposition. The matched items are left as they are.
            VoiceOrderDialog(
                rawTranscript = currentTranscript,
                parsedItems = voiceMatchedItems.value,
                orderLineViewModel = orderLineViewModel,
                favCodes = favCodes,
                onDismiss = { rawVoiceTranscript.value = null },
            )
        }
    }
    }

    /**
     * Each tap clears any filter, including one left by a distance search, before toggling. So an
     * open slide closes, and a closed one opens with the full list.
     */
    private fun onClearCustomerFilter(
        customerViewModel: CustomerViewModel,
        isSideSlideOpen: MutableState<Boolean>,
    ) {
        customerViewModel.clearCustomerFilter()
        isSideSlideOpen.value = !isSideSlideOpen.value
    }

    private fun onLocationSearch(
        context: Context,
        client: FusedLocationProviderClient,
        locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        customerViewModel: CustomerViewModel,
        isSideSlideOpen: MutableState<Boolean>,
    ) {
        // Without the permission this branch only launches the request and does no search.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // The last known location can be null when no fix is cached. In that case nothing is
            // filtered and the slide stays closed.
            client.lastLocation.addOnSuccessListener { location: Location? ->
                if (location != null) {
                    // Passes a fixed 100f as the distance argument.
                    customerViewModel.filterCustomersByDistance(location, 100f)
                    isSideSlideOpen.value = true
                }
            }
        } else {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Forwards to the caller-supplied launcher; recognition results arrive through the transcript
     * and matched-item states read above.
     */
    private fun onVoiceSearch(launchVoiceSearch: () -> Unit) {
        launchVoiceSearch()
    }
}
