package com.evtato.rallycrew.monetization

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Pubblicità (consenso UMP + Mobile Ads) e acquisto una tantum "rimuovi pubblicità" (Play Billing).
 * Senza Google Play l'acquisto resta non pagato e la pubblicità resta attiva.
 */
object Monetization : PurchasesUpdatedListener {
    private const val PRODUCT_ID = "remove_ads"

    private val _adsRemoved = MutableStateFlow(false)
    val adsRemoved: StateFlow<Boolean> = _adsRemoved
    private val _canShowAds = MutableStateFlow(false)
    val canShowAds: StateFlow<Boolean> = _canShowAds
    /** Prezzo formattato dal Play Store; null finché non è noto. */
    private val _price = MutableStateFlow<String?>(null)
    val price: StateFlow<String?> = _price
    private val _privacyOptionsRequired = MutableStateFlow(false)
    val privacyOptionsRequired: StateFlow<Boolean> = _privacyOptionsRequired

    private var billing: BillingClient? = null
    private var product: ProductDetails? = null

    /** Si collega a Play Billing, legge il prodotto e gli acquisti già fatti. */
    fun init(context: Context) {
        val client = BillingClient.newBuilder(context.applicationContext).setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        billing = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingResponseCode.OK) return
                val item = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.INAPP).build()
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(item)).build()) { _, list ->
                    product = list.firstOrNull()
                    _price.value = product?.oneTimePurchaseOfferDetails?.formattedPrice
                }
                restore {}
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Avvia l'acquisto; restituisce il messaggio d'errore se non si può. */
    fun buy(activity: Activity): String? {
        val details = product ?: return "Acquisto non disponibile: Google Play non è raggiungibile. Riprova più tardi."
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())
        ).build()
        val result = billing!!.launchBillingFlow(activity, params)
        return if (result.responseCode == BillingResponseCode.OK) null else "Acquisto non riuscito (${result.responseCode})."
    }

    /** Rilegge gli acquisti posseduti; [cb] dice se la rimozione della pubblicità è acquistata. */
    fun restore(cb: (Boolean) -> Unit) {
        val client = billing ?: return cb(false)
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { result, purchases ->
            onPurchasesUpdated(result, purchases)
            cb(result.responseCode == BillingResponseCode.OK && adsRemoved.value)
        }
    }

    /** Risposta del Play Store: la pubblicità è rimossa finché il prodotto risulta acquistato. */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode != BillingResponseCode.OK || purchases == null) return
        val owned = purchases.filter { PRODUCT_ID in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Un acquisto non confermato entro tre giorni viene rimborsato da Google Play.
        owned.filterNot { it.isAcknowledged }.forEach {
            billing?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
        }
        _adsRemoved.value = owned.isNotEmpty()
    }

    /** Aggiorna il consenso (UMP), mostra il modulo se serve e avvia la pubblicità. */
    fun requestConsentAndStartAds(activity: Activity) {
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        consent.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { startAds(activity, consent) }
        }, { startAds(activity, consent) })
    }

    private fun startAds(context: Context, consent: ConsentInformation) {
        _privacyOptionsRequired.value =
            consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        _canShowAds.value = consent.canRequestAds()
        if (consent.canRequestAds()) MobileAds.initialize(context.applicationContext)
    }

    /** Modulo delle preferenze privacy della pubblicità. */
    fun showPrivacyOptions(activity: Activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {}
    }
}
