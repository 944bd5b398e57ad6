/*
 * Stateless checks that pick a primary product, test completeness and merge after-sale text.
 */
package com.belnerel.liveassistant.data.local

object SetupProductRules {
    fun primary(products: List<SetupProduct>): SetupProduct? {
        return products.firstOrNull { it.name.isNotBlank() }
    }

    fun isComplete(product: SetupProduct): Boolean {
        return product.name.isNotBlank() &&
            product.linkNo.isNotBlank() &&
            product.priceSpec.isNotBlank() &&
            product.sellingPoints.isNotBlank() &&
            product.afterSaleAndShipping.isNotBlank()
    }

    /**
     * An empty list counts as incomplete, unlike plain all(), which returns true.
     */
    fun areAllComplete(products: List<SetupProduct>): Boolean {
        return products.isNotEmpty() && products.all { isComplete(it) }
    }

    /**
     * Splits every value into lines, trims them, drops blanks and repeats; "a\n b" and "b" give
     * "a\nb".
     */
    fun mergeAfterSaleAndShipping(vararg values: String): String {
        return values
            .flatMap { it.lines() }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(separator = "\n")
    }
}
