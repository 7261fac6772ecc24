/*
 * Sorts items by ascending Product.Ptv sequence. Any item that is not a Product.Ptv throws
 * ClassCastException.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Product

class PtvSequenceComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues(
        (o1 as Product.Ptv).sequence,
        (o2 as Product.Ptv).sequence
    )
}
