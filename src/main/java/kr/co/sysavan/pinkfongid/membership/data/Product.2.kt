package kr.co.sysavan.pinkfongid.membership.data

fun List<Product>?.mergePrice(items: List<SkuDetail>) {
    if (isNullOrEmpty()) return
    if (items.isEmpty()) return
    for (product in this) {
        for (detail in items) {
            if (product.inApp?.sku == detail.sku && product.saleDetail == null) {
                product.saleDetail = detail
            } else if (product.originalPriceInApp?.sku == detail.sku && product.originalDetail == null) {
                product.originalDetail = detail
            }
        }
    }
}

fun List<Product>?.hasTotalSubs(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingTotalSubsByAnyId }
fun List<Product>?.hasTotalSubsInOtherId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingTotalSubsByOtherId }
fun List<Product>?.hasTotalSubsInCurrentId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingTotalSubsByCurrentId }

fun List<Product.Ptv>?.hasPtvSubs(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingPtvSubsByAnyId }
fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingPtvSubsByOtherId }
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean =
    if (isNullOrEmpty()) false
    else any { it.isBindingPtvSubsByOtherId || it.isBindingTotalSubsByOtherId }

fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingPtvSubsByCurrentId }

fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean = if (isNullOrEmpty()) false else any { it.isBindingNcItemByOtherId }

fun <T : Product> List<T>?.getProduct(sku: String): T? {
    if (isNullOrEmpty()) return null
    return this.find { it.inApp?.sku == sku }
}
