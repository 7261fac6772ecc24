/*
 * Keeps a RecyclerView list of DrawableProduct items and maps each item to one of three view types
 * by its class: ProductBundle, LoadingProduct or FailedProduct. The list starts with three loading
 * placeholders. setProducts later swaps in real items, or three failure placeholders on null, and
 * redraws the whole list each time. Subclasses supply the view holders and the binding.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kr.co.sysavan.pinkfongid.membership.data.ProductBundle

open class BaseProductListAdapter: RecyclerView.Adapter<BaseViewHolder>()
{
    companion object
    {
        const val LOADING_TYPE = 0

        const val PRODUCT_TYPE = 1

        const val FAILED_PRODUCT_TYPE = 2
    }

    /**
     * Only this class changes the list; subclasses read it through products.
     */
    private val mutableProducts = mutableListOf<DrawableProduct>()

    protected val products: List<DrawableProduct>
        get() = mutableProducts

    protected var isLoggedIn = false

    init
    {
        mutableProducts.addAll(LoadingProduct.default)
        notifyDataSetChanged()
    }

    /**
     * Throws unless a subclass overrides it, so every subclass must create holders for all three
     * view types.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder
    {
        throw NotImplementedError()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {}

    override fun getItemCount() = products.size

    override fun getItemViewType(position: Int): Int
    {
        // Any item that is none of the three classes throws IllegalArgumentException, so a new
        // DrawableProduct kind needs its own branch here.
        return when(products[position])
        {
            is ProductBundle ->
            {
                PRODUCT_TYPE
            }
            is LoadingProduct ->
            {
                LOADING_TYPE
            }
            is FailedProduct ->
            {
                FAILED_PRODUCT_TYPE
            }
            else ->
            {
                throw IllegalArgumentException()
            }
        }
    }

    fun setProducts(items: List<DrawableProduct>?)
    {
        mutableProducts.clear()

        // toSet drops duplicates by equals and keeps first-seen order, so [a, b, a] shows as [a,
        // b]. An empty list gives an empty adapter, not the failure placeholders.
        val itemsToAdd: Collection<DrawableProduct> = if(items != null)
        {
            items.toSet()
        }
        else
        {
            FailedProduct.default
        }

        mutableProducts.addAll(itemsToAdd)

        notifyDataSetChanged()
    }
}
