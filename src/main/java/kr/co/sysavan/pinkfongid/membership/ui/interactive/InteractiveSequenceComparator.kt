/*
 * Orders items by ascending Product.Interactive sequence; comparing anything that is not a
 * Product.Interactive throws ClassCastException.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.membership.data.Product

class InteractiveSequenceComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Product.Interactive).sequence, (o2 as Product.Interactive).sequence)
    }
}
