package com.example.carlosproducts.util

import com.example.carlosproducts.data.product.Product
import java.text.Normalizer

/** A product and the quantity said for it in a voice order. */
data class VoiceOrderItem(val product: Product, val quantity: Int)

private val spokenNumbers = listOf("un", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez")

private fun words(text: String) =
    Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

/**
 * Matches a transcript such as "dos leches y un café" to products: each part between "y" or commas
 * names a quantity (digits or a spoken number, 1 when none) and the product that shares most words
 * (of three letters or more, accents ignored, a plural "s" dropped) with its description.
 */
fun matchVoiceOrder(transcript: String, products: List<Product>): List<VoiceOrderItem> =
    transcript.split(Regex(",| y ")).mapNotNull { part ->
        val said = words(part)
        val quantity = said.firstNotNullOfOrNull { w -> w.toIntOrNull() ?: spokenNumbers.indexOf(if (w == "uno" || w == "una") "un" else w).takeIf { it >= 0 }?.plus(1) } ?: 1
        val stems = said.filter { it.length >= 3 }.map { it.removeSuffix("s").removeSuffix("e") }
        products.map { p -> p to words(p.description).count { w -> w.length >= 3 && w.removeSuffix("s").removeSuffix("e") in stems } }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.let { VoiceOrderItem(it.first, quantity) }
    }
