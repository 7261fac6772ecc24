/*
 * Screen that lists three fixed subscription SKUs, a pre-live switch and two token buttons, all
 * working through one shared ProductViewModelImpl. The view model is fetched in onCreate, so it
 * exists before onCreateView calls refreshPage and before any listener reads it. Tapping a row
 * starts a Google subscription purchase for that row's SKU, and the buttons copy tokens to the
 * clipboard. The row list is pushed into the adapter each time the view is created.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.util.getViewModelStoreOwner
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.setSensitivePrimaryClip
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {

    /**
     * Lazy, so requireContext runs only when a token button is first pressed, while the fragment
     * is attached.
     */
    private val clipboardManager by lazy { requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ProductViewModelImpl
    /**
     * Each row tap builds a subscription purchase request from the host activity and the row's SKU
     * and hands it to the view model.
     */
    private val listAdapter: ListAdapter = ListAdapter { item ->
        // 전환을 시도합니다
        viewModel.purchase(PurchaseRequest.Google.Subs(requireActivity(), item.sku))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ownerProvider = this.getViewModelStoreOwner()
        // ViewModelProvider returns one instance per owner and class, so every fragment using the
        // same store owner shares this view model.
        viewModel = ViewModelProvider(ownerProvider).get(ProductViewModelImpl::class.java)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_hidden_for_ptv, container, false)

        // Runs on every view creation, including when this fragment's view is rebuilt after a back
        // stack pop.
        viewModel.refreshPage()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 레거시 목록
        requireView().findViewById<RecyclerView>(R.id.legacy_list).apply {
            this.adapter = listAdapter
            this.layoutManager = LinearLayoutManager(requireContext())
        }

        // The saved mode is set before the listener is attached, so this initial isChecked does
        // not fire the listener and write the value back.
        requireView().findViewById<Switch>(R.id.pre_live_switch).apply {
            isChecked = viewModel.isPreLiveMode
        }.setOnCheckedChangeListener { _, isChecked ->
            viewModel.isPreLiveMode = isChecked
            // context? skips the toast when the fragment is no longer attached.
            context?.toast("pre live : ${if (isChecked) "ON" else "OFF"}")
        }

        requireView().findViewById<Button>(R.id.rg_token).setOnClickListener {
            val rgToken = viewModel.rgToken
            // A null token only shows a toast; otherwise the token is copied as plain text under
            // the label "rg_token" and also shown in the toast.
            requireContext().toast(if (rgToken == null) "RgToken NULL!" else {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", rgToken))
                "Rg Token 클립보드에 저장!! $rgToken"
            })
        }

        requireView().findViewById<Button>(R.id.access_token).setOnClickListener {
            // The login check comes first, so a logged-out user gets that message whatever the
            // result is; a success with a null token and a failure each get their own message.
            MembershipManager.pinkfongId.refreshAccessToken { result ->
                if (!MembershipManager.pinkfongId.isLoggedIn) {
                    requireContext().toast("로그인이 안되어있어용")
                } else requireContext().toast(if (result.success) {
                    if (result.accessToken != null) {
                        clipboardManager.setSensitivePrimaryClip("access_token", result.accessToken)
                        "Access Token 클립보드에 저장!!"
                    } else "Access Token NULL!!"

                } else "PID ERROR!!")
            }
        }

        // setItems replaces the adapter contents, so a rebuilt view shows three rows again rather
        // than six.
        listAdapter.setItems(items)
    }

    /**
     * Keeps its own row list, which is only ever replaced as a whole by setItems.
     */
    class ListAdapter(private val onClick: (Item) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

        data class Item(val sku: String, val type: String)
        private val items: MutableList<Item> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.content_legacy_item_for_ptv, parent, false)
            return ViewHolder(view, onClick)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.count()

        /**
         * The rows are copied into the adapter's list, so later changes to the caller's list don't
         * reach it; notifyDataSetChanged redraws every row.
         */
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        class ViewHolder(private val view: View, private val onClick: (Item) -> Unit) : RecyclerView.ViewHolder(view) {
            private val sku: TextView = itemView.findViewById(R.id.sku)

            /**
             * The click listener is set again on each bind, so a recycled holder always reports
             * the item it currently shows.
             */
            fun bind(item: Item) {
                sku.text = item.sku
                itemView.setOnClickListener {
                    onClick(item)
                }
            }
        }
    }

    companion object {
        private const val LEGACY_1MONTH = "pinkfongtv.ko.1month_sspromo"
        private const val LEGACY_1YEAR = "pinkfongtv.ko.1year_subscription"
        private const val LEGACY_PINKFONG_ONLY = "pinkfongtv.ko.1month.pinkfong"

        fun createInstance(): HiddenFragment {
            return HiddenFragment()
        }
    }

    /**
     * All three rows carry the SUBS type; the list is built with the fragment and first read in
     * onViewCreated.
     */
    private val items: List<ListAdapter.Item> = listOf(
            ListAdapter.Item(LEGACY_1MONTH, BillingClient.SkuType.SUBS),
            ListAdapter.Item(LEGACY_1YEAR, BillingClient.SkuType.SUBS),
            ListAdapter.Item(LEGACY_PINKFONG_ONLY, BillingClient.SkuType.SUBS)
    )
}
