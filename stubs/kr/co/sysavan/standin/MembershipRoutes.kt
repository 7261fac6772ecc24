/*
 * STAND-IN, not the real service: the membership and product servers' routes on the local stand-in
 * server (StandInServer adds them). Register keeps the Play receipts a device sends, binds them to
 * the signed-in account if there is one, issues an rg_token for them and answers the owned items
 * they give. Owned items are looked up by the bearer's account or by an rg_token; delete drops the
 * receipts of an rg_token and of an owner. Products are the page in products.json beside this
 * file, live ones only unless the test status is asked for, each with the caller's owned item.
 * A receipt gives an owned item when a product sells its sku: a subscription runs 30 days from its
 * registration, an nc-item for good. Kept items are valid offline for one day.
 */
package kr.co.sysavan.standin

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal class MembershipRoutes(private val server: StandInServer) {
    private class Receipt(val sku: String, val token: String, val type: String, val pkg: String, val since: Long) {
        @Volatile var ownerUid = 0L
    }

    private val receipts = ConcurrentHashMap<String, Receipt>()
    private val rgTokens = ConcurrentHashMap<String, List<String>>()
    private val page = JSONObject(javaClass.getResourceAsStream("products.json")!!.bufferedReader().use { it.readText() })

    init {
        server.route("/api/iapreceipt/v1/register_iapreceipts/*/*") { ex -> register(ex) }
        server.route("/api/appservice/v1/owned_items/*/*") { ex ->
            val user = caller(ex) ?: return@route ex.reply(401, "{\"error\":\"invalid_token\"}")
            ex.reply(200, ownedItems(owned(user.id)).toString())
        }
        server.route("/api/appservice/v1/owned_items/*/*/*") { ex ->
            val tokens = rgTokens[ex.requestURI.path.substringAfterLast('/')]
                ?: return@route ex.reply(404, "{\"error\":\"unknown rg_token\"}")
            ex.reply(200, ownedItems(tokens.mapNotNull { receipts[it] }).toString())
        }
        server.route("/api/iapreceipt/v1/delete_iapreceipts/*") { ex ->
            val p = ex.params()
            val tokens = p["rg_token"]?.let { rgTokens.remove(it) }.orEmpty() +
                p["owner_uid"]?.toLong()?.let { uid -> owned(uid).map { it.token } }.orEmpty()
            val deleted = tokens.distinct().mapNotNull { receipts.remove(it) }
            ex.reply(200, JSONObject()
                .put("deleted_receipts_count", JSONObject().put("iapreceipt.GooglemarketReceipt", deleted.size))
                .put("deleted_owneditem_count", JSONObject().put("appservice.OwnedItem", deleted.count { item(it) != null }))
                .toString())
        }
        server.route("/api/v1/products") { ex -> products(ex) }
    }

    /** The signed-in account, or null for an anonymous caller; a bearer that is not valid is refused. */
    private fun caller(ex: HttpExchange): StandInServer.User? = server.userOf(ex)
        ?: if (ex.requestHeaders.getFirst("Authorization") == null) null
        else throw Refused()

    private class Refused : RuntimeException()

    private fun register(ex: HttpExchange) {
        val user = try { caller(ex) } catch (e: Refused) { return ex.reply(401, "{\"error\":\"invalid_token\"}") }
        val pkg = ex.requestURI.path.substringAfterLast('/')
        val sent = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            .getJSONObject("receipt_data").getJSONArray("receipts").objects().map {
                receipts.getOrPut(it.getString("token")) {
                    Receipt(it.getString("iap_id"), it.getString("token"), it.getString("type"), pkg, now())
                }
            }
        if (user != null) sent.filter { it.ownerUid == 0L }.forEach { it.ownerUid = user.id }
        val rgToken = UUID.randomUUID().toString()
        rgTokens[rgToken] = sent.map { it.token }
        ex.reply(200, ownedItems(if (user != null) owned(user.id) else sent)
            .put("result", true).put("retryable", false).put("error_msg", JSONObject.NULL)
            .put("rg_token", rgToken).put("owned_items_of_receipts", JSONArray(sent.mapNotNull { item(it) }))
            .toString())
    }

    private fun products(ex: HttpExchange) {
        val user = try { caller(ex) } catch (e: Refused) { return ex.reply(401, "{\"error\":\"invalid_token\"}") }
        val p = ex.params()
        val mine = when {
            user != null -> owned(user.id)
            p["rg_token"] != null -> rgTokens[p["rg_token"]].orEmpty().mapNotNull { receipts[it] }
            else -> emptyList()
        }
        val products = page.getJSONArray("products").objects()
            .filter { p["status"] == "test" || it.getString("status") == "live" }
            .map { product ->
                val receipt = mine.firstOrNull { it.sku == product.getJSONObject("inapp").getString("inapp_id") }
                val item = receipt?.let { item(it) }
                JSONObject(product.toString())
                    .put("owned_item", item ?: JSONObject.NULL)
                    .put("purchasable", item == null)
                    .put("purchase_status", when {
                        item == null -> JSONObject.NULL
                        receipt.type == "subs" -> "already_subscribed"
                        else -> "already_purchased"
                    })
                    .put("is_subscribed", item != null)
                    .put("is_binding_by_current_pid", user != null && receipt?.ownerUid == user.id)
            }
        val data = JSONObject().put("top_banner_img", page.get("top_banner_img"))
            .put("products", JSONArray(products)).put("notices", page.getJSONArray("notices"))
        ex.reply(200, JSONObject().put("result", true).put("data", data).toString())
    }

    private fun owned(uid: Long) = receipts.values.filter { it.ownerUid == uid }

    private fun ownedItems(of: List<Receipt>) = JSONObject()
        .put("offline_expires_date", now() + DAY)
        .put("owned_items", JSONArray(of.mapNotNull { item(it) }))

    private fun item(r: Receipt): JSONObject? {
        val product = page.getJSONArray("products").objects()
            .firstOrNull { it.getJSONObject("inapp").getString("inapp_id") == r.sku } ?: return null
        val subs = r.type == "subs"
        return JSONObject().put("vsku", product.getString("product_id")).put("kind", if (subs) "subs" else "nc-item")
            .put("begin_date", r.since).put("end_date", if (subs) r.since + 30 * DAY else JSONObject.NULL)
            .put("status", 0).put("is_trial_period", false).put("is_discount_period", false)
            .put("origin_market", "googlemarket").put("origin_bundle_or_pkg", r.pkg).put("origin_inapp_id", r.sku)
            .put("origin_purchase_token", r.token).put("owner_uid", r.ownerUid).put("available", true)
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    private companion object {
        const val DAY = 24 * 60 * 60L
        fun now() = System.currentTimeMillis() / 1000
    }
}
