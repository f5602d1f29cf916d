package com.cybelix.game.client.payment;

import android.util.SparseArray;

import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.PaymentSetting;
import com.cybelix.game.android.utils.Log;

import java.util.Arrays;

/**
 * Keeps the order each provider is paying until its result comes back.
 */
public class PayOrderManager {
    private static final String TAG = PayOrderManager.class.getSimpleName();

    /**
     * Holds one pending order per provider id; a new order for the same provider replaces the
     * older one.
     */
    private static final SparseArray<BuyInfo> sPendingOrders = new SparseArray<BuyInfo>();

    public static synchronized void pendingSecurityVerify(int provider, BuyInfo buyInfo) {
        sPendingOrders.put(provider, buyInfo);
    }

    /**
     * Logs the result with its pending order and drops the record; what native code is told
     * stays as it is.
     */
    public static synchronized void paymentSecurityVerify(int provider, int result) {
        BuyInfo buyInfo = sPendingOrders.get(provider);
        Log.d(TAG, "provider:%d result:%d order:%s", provider, result,
                buyInfo == null ? null : buyInfo.getOrderId());
        // Removed even when no order was pending; removing a missing key does nothing.
        sPendingOrders.remove(provider);
    }

    public static int[] getPaymentSupportedProviders() {
        int[] providers = CommonSettings.getSharedInstance().getProvidersPayment();
        if (providers == null) {
            return new int[0];
        }
        PaymentSetting setting = PaymentSetting.getSharedInstance();
        // Keeps the configured providers that PaymentSetting accepts, in configured order; with no
        // configuration, an empty array is returned.
        return Arrays.stream(providers).filter(setting::isValidProvider).toArray();
    }
}
