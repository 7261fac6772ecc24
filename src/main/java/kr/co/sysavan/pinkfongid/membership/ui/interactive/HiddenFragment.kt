/*
 * Shows a list of in-app items taken from a shared product view model and lets the user delete
 * them, switch pre-live mode and copy the rg token to the clipboard. onCreate fetches the view
 * model and observes productList, mapping each emission into ListAdapter.Item rows. onCreateView
 * calls refreshPage, and that refresh is meant to feed the same observer. Tapping a row opens a
 * confirm dialog that passes the row's sku and the current userID to deleteInAppAndOwnedItems.
 * viewModel and listAdapter are lateinit, so onCreate must run before the view callbacks read
 * them.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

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
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getViewModelStoreOwner
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * 인터랙티브 아이템 목록 및 각종 테스트를 위한 프래그먼트
 */
class HiddenFragment : Fragment() {

    /**
     * 인터랙티브 데이터 모델
     */
    internal lateinit var viewModel : ProductViewModelImpl

    /**
     * 핑크퐁 아이디
     */
    internal val pinkfongId: PinkfongID = MembershipManager.pinkfongId

    /**
     * 리스트 아답터
     */
    internal lateinit var listAdapter : ListAdapter

    /**
     * 아이템 클릭시 동작할 함수
     */
    private val onClick : (ListAdapter.Item) -> Unit =
        { item ->
            AlertDialog.Builder(requireContext())
                .setMessage("${item.sku}를 삭제하시겠습니까??")
                .setNegativeButton("취소") { di, _ ->
                    di.dismiss()
                }
                .setPositiveButton("삭제") { di, _ ->
                    if(item.sku == "???") {
                        // "???" is the fallback sku the observer assigns when inApp.sku is null,
                        // so such rows only get a toast and never reach the delete call.
                        toast(requireContext(), "SKU IS NULL!!!!")
                    } else {
                        // The rows are rebuilt only when productList emits again, because setItems
                        // is called only from the observer.
                        viewModel.deleteInAppAndOwnedItems(item.sku, pinkfongId.userID)
                    }
                    di.dismiss()
                }
                .create()
                .show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModel Store Owner를 얻는다.
        viewModel = getViewModelStoreOwner(this).let {
            // ViewModelStoreOwner로 부터 ViewModelProvider를 얻는다.
            ViewModelProvider(it).get(ProductViewModelImpl::class.java)
        }
        // 아답터를 생성한다.
        listAdapter = ListAdapter(onClick)
        // The observer is tied to the fragment's lifecycle rather than the view's. A null emission
        // is skipped, so the previous rows stay on screen.
        viewModel.productList.observe(this, Observer { list ->
            if (list == null) {
                return@Observer
            }
            // For example, with three products where one has isNcItem false and one has inApp
            // null, only the third becomes a row. If its type is null, the !! throws.
            list.filter { it.isNcItem }.filter { it.inApp != null }.map {
                ListAdapter.Item(it.inApp?.sku ?: "???", it.type!!, it.ownedItem?.originPurchaseToken, it.isSubscribed, it.isBindingCurrentId)
            }
                .let {
                    listAdapter.setItems(it)
                }
        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 뷰를 생성하고 페이지를 새로고침한다.
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_hidden_for_interactive, container, false)
            .apply {
                // Runs on every view creation, so returning to this screen reloads the product
                // data.
                viewModel.refreshPage()
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.nc_item_list).apply {
            adapter = listAdapter
            layoutManager = LinearLayoutManager(requireContext())
        }
        // The switch is set from isPreLiveMode before the listener is attached, so this initial
        // value neither toasts nor writes back.
        view.findViewById<Switch>(R.id.pre_live_switch).apply {
            isChecked = viewModel.isPreLiveMode
        }
        view.findViewById<Switch>(R.id.pre_live_switch).setOnCheckedChangeListener { _, isChecked ->
            viewModel.isPreLiveMode = isChecked
            context?.let {
                toast(it, "pre live : ${ if(isChecked) "ON" else "OFF" }")
            }
        }
        view.findViewById<Button>(R.id.rg_token).setOnClickListener {
            // A null token only shows a toast. Otherwise the token is copied under the label
            // "rg_token" and shown in the toast too.
            viewModel.rgToken.let {
                toast(requireContext(), when(it) {
                    null -> "RgToken NULL!"
                    else -> {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", it))
                        "Rg Token 클립보드에 저장!! $it"
                    }
                })
            }
        }
        // The access token button is handled by RefreshTokenClickListener, which is given this
        // fragment.
        view.findViewById<Button>(R.id.access_token).setOnClickListener(RefreshTokenClickListener(this))
    }

    /**
     * This is lazy because requireContext throws before the fragment is attached. The first read
     * happens inside a click handler, after attach.
     */
    internal val clipboardManager : ClipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    companion object {
        fun createInstance() : HiddenFragment {
            return HiddenFragment()
        }
    }

    /**
     * The adapter keeps its own mutable copy of the rows, and each row click goes to the onClick
     * passed in.
     */
    class ListAdapter(private val onClick: (Item) -> Unit) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        private val items : MutableList<Item> = mutableListOf()

        class ViewHolder(private val view: View, private val onClick: (Item) -> Unit) : RecyclerView.ViewHolder(view) {
            fun bind(item: Item) {
                itemView.findViewById<TextView>(R.id.sku).text = item.sku
                // A subscribed row shows "소유됨" when it is bound to the current ID and "타PID에 바인딩됨"
                // when it is not. An unsubscribed row shows "구매안됨".
                itemView.findViewById<TextView>(R.id.has_product).text = when(item.isSubscribed) {
                    true ->  if(item.isBindingCurrentId) "소유됨" else "타PID에 바인딩됨"
                    false -> "구매안됨"
                }
                // The listener is set again on every bind, so a recycled holder reports the item
                // it currently shows.
                itemView.setOnClickListener {
                    onClick(item)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.content_nc_item_for_delete,
                    parent,
                    false
                ),
                onClick
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[ position ])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * This copies the given list and replaces all rows. notifyDataSetChanged then redraws
         * every visible row.
         */
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        /**
         * type and purchaseToken are carried in each row but bind never displays them.
         */
        data class Item(
            val sku: String,
            val type: String,
            val purchaseToken: String? = null,
            val isSubscribed: Boolean = false,
            val isBindingCurrentId: Boolean = false
        )

    }
}
