/*
 * Shows a product screen with a horizontal list of product cards, a header banner, a notice area,
 * a restore button, a back button and terms links. In onCreate the fragment gets its view model,
 * asks it to refresh the page, builds the list adapter, and passes the fragment, view model,
 * pinkfongId and adapter to a live-data delegate. That delegate observes products, load errors,
 * the banner, notices and purchases. onViewCreated then attaches the adapter and sets the click
 * listeners. The adapter picks one of three view holders by view type, and a card's purchase
 * button sends its product back through onClick to the view model.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isInvisible
import androidx.core.view.isVisible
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
    companion object {
        fun createInstance(): ProductFragment = ProductFragment()
    }

    private lateinit var productListAdapter: ProductListAdapter
    private lateinit var viewModel: ProductViewModelImpl
    private lateinit var glide: RequestManager
    /**
     * attemptAccess on this accessor decides whether a tap on the hidden area opens the hidden
     * fragment, and its state lives as long as this fragment instance.
     */
    private val hiddenAccessor = FragmentAccessor()
    private var liveDataDelegate: ProductFragmentLiveDataDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Glide.with(this) ties image requests to this fragment's lifecycle.
        glide = Glide.with(this)

        // The owner returned by getViewModelStoreOwner decides how long the view model and its
        // state live.
        val viewModelStoreOwner = getViewModelStoreOwner(this)
        viewModel = ViewModelProvider(viewModelStoreOwner).get(ProductViewModelImpl::class.java)
        // This runs on every onCreate, so a recreated fragment asks for a fresh page.
        viewModel.refreshPage()

        // isLoggedIn is read when the card is clicked, not when the adapter is built, so a login
        // made after creation is seen.
        productListAdapter = ProductListAdapter(
            onClick = {
                viewModel.purchaseOrShowDialog(
                    product = it,
                    isLoggedIn = MembershipManager.pinkfongId.isLoggedIn
                )
            }
        )

        // The adapter must already exist here, because the helper takes it as the list it updates.
        liveDataDelegate = ProductFragmentLiveDataDelegate(
            helper = ProductFragmentLiveDataHelperImpl(
                fragment = this,
                viewModel = viewModel,
                pinkfongId = MembershipManager.pinkfongId,
                listAdapter = this.productListAdapter
            )
        ).also { delegate ->
            delegate.observeProductList()
            delegate.observeLoadPageError()
            // If the banner or its medium URL is null, Glide gets a null model and shows the error
            // drawable, as it does when loading fails.
            delegate.observeBanner {
                // requireView throws IllegalStateException if this callback runs while the
                // fragment has no view; the nullable lookup only covers a layout without this id.
                requireView().findViewById<ImageView?>(R.id.header)?.also { imageView ->
                    glide.load(it?.medium).error(R.drawable.pinkfongplus_header).into(imageView)
                }
            }

            // Once notices arrive, the notice background is hidden, the dummy view is shown and
            // the list is handed to NoticeArea.
            delegate.observeNoticeList {
                requireView().findViewById<ImageView?>(R.id.notice_bg)?.also { view ->
                    view.isVisible = false
                }
                requireView().findViewById<View?>(R.id.dummy_view)?.also { view ->
                    view.isVisible = true
                }
                requireView().findViewById<NoticeArea?>(R.id.notice_area)?.also { view ->
                    view.setNotices(it)
                }
            }

            delegate.observePurchase()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflater comes from the fragment's context rather than the one passed in, and
        // attachToRoot is false because the fragment manager adds the view itself.
        return LayoutInflater.from(requireContext()).inflate(
            R.layout.fragment_product_for_interactive, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps look views up through requireView, so they must run here and not in onCreate.
        initView()
        setClickListeners()
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.product_list).also { view ->
            view.adapter = productListAdapter
            // The list scrolls horizontally and is not reversed.
            view.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    private fun setClickListeners() {
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // Back finishes the whole host activity rather than popping this fragment.
            requireActivity().finish()
        }

        requireView().findViewById<TextView>(R.id.restore_btn).setOnClickListener {
            viewModel.sync()
        }

        requireView().findViewById<View>(R.id.hidden_area).setOnClickListener {
            // The hidden fragment opens only when attemptAccess returns true; the cast assumes the
            // host is a ProductActivity and throws ClassCastException otherwise.
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as ProductActivity).fragmentDelegate.showHiddenFragment()
            }
        }

        requireView().findViewById<TextView>(R.id.pinkfong_service_tos).setOnClickListener {
            // Each terms link reads its URL from a string resource and opens it through
            // showKidsLockAndStart.
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.pinkfong_total_service_tos_url))
        }

        requireView().findViewById<TextView>(R.id.pinkfong_app_tos).setOnClickListener {
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.interactive_app_tos_url))
        }

        requireView().findViewById<TextView>(R.id.privacy_tos).setOnClickListener {
            CustomTabWebActivity.showKidsLockAndStart(requireContext(), getString(R.string.privacy_tos_url))
        }
    }
    /**
     * The products list and the view type constants come from BaseProductListAdapter; this
     * subclass only creates and binds the holders.
     */
    class ProductListAdapter(private val onClick: (Product.Interactive) -> Unit) : BaseProductListAdapter() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return when (viewType) {
                LOADING_TYPE -> {
                    LoadingProductViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.content_product_loading_view, parent, false)
                    )
                }

                PRODUCT_TYPE -> {
                    ProductViewHolder(
                        view = LayoutInflater.from(parent.context).inflate(R.layout.content_product_view, parent, false),
                        onClick = onClick
                    )
                }

                FAILED_PRODUCT_TYPE -> {
                    FailedProductViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.content_product_failed_load_view, parent, false)
                    )
                }

                else -> {
                    // A view type other than the three handled here is treated as a programming
                    // error.
                    throw IllegalArgumentException()
                }
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Items of other types, such as loading placeholders, are not bound. Each cast assumes
            // the view type chosen for the position matches the item, and a mismatch throws
            // ClassCastException.
            when (val item = products[position]) {
                is ProductBundle -> {
                    (holder as ProductViewHolder).bind(item)
                }

                is FailedProduct -> {
                    (holder as FailedProductViewHolder).bind(item)
                }
            }
        }

        class ProductViewHolder(
            private val view: View,
            private val onClick: (Product.Interactive) -> Unit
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

            override fun <T> bind(item: T) {
                // require throws IllegalArgumentException for anything but an interactive bundle,
                // and it smart-casts item for the lines below.
                require(item is ProductBundle.Interactive)

                title.text = item.product.title
                mainImg.setImage(
                    url = item.product.thumbnail?.medium,
                    corner = Radiusable.Corner(getDimens(view, R.dimen.product_item_radius), getDimens(view, R.dimen.product_item_radius))
                )

                badgeImg.setProduct(item)
                badgeImg.setCorner(Radiusable.Corner(getDimens(view, R.dimen.product_item_radius)))
                purchaseBtn.setProduct(item)
                stamp.setProduct(item)

                // The area shows only when the country is supported and originalDetail is set. For
                // example, isNotSupportedCountry true makes the inner test false, so isInvisible
                // becomes true and the area keeps its space but is hidden.
                originalPriceArea.isInvisible =
                    !(!item.product.isNotSupportedCountry && item.product.originalDetail != null)
                // The price and discount views are filled only when the area is visible.
                if (!originalPriceArea.isInvisible) {
                    originalPrice.setProduct(item)
                    discountRate.setProduct(item)
                    discountIcon.setProduct(item)
                }

                // The listener is replaced on every bind, so a recycled holder reports the item it
                // currently shows.
                purchaseBtn.setOnClickListener {
                    onClick.invoke(item.product)
                }
            }
        }

        class LoadingProductViewHolder(private val view: View) : BaseViewHolder(view) {
            /**
             * The loading placeholder has no data to bind.
             */
            override fun <T> bind(item: T) { }
        }

        class FailedProductViewHolder(private val view: View) : BaseViewHolder(view) {
            private val img = itemView.findViewById<ProductImageView>(R.id.img)

            override fun <T> bind(item: T) {
                require(item is FailedProduct)

                // A failed card shows the image resource carried by the FailedProduct item, with
                // the same corner radius as product cards.
                img.setImage(
                    resId = item.failImgResId,
                    corner = Radiusable.Corner(getDimens(view, R.dimen.product_item_radius), getDimens(view, R.dimen.product_item_radius))
                )
            }
        }
    }

}
