/*
 * Shows the product purchase screen: a banner header, a notice area, a horizontal list of products
 * and a row of links to external pages. onCreate builds the Glide loader, the view model, the list
 * adapter and a live-data delegate that registers observers, then asks the view model to load the
 * page. The view is inflated and wired later, in onCreateView and onViewCreated. The banner and
 * notice observers look up views through requireView, so they need the view to exist whenever they
 * fire. A tap on a product's purchase button goes back to the view model together with the current
 * login state.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.BaseViewHolder
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.FailedProduct
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ProductFragmentLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ProductFragmentLiveDataHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.view.BadgeImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.DiscountImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.DiscountRateTextView
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import kr.co.sysavan.pinkfongid.membership.ui.view.OriginalPriceTextView
import kr.co.sysavan.pinkfongid.membership.ui.view.ProductImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.Radiusable
import kr.co.sysavan.pinkfongid.membership.ui.view.SalePriceTextView
import kr.co.sysavan.pinkfongid.membership.ui.view.StampView
import kr.co.sysavan.pinkfongid.membership.util.getDimens
import kr.co.sysavan.pinkfongid.membership.util.getViewModelStoreOwner
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn

class ProductFragment : Fragment() {
    /**
     * Its attemptAccess result decides whether a tap on hidden_area opens the hidden fragment, so
     * any state it keeps between taps lives as long as this fragment.
     */
    private val hiddenAccessor = FragmentAccessor()

    private lateinit var productListAdapter: ProductListAdapter
    private lateinit var viewModel: ProductViewModelImpl
    private lateinit var glide: RequestManager

    /**
     * Assigned once in onCreate and kept as a field of the fragment.
     */
    private var liveDataDelegate: ProductFragmentLiveDataDelegate? = null

    companion object {
        fun createInstance() = ProductFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Glide.with(this) ties image loads to this fragment's lifecycle, so pending loads stop
        // when the fragment is destroyed.
        glide = Glide.with(this)
        // The scope comes from whatever owner getViewModelStoreOwner returns, and fragments
        // resolving to the same owner share one ProductViewModelImpl.
        viewModel = ViewModelProvider(getViewModelStoreOwner(this))[ProductViewModelImpl::class.java]
        // Login state is read on each click rather than captured here, so a login that happens
        // after creation is still seen.
        productListAdapter = ProductListAdapter(
            onClick = {
                viewModel.purchaseOrShowDialog(it, MembershipManager.pinkfongId.isLoggedIn)
            }
        )

        val helper = ProductFragmentLiveDataHelperImpl(
            fragment = this,
            viewModel = viewModel,
            pinkfongId = MembershipManager.pinkfongId,
            listAdapter = productListAdapter
        )
        // All observers are registered before refreshPage below, so the results of that request
        // reach them.
        liveDataDelegate = ProductFragmentLiveDataDelegate(helper).apply {
            observeProductList()
            observeLoadPageError()
            // Loads the banner's medium image; when the banner or its image is null, or the load
            // fails, the pinkfongplus_header drawable is shown instead.
            observeBanner {
                requireView().findViewById<ImageView>(R.id.header)?.also { imageView ->
                    glide.load(it?.medium)
                        .error(R.drawable.pinkfongplus_header)
                        .into(imageView)
                }
            }
            // When notices arrive, the static notice background is hidden, dummy_view is shown and
            // the list goes to NoticeArea.
            observeNoticeList {
                requireView().findViewById<ImageView>(R.id.notice_bg)?.also {
                    it.visibility = View.GONE
                }
                requireView().findViewById<View>(R.id.dummy_view)?.also {
                    it.visibility = View.VISIBLE
                }
                requireView().findViewById<NoticeArea>(R.id.notice_area)?.also { noticeArea ->
                    noticeArea.setNotices(it)
                }
            }
            observePurchase()
        }

        // Runs on every onCreate, so a recreated fragment requests the page again.
        viewModel.refreshPage()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_product_for_ptv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both helpers call requireView, so they can only run once the view has been created.
        initView()
        setClickListeners()
    }

    private fun initView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.product_list)
        recyclerView.adapter = productListAdapter
        // Horizontal and not reversed, so the first product sits at the start edge.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // Finishes the whole host activity instead of popping this fragment.
            requireActivity().finish()
        }
        requireView().findViewById<TextView>(R.id.restore_btn).setOnClickListener {
            // The restore button only asks the view model to sync and does not update this screen
            // directly.
            viewModel.sync()
        }
        requireView().findViewById<View>(R.id.hidden_area).setOnClickListener {
            // Casts the host to ProductActivity, so this fragment must be hosted by that activity
            // or the tap throws ClassCastException.
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as ProductActivity).fragmentDelegate.showHiddenFragment()
            }
        }
        requireView().findViewById<TextView>(R.id.tos_btn).setOnClickListener {
            // Each link takes its URL from string resources and opens it through
            // showKidsLockAndStart.
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.pinkfongtv_notice_url))
        }
        requireView().findViewById<TextView>(R.id.pinkfong_service_tos).setOnClickListener {
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.pinkfong_total_service_tos_url))
        }
        requireView().findViewById<TextView>(R.id.pinkfongtv_tos).setOnClickListener {
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.pinkfongtv_tos_url))
        }
        requireView().findViewById<TextView>(R.id.privacy_tos).setOnClickListener {
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.privacy_tos_url))
        }
        requireView().findViewById<ImageView>(R.id.pinkfong_store_img).setOnClickListener {
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.pinkfong_store_url))
        }
    }

    /**
     * Item types come from BaseProductListAdapter's products list; each view type maps to its own
     * layout and holder.
     */
    class ProductListAdapter(
        private val onClick: (Product.Ptv) -> Unit
    ) : BaseProductListAdapter() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return when (viewType) {
                LOADING_TYPE -> LoadingProductViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.content_product_loading_view,
                        parent,
                        false
                    )
                )
                PRODUCT_TYPE -> ProductViewHolder(
                    view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_product_view, parent, false),
                    onClick = onClick
                )
                FAILED_PRODUCT_TYPE -> FailedProductViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.content_product_failed_load_view, parent, false)
                )
                else -> throw IllegalArgumentException()
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Binding is chosen by item class: ProductBundle goes to ProductViewHolder and
            // FailedProduct to FailedProductViewHolder, while any other item, such as a loading
            // placeholder, is left unbound.
            when (val product = products[position]) {
                is ProductBundle -> (holder as ProductViewHolder).bind(product)
                is FailedProduct -> (holder as FailedProductViewHolder).bind(product)
            }
        }

        class ProductViewHolder(
            private val view: View,
            private val onClick: (Product.Ptv) -> Unit,
        ) : BaseViewHolder(view) {
            private val title = itemView.findViewById<TextView>(R.id.title)
            private val mainImg = itemView.findViewById<ProductImageView>(R.id.main_img)
            private val badgeImg = itemView.findViewById<BadgeImageView>(R.id.badge_img)
            private val purchaseBtn = itemView.findViewById<SalePriceTextView>(R.id.purchase_btn)
            private val stamp = itemView.findViewById<StampView>(R.id.stamp)

            private val originalPriceArea = itemView.findViewById<LinearLayout>(R.id.original_price_area)
            private val originalPrice = itemView.findViewById<OriginalPriceTextView>(R.id.original_price)
            private val discountRate = itemView.findViewById<DiscountRateTextView>(R.id.discount_rate)
            private val discountIcon = itemView.findViewById<DiscountImageView>(R.id.discount_icon)

            override fun <T> bind(data: T) {
                // Smart-casts data to ProductBundle.Ptv and throws IllegalArgumentException for
                // any other ProductBundle, which the cast in onBindViewHolder lets through.
                require(data is ProductBundle.Ptv)

                title.text = data.product.title
                val thumbnail = data.product.thumbnail
                // The main image gets a corner built from two radius values, the badge a corner
                // built from one; both use product_item_radius.
                mainImg.setImage(
                    thumbnail?.medium,
                    corner = Radiusable.Corner(
                        getDimens(view, R.dimen.product_item_radius),
                        getDimens(view, R.dimen.product_item_radius)
                    )
                )

                badgeImg.setProduct(data)
                badgeImg.setCorner(
                    Radiusable.Corner(
                        getDimens(view, R.dimen.product_item_radius)
                    )
                )

                purchaseBtn.setProduct(data)
                stamp.setProduct(data)

                // For example, a product from a supported country with a null originalDetail still
                // hides the area, because either condition on its own is enough.
                val shouldHideOriginalArea =  data.product.isNotSupportedCountry || data.product.originalDetail == null
                if (shouldHideOriginalArea.not()) {
                    originalPrice.setProduct(data)
                    discountRate.setProduct(data)
                    discountIcon.setProduct(data)

                    originalPriceArea.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the area's space, so items with and without
                    // a discount keep the same layout height.
                    originalPriceArea.visibility = View.INVISIBLE
                }

                // The listener is replaced on every bind, so a recycled holder always reports the
                // product it currently shows.
                purchaseBtn.setOnClickListener {
                    onClick(data.product)
                }
            }
        }

        class LoadingProductViewHolder(private val view: View) : BaseViewHolder(view) {
            /**
             * The loading placeholder has no data to show.
             */
            override fun <T> bind(data: T) { /* nothing to do */ }
        }

        class FailedProductViewHolder(private val view: View) : BaseViewHolder(view) {
            override fun <T> bind(data: T) {
                // Throws IllegalArgumentException if anything other than a FailedProduct reaches
                // this holder.
                require(data is FailedProduct)

                val corner = Radiusable.Corner(
                    getDimens(view, R.dimen.product_item_radius),
                    getDimens(view, R.dimen.product_item_radius)
                )
                // Shows the item's failure image with the same rounded corners as a normal product
                // image.
                itemView.findViewById<ProductImageView>(R.id.img).setImage(data.failImgResId, corner)
            }
        }
    }
}
