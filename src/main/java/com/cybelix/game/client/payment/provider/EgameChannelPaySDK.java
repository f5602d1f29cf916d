/*
 * Bridges the game's payment flow to the Egame pay SDK. onSDKInit initialises the SDK with the
 * main activity, onSDKPayment turns a BuyInfo into the SDK's price and reserved-parameter map and
 * starts a payment, and onSDKExit shows the SDK's exit flow. Each payment outcome is reported
 * through PaymentNativeExports.onPayFinishedSafe under the provider registered as
 * "PayOrder_Egame". All static entry points share one lazily created instance.
 */
package com.cybelix.game.client.payment.provider;

import android.app.Activity;

import cn.egame.terminal.paysdk.EgameExitListener;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.cybelix.game.android.app.ClientBaseJavaExports;
import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.PaymentSetting;
import com.cybelix.game.client.payment.BuyInfo;
import com.cybelix.game.client.payment.PaymentNativeExports;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Egame支付SDK
 *
 */
public class EgameChannelPaySDK {

	private final static String TAG = EgameChannelPaySDK.class.getSimpleName();
	
	
	/**
	 * Shared instance, created on the first getInstance call and reused by every later call.
	 */
	private static EgameChannelPaySDK mEgamePay = null;

	public static EgameChannelPaySDK getInstance() {
		if (null == mEgamePay) {
			mEgamePay = new EgameChannelPaySDK();
		}

		return mEgamePay;
	}
	
	public static void onSDKInit(int providerIndex, Activity mainActivity) {
		EgameChannelPaySDK pay = getInstance();
		pay.InitEgameSDK(mainActivity);
	}

	private void InitEgameSDK(final Activity activity) {
		EgamePay.init(activity);
	}

	public static void onSDKPayment(Activity activity, int providerIndex,
			BuyInfo buyInfo) {
		getInstance().payOrder(activity, buyInfo);
	}
	
	private void payOrder(final Activity activity, BuyInfo buyInfo){
		// 构建支付请求的参数
		HashMap<String, String> mMap = new HashMap<String, String>();

		// 商品总价
		int price = (int) (buyInfo.getProductPrice()*buyInfo.getCount());
		// The total is the product price times count with any fraction dropped by the int cast,
		// e.g. 1.5 × 3 = 4.5 is sent as "4"; the SDK takes it as a string.
		String toolsPrice = String.valueOf(price);

		// 订单号取分隔符之前的部分
		String orderNumber = CommonSettings.ORDER_ID_SPLITTER.split(buyInfo.getOrderId())[0];
		buyInfo.getProductName();
		// 扩展预留项
		String cpParams = orderNumber;
		// 把请求的参数添加到map 里面
		mMap.put("toolsPrice", toolsPrice);
		// cpParams carries only the leading segment of the order id, the part before the first
		// separator.
		mMap.put("cpParams", cpParams);

		// The listener maps each SDK outcome to a result code for the native side: 16777216 on
		// success, 1 on failure and 2 on cancel, all under the "PayOrder_Egame" provider.
		EgamePay.pay(activity, mMap, new EgamePayListener() {
			@Override
			public void paySuccess(Map params) {
				EgameAgent.onEvent(activity, "\u652f\u4ed8\u6210\u529f");
				
				PaymentNativeExports.onPayFinishedSafe(
						PaymentSetting.getSharedInstance().getProviderByName("PayOrder_Egame"), 
						16777216);

			}

			@Override
			public void payFailed(Map params, int errorInt) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				// The SDK error code is turned into a string because the event attribute map holds
				// only strings.
				hashMap.put("errorInt", "" + errorInt);
				EgameAgent.onEvent(activity, "errorInt", hashMap);
				
				PaymentNativeExports.onPayFinishedSafe(
						PaymentSetting.getSharedInstance().getProviderByName("PayOrder_Egame"), 
						1);
			}

			@Override
			public void payCancel(Map params) {
				EgameAgent.onEvent(activity,"payment cancelled");
				
				PaymentNativeExports.onPayFinishedSafe(
						PaymentSetting.getSharedInstance().getProviderByName("PayOrder_Egame"),
						2);
			}
		});
	}
	
	public static void onSDKExit(int providerIndex, Activity mainActivity) {
		// Choosing exit ends the game through ClientBaseJavaExports.exitgame; cancel returns
		// without doing anything, so the game keeps running.
		EgamePay.exit(mainActivity, new EgameExitListener() {

            @Override
            public void exit() {
                    ClientBaseJavaExports.exitgame();

            }

            @Override
            public void cancel() {
                    // 取消退出--不退出游戏
            }
    });
	}
	
}
