/*
 * Draws a slide-in panel as a row: a 300 dp surface with a title, an optional header and a lazy
 * list, beside a dimmed area that fills the rest of the width. The panel keeps no state of its
 * own. The caller owns isOpen and decides what onClose and each SidePanelItem's onClick do.
 */
package com.example.carlosproducts.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The slide panel that the customer, family and group slides share: a list beside a scrim that closes it. */
@Composable
fun SidePanel(
    isOpen: Boolean,
    onClose: () -> Unit,
    title: String,
    innerPadding: PaddingValues = PaddingValues(),
    header: @Composable () -> Unit = {},
    items: LazyListScope.() -> Unit,
) {
    // When the panel is closed, nothing is composed at all, so any state kept inside the header is
    // lost on every close.
    if (!isOpen) return
    Row(Modifier.fillMaxSize()) {
        // innerPadding is applied inside the 300 dp width, so it shrinks the panel's content
        // rather than widening the panel.
        Surface(Modifier.fillMaxHeight().width(300.dp).padding(innerPadding)) {
            Column(Modifier.padding(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                header()
                // The caller's items block goes straight to LazyColumn, so rows are built only as
                // they scroll into view.
                LazyColumn(content = items)
            }
        }
        // weight(1f) gives the scrim all the width left beside the panel; a tap anywhere on it
        // calls onClose.
        Box(Modifier.weight(1f).fillMaxHeight().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onClose))
    }
}

/** One choice in a side panel. */
@Composable
fun SidePanelItem(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the tap target includes the 12 dp above and below the
    // text.
    Text(text, Modifier.clickable(onClick = onClick).padding(vertical = 12.dp))
}
