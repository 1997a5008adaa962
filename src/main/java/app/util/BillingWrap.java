/*
 * Wraps one Play Billing client serving a subscription with the id "vip" and one-time products.
 * The constructor connects the client. After a successful setup it sets a static ready flag, then
 * on a background executor restores existing purchases and caches product details for "vip". Every
 * purchase update, live or restored, goes through onPurchasesUpdated: acknowledged one-time
 * products are consumed, and a new "vip" purchase is sent to the server before being acknowledged.
 * showVipPurchase needs both the flag and the cached details, and results are posted on the
 * EventBus as StatusCode values.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import callback.UpdateListener;
import app.chat.ChatEventListener;
import org.greenrobot.eventbus.EventBus;
import app.request.SubmitRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import live.hala.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingWrap implements PurchasesUpdatedListener {

    /**
     * Sole instance, created lazily by getInstance.
     */
    private static BillingWrap instance;

    /**
     * Handles purchases from the purchase flow and those restored at connection time alike. For an
     * OK result each purchase is routed by the "acknowledged" field of its JSON. Acknowledged ones
     * have every product id except "vip" consumed, which leaves the subscription alone.
     * Unacknowledged purchased ones that contain "vip" go to acknowledgePurchase. Pending
     * purchases match neither branch and are left untouched.
     */
    @Override
    public void onPurchasesUpdated(BillingResult r, List<Purchase> purchases) {
        // An OK code with a null list does not match the cancel branch either, so it posts
        // StatusCode(1) like any other failure.
        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (isAcknowledged(purchase)) {
                    // must consume product
                    for (String id : purchase.getProducts()) {
                        if (skuType(id) == BillingClient.ProductType.INAPP) {
                            final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build();
                            // The consume result is discarded.
                            client.consumeAsync(consumeParams, BillingWrap::ignoreResult);
                        }
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (purchase.getProducts().contains("vip")) {
                        acknowledgePurchase(purchase, true);
                    }
                }
            }
        } else if (r.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // result code 1 is user canceled error
            EventBus.getDefault().post(new StatusCode(5));
        } else {
            EventBus.getDefault().post(new StatusCode(1));
        }
    }

    /**
     * Callback target for consumeAsync; both the result and the token are ignored.
     */
    private static void ignoreResult(BillingResult a, String b) {
        // nothing to do
    }


    /**
     * Readiness is static, shared by all uses of the class, and false until setup succeeds.
     */
    private static boolean isReady() {
        return vipReady;
    }

    /**
     * Loads product details for the given ids and hands them to onSubsResponse. A type other than
     * INAPP or SUBS, or a call before the client is ready, returns with no query, callback or
     * event.
     */
    private void querySkuDetails(final BillingClient client, final List<String> skuList, final String skuType, UpdateListener listener) {
        if (!TextUtils.equals(skuType, BillingClient.ProductType.INAPP) && !TextUtils.equals(skuType, BillingClient.ProductType.SUBS)) {
            return;
        }

        if (isReady()) {
            final List<QueryProductDetailsParams.Product> pList = new ArrayList<>();
            for (String s : skuList) {
                // Every product entry gets the same type, so subscriptions and one-time products
                // need separate calls.
                pList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(skuType).build());
            }

            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(pList)
                    .build(), (billingResult, skuDetailsList) -> onSubsResponse(listener, billingResult, skuDetailsList));
        }
    }

    /**
     * Response code 0 is BillingResponseCode.OK. Only a successful reply with a non-null details
     * list caches the details, calls the listener with (0, null) and posts StatusCode(0). Any
     * failure is silent, so callers get neither the listener call nor the event.
     */
    private void onSubsResponse(UpdateListener listener, BillingResult billingResult, QueryProductDetailsResult skuDetailsList) {
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
            final List<ProductDetails> dList = skuDetailsList.getProductDetailsList();
            if (dList != null) {
                cacheSkuDetails(dList);

                if (listener != null) {
                    listener.onUpdate(0, null);
                }
                EventBus.getDefault().post(new StatusCode(0));
            }
        }
    }

    /**
     * Ids already in skuCache are skipped, so the first details received for an id stay for the
     * life of the process. For each new id the pricing is logged, and the details go into skuCache
     * and skuDetailCache under the same key.
     */
    private void cacheSkuDetails(final List<ProductDetails> dList) {

        for (ProductDetails d : dList) {
            final String sku = d.getProductId();
            if (skuCache.containsKey(sku)) {
                continue;
            }
            if (TextUtils.equals(d.getProductType(), BillingClient.ProductType.SUBS)) {
                for (ProductDetails.SubscriptionOfferDetails e : d.getSubscriptionOfferDetails()) {
                    final List<ProductDetails.PricingPhase> plist = e.getPricingPhases().getPricingPhaseList();
                    LogUtil.logInfo(TAG, "sku:" + d.getProductId() + ", token:" + e.getOfferToken());
                    for (ProductDetails.PricingPhase p : plist) {
                        LogUtil.logInfo(TAG,
                                "sku:" + d.getProductId() + " price:" + p.getFormattedPrice() + ", cycleCount:" + p.getBillingCycleCount() + ", recurrence mode:" + p.getRecurrenceMode() + ", period :" +
                                        p.getBillingPeriod() + ", currency code:" + p.getPriceCurrencyCode() + "::" + p.getPriceAmountMicros());
                    }
                }
            } else {
                // Non-subscription details are read through their one-time offer.
                LogUtil.logInfo(TAG, "sku:" + d.getProductId() + " price:" + d.getOneTimePurchaseOfferDetails().getFormattedPrice());
            }
            skuCache.put(sku, d);
            skuDetailCache.put(sku, new ProductInfo(d));
        }
    }

    private BillingClient client;
    /**
     * Raw ProductDetails by product id, needed to launch the billing flow; static, so it is shared
     * across instances.
     */
    private final static HashMap<String, ProductDetails> skuCache = new HashMap<>();

    /**
     * Only the id "vip" counts as a subscription; every other id is treated as a one-time product
     * and is consumed once acknowledged.
     */
    private String skuType(String s) {
        if ("vip".equals(s)) {
            return BillingClient.ProductType.SUBS;
        } else {
            return BillingClient.ProductType.INAPP;
        }
    }

    /**
     * Price and offer data flattened from one ProductDetails and kept in skuDetailCache.
     */
    public static class ProductInfo {
        public final String skuId;
        public final String price;
        public final long priceMicros;
        public final String currency;
        public final boolean isSubscription;
        public final String offerToken;
        public final String basePlanToken;
        public final String subToken;

        public ProductInfo(final ProductDetails d) {
            skuId = d.getProductId();
            isSubscription = TextUtils.equals(d.getProductType(), BillingClient.ProductType.SUBS);
            // Every offer and every pricing phase is scanned in order, and each match overwrites
            // the earlier one, so the last matching phase wins. If no phase has recurrence mode 1,
            // price stays "", priceMicros stays 0, and currency and subToken stay null.
            if (isSubscription) {
                String token = null;
                String price = "";
                long priceMicros = 0;
                String currency = null;
                String recurToken = null;
                String recurBase = null;
                for (ProductDetails.SubscriptionOfferDetails e : d.getSubscriptionOfferDetails()) {
                    for (ProductDetails.PricingPhase p : e.getPricingPhases().getPricingPhaseList()) {
                        // Mode 2 is FINITE_RECURRING in Play Billing's RecurrenceMode. Such a
                        // phase stores its formatted price in offerToken and its offer's token in
                        // basePlanToken.
                        if (p.getBillingCycleCount() > 0 && p.getRecurrenceMode() == 2) {
                            recurToken = p.getFormattedPrice();
                            recurBase = e.getOfferToken();
                        }
                        // Mode 1 is INFINITE_RECURRING, the regular repeating price, and its
                        // offer's token becomes subToken.
                        if (p.getRecurrenceMode() == 1) {
                            price = p.getFormattedPrice();
                            priceMicros = p.getPriceAmountMicros();
                            token = e.getOfferToken();
                            currency = p.getPriceCurrencyCode();
                        }
                    }
                }
                this.price = price;
                this.priceMicros = priceMicros;
                this.subToken = token;
                this.offerToken = recurToken;
                this.basePlanToken = recurBase;
                this.currency = currency;
            } else {
                price = d.getOneTimePurchaseOfferDetails().getFormattedPrice();
                priceMicros = d.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                subToken = null;
                basePlanToken = null;
                offerToken = null;
                currency = d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
        }

        public String getPrice() {
            return price;
        }
    }
    /**
     * Public per-id ProductInfo cache, filled together with skuCache.
     */
    public static final HashMap<String, ProductInfo> skuDetailCache = new HashMap<>();


    /**
     * Set only from onBillingSetupFinished after a successful connection.
     */
    private static boolean vipReady = false;
    private static void setReady(boolean isReady) {
        vipReady = isReady;
    }
    private final Context appContext;
    /**
     * Keeps only the application context in the long-lived singleton. The client is built with
     * this object as its purchase listener and with pending one-time purchases enabled before the
     * connection starts. Exceptions during setup are only printed.
     */
    private BillingWrap(final Context a) {
        this.appContext = a.getApplicationContext();
        try {
            final BillingClientStateListener listener = new BillingClientStateListener() {
                // Runs on ServerStub.executor. Both purchase queries need readiness, and their
                // results go through onPurchasesUpdated, so restored purchases get the same
                // consume and acknowledge handling as new ones. The "vip" details query is always
                // called but returns at once when not ready.
                private void restorePurchases(BillingClient client) {
                    try {
                        if (isReady()) {
                            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(), this::handleInapp);

                            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(), this::handleSubs);
                        }
                        querySkuDetails(client, Arrays.asList("vip"), BillingClient.ProductType.SUBS, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                private void handleInapp(BillingResult billingResult, List<Purchase> purchases) {
                    onPurchasesUpdated(billingResult, purchases);
                }

                private void handleSubs(BillingResult billingResult, List<Purchase> purchases) {
                    onPurchasesUpdated(billingResult, purchases);
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        final BillingClient client = getClient();
                        // Readiness comes from the isFeatureSupported response. Anything but OK
                        // leaves the flag false, so the restore step runs but queries nothing.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query purchases here.
                            final boolean s = client.isFeatureSupported("fff").getResponseCode()
                                    == BillingClient.BillingResponseCode.OK;
                            setReady(s);
                            // The restore is moved off the setup callback onto the shared
                            // executor.
                            ServerStub.executor.execute(() -> restorePurchases(client));

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            PendingPurchasesParams c = PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build();
            client = BillingClient.newBuilder(a).setListener(this).enablePendingPurchases(c).build();
            client.startConnection(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private BillingClient getClient() {
        return client;
    }

    /**
     * Lazily creates the singleton; only the first caller's context is used and later ones are
     * ignored.
     */
    public static BillingWrap getInstance(final Context a) {
        if (instance == null) {
            instance = new BillingWrap(a);
        }
        return instance;
    }

    /**
     * Reads the "acknowledged" flag from the purchase's original JSON, and JSON that fails to
     * parse counts as not acknowledged.
     */
    private static boolean isAcknowledged(Purchase p) {
        try {
            final JSONObject json = new JSONObject(p.getOriginalJson());
            return json.optBoolean("acknowledged", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tokens of purchases submitted to the server, kept until a failed submit removes them. The
     * set is static, so it lasts only as long as the process.
     */
    private static final HashSet<String> handledTokens = new HashSet<>();
    /**
     * Server callback for a submitted purchase, where requestId 0 means success. On success the
     * token is acknowledged with Play and stays in handledTokens, so that purchase is not
     * resubmitted in this process. Any other value removes the token so a later purchase update
     * can retry. Example: a first submit ending with requestId 2 frees the token, and the next
     * restore sends it again.
     */
    private void handleVipPurchase(boolean checkChanged, final boolean wasVip, Purchase purchase, int requestId, Object result) {
        try {
            if (checkChanged) {
                final boolean isVip = ChatDataHelper.isVip(appContext);
                // The system message is stored only on a change from non-VIP before the submit to
                // VIP after it, so a user who was already VIP gets no message.
                if (!wasVip && isVip) {
                    ChatEventListener.storeMessage(appContext, Util.getMessageCenterChat(appContext),
                            appContext.getString(R.string.ch_sys_msg_buy_vip_succeed), System.currentTimeMillis());
                }
            }
            if (requestId == 0) {
                // success ... need to submit an Acknowledge of purchase here to google play store
                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                client.acknowledgePurchase(params,
                        (billingResult) -> logAcknowledge(billingResult));
            } else {
                handledTokens.remove(purchase.getPurchaseToken());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Logs the acknowledge response and posts a sticky StatusCode(88) whatever the code is.
     */
    private static void logAcknowledge(BillingResult billingResult) {
        LogUtil.logInfo(TAG, "acknowledg ret:" +  billingResult.getResponseCode());
        EventBus.getDefault().postSticky(new StatusCode(88));
    }
    /**
     * Sends the purchase JSON and signature to the server. The VIP state is read beforehand so
     * that handleVipPurchase can detect the change.
     */
    private void acknowledgePurchase(Purchase purchase, boolean checkChanged) {
        // each purchase token is handled only once at a time
        if (!handledTokens.add(purchase.getPurchaseToken())) {
            return;
        }
        final String jd =purchase.getOriginalJson();
        final String sig = purchase.getSignature();
        final boolean wasVip = ChatDataHelper.isVip(appContext);
        SubmitRequest.submit(appContext, jd, sig, (requestId, result) -> handleVipPurchase(checkChanged, wasVip, purchase, requestId, result));
    }
    private static final String TAG = "BillingWrap";

    /**
     * Launches the purchase flow for "vip". It needs the ready flag and both cache entries, which
     * exist only after a successful details query. Without the entries it logs and returns with no
     * feedback to the user.
     */
    public void showVipPurchase(final Activity a) {
        final BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
        if (isReady()) {
            ProductDetails detail = skuCache.get("vip");
            ProductInfo info = skuDetailCache.get("vip");
            if (detail == null || info == null) {
                LogUtil.logError(TAG, "error should not be null");
                return;
            }
            LogUtil.logInfo(TAG, "type:vip detalis:" + detail.getProductId() + " price:" + detail.getName() + " detscr:"
                    + detail.getDescription());
            final List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
            // The base plan token is preferred, and subToken from the regular-price offer is used
            // only when it is null or empty.
            final BillingFlowParams.ProductDetailsParams param = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(detail)
                    .setOfferToken(TextUtils.isEmpty(info.basePlanToken) ? info.subToken : info.basePlanToken)
                    .build();
            productList.add(param);
            params.setProductDetailsParamsList(productList);
            try {
                final BillingResult result = client.launchBillingFlow(a, params.build());
                LogUtil.logInfo(TAG, "result:" + result.getResponseCode() + " msg:" + result.getDebugMessage());
            } catch (NoClassDefFoundError e) {
                Util.showLongToastRes(a, R.string.error_feature_not_supported);
            }
        } else {
            Util.showShortToastRes(a, R.string.error_feature_not_supported);
        }
    }
}
