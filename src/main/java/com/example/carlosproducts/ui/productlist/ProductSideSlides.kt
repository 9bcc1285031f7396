/*
 * Family and group slides for the product list, both built on SidePanel. The group slide shows
 * only the pairs whose family equals the selected one. Both slides report the chosen name through
 * their callback.
 */
package com.example.carlosproducts.ui.productlist

import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.example.carlosproducts.data.product.GroupFamily
import com.example.carlosproducts.ui.components.SidePanel
import com.example.carlosproducts.ui.components.SidePanelItem

/**
 * Lists every family as given, in the order received, and returns the chosen name.
 */
@Composable
fun ProductFamilySideSlide(
    isSideSlideOpen: Boolean,
    onClose: () -> Unit,
    allProductFamilies: List<String>,
    onProductFamilySelected: (String) -> Unit,
    innerPadding: PaddingValues,
) = SidePanel(isSideSlideOpen, onClose, "Familias", innerPadding) {
    items(allProductFamilies) { family -> SidePanelItem(family) { onProductFamilySelected(family) } }
}

/** Lists the groups of the chosen family. */
@Composable
fun ProductGroupSideSlide(
    isSideSlideOpen: Boolean,
    onClose: () -> Unit,
    groupPairs: List<GroupFamily>,
    selectedProductFamily: String,
    onProductGroupSelected: (String) -> Unit,
    innerPadding: PaddingValues,
) = SidePanel(isSideSlideOpen, onClose, "Grupos", innerPadding) {
    // Filtering happens on each recomposition. An empty or unknown selected family leaves the list
    // empty unless some pair carries that exact family.
    items(groupPairs.filter { it.family == selectedProductFamily }) { pair ->
        SidePanelItem(pair.group) { onProductGroupSelected(pair.group) }
    }
}
