/*
 * Calls the payment exports as native code would and reads back what reached the engine: the
 * messages logged under the engine tag. engine(ms) is the single sync point. It advances the main
 * looper, then blocks until a marker queued on the Cocos2dxGLSurfaceView has run, so all events
 * queued before it have finished when the log is read. The returned list holds every engine
 * message logged so far, so each assertion repeats the earlier ones. Provider 2 is registered by
 * the launcher in setUp; ids 0 and 1 exercise the refusal paths.
 */
package com.cybelix.game.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import cn.egame.terminal.paysdk.EgamePay;
import com.cybelix.game.android.app.ClientBaseNativeLib;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.app.PaymentSetting;
import com.cybelix.game.android.wuhanmajiang.MainActivity;
import com.cybelix.game.client.payment.BuyInfo;
import com.cybelix.game.client.payment.PaymentJavaExports;
import com.cybelix.game.client.payment.PaymentNativeExports;
import com.cybelix.game.client.payment.ThirdPartyAccount;
import com.cybelix.game.client.social.SocialNativeExports;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Payment exports as native code calls them, with the engine's part played by the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentExportsTest {
    /**
     * The provider id used throughout: the selection dialog lists it as PayOrder_Egame, and
     * onPayFinished reports it as its first argument.
     */
    static final int EGAME = 2;
    GameActivityBase activity;

    @Before
    public void setUp() {
        // the launcher registers the providers payment.json names
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper's work due within ms, then waits until the GL thread has run what was queued. */
    public static List<String> engine(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The task does nothing; get() returns once the GL thread reaches it, and the five-second
        // bound turns a stalled thread into a test failure.
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(mark);
        mark.get(5, TimeUnit.SECONDS);
        return ShadowLog.getLogsForTag("engine").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Worked values: price 1.5 times count 2 is logged as toolsPrice=3, and the 1001 before the
     * colon becomes cpParams=1001.
     */
    static BuyInfo order() {
        return new BuyInfo("1001:gold", "gold", 1.5f, 2);
    }

    @Test
    public void payReachesTheEngineUnpaid() throws Exception {
        assertEquals("init", ShadowLog.getLogsForTag("EgamePay").get(0).msg);
        PaymentJavaExports.payByProvider(EGAME, order());
        // The first 100 ms window shows no result; onPayFinished appears only in the second one,
        // with the result code 1.
        assertEquals(List.of(), engine(100));
        assertEquals(List.of("onPayFinished(2, 1, Bundle[{}])"), engine(100));
        // Both key orders are accepted because a map's print order is not guaranteed; the trailing
        // .* allows anything logged after the map.
        assertTrue(ShadowLog.getLogsForTag("EgamePay").get(1).msg.matches("pay\\(\\{(toolsPrice=3, cpParams=1001|cpParams=1001, toolsPrice=3)}\\).*"));
    }

    @Test
    public void payBranches() throws Exception {
        // Set answers 1 and 2 reach the engine as 16777216 and 2, so the SDK's answer is mapped
        // before it is reported, not always passed through.
        EgamePay.answerNextPay(1);
        PaymentJavaExports.payByProvider(EGAME, order());
        engine(100);
        EgamePay.answerNextPay(2);
        PaymentJavaExports.payByProvider(EGAME, order());
        PaymentJavaExports.payByProvider(0, order()); // Provider_Not_Selected: refused
        PaymentJavaExports.payByProvider(1, order()); // no payment class
        // Ids 0 and 1 add no engine entry, and the EgamePay log shows only the two pay calls for
        // provider 2.
        assertEquals(List.of("onPayFinished(2, 16777216, Bundle[{}])", "onPayFinished(2, 2, Bundle[{}])"), engine(300));
        assertEquals(2, ShadowLog.getLogsForTag("EgamePay").stream().filter(l -> l.msg.startsWith("pay(")).count());
    }

    @Test
    public void selectProviderAsksThePlayer() throws Exception {
        // The items are provider names, so id 1 shows as Provider_InvalidPlatform, and nothing
        // reaches the engine until the player chooses.
        PaymentJavaExports.selectProvider(new int[] {EGAME, 1}, order());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals("PayOrder_Egame", items.getAdapter().getItem(0));
        assertEquals("Provider_InvalidPlatform", items.getAdapter().getItem(1));
        assertEquals(List.of(), engine(100));
        // A click closes the dialog and reports the chosen id; cancelling the second dialog
        // instead reports 0.
        shadowOf(items).performItemClick(0);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("onPaymentProviderSelected(2)"), engine(100));
        PaymentJavaExports.selectProvider(new int[] {EGAME}, order());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestDialog().cancel();
        assertEquals(List.of("onPaymentProviderSelected(2)", "onPaymentProviderSelected(0)"), engine(100));
    }

    @Test
    public void providersAndAccount() throws Exception {
        // Provider values as loaded in setUp: only Egame is supported, it handles exit but not
        // login, and it needs no third-party logout.
        assertArrayEquals(new int[] {EGAME}, PaymentJavaExports.getDeviceSupportedProviders());
        assertNull(PaymentJavaExports.getDpaySupportedProviders());
        assertEquals("ver:1", PaymentJavaExports.getPaymentExtendStr(EGAME));
        assertEquals(0, PaymentJavaExports.getPaymentLoginProvider());
        assertEquals(EGAME, PaymentJavaExports.getPaymentExitProvider());
        assertFalse(PaymentJavaExports.isNeedThirdLogout());
        assertFalse(PaymentJavaExports.onActivityResult(7, 0, null));
        // a provider with one request code, not a list of them
        Field json = PaymentSetting.class.getDeclaredField("mJsonObject");
        json.setAccessible(true);
        JSONObject egame = ((JSONObject) json.get(null)).getJSONObject("PayOrder_Egame");
        egame.put("requestCode", 7);
        try {
            assertEquals(List.of(7), PaymentSetting.getSharedInstance().getRequestCodeList(EGAME));
        } finally {
            egame.remove("requestCode");
        }
        PaymentJavaExports.onPlatformLogin(EGAME); // Egame has no login: nothing happens
        PaymentJavaExports.onPlatformExit(EGAME);  // Egame's exit confirms: the game exits
        // After 200 ms of looper time, the exit has finished the activity and asked Robolectric's
        // process shadow to kill the current pid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // the activity's lifecycle reached the provider hooks
        List<String> forwarded = ShadowLog.getLogsForTag("PaymentJavaExports").stream().map(l -> l.msg).collect(Collectors.toList());
        // The activity's onResume and onDestroy were forwarded to the payment exports, which log
        // them under their own tag.
        assertTrue(forwarded.containsAll(List.of("onResume", "onDestroy")));
    }

    @Test
    public void nativeResultsReachTheEngine() throws Exception {
        // The asserted order differs from the order of the calls, so this pins down the order in
        // which the engine receives the callbacks.
        PaymentNativeExports.onProviderSelectedSafe(EGAME);
        PaymentNativeExports.onPaymentLoginFinishedSafe(EGAME, true, "u42", "ok");
        PaymentNativeExports.onPaymentLoginFinishedSafe(EGAME, false, "u43", "no");
        PaymentNativeExports.thirdPartyLoginFinishedSafe(5, true, null);
        PaymentNativeExports.thirdPartyLogoutFinishedSafe(5, false);
        PaymentNativeExports.onRequestInvitableFacebookFriendsListFinishedSafe(true, new Object[] {"a", "b"});
        PaymentNativeExports.onInviteFriendsFinishedSafe(0, new ArrayList<>(List.of("u7")));
        SocialNativeExports.onStartWPAGroupFinishedSafe("g1", 0);
        SocialNativeExports.onStartWPAFinishedSafe("q1", 1);
        SocialNativeExports.onGetWPAUserOnlineStateFinishedSafe("q2", 2);
        ClientBaseNativeLib.callbackSelectImageResultSafe("/sdcard/p.png");
        ClientBaseNativeLib.onPushSafe("page=1");
        assertEquals(Arrays.asList("onPaymentProviderSelected(2)", "callbackSelectImageResult(/sdcard/p.png)",
                "onPush(page=1)", "onStartWPAGroupFinished(g1, 0)", "onStartWPAFinished(q1, 1)",
                "onGetWPAUserOnlineStateFinished(q2, 2)", "onPaymentLoginFinished(true, 2, u42, ok)",
                "onPaymentLoginFinished(false, 2, u43, no)", "thirdPartyLoginFinished(true, 5, null)",
                "thirdPartyLogoutFinished(false, 5)", "onRequestInvitableFacebookFriendsListFinished(true, [a, b])",
                "onInviteFriendsFinished(0, [u7])"), engine(100));
        // The successful login's user id u42 is kept as the account id, and the failed login with
        // u43 does not replace it.
        assertEquals("u42", PaymentNativeExports.getAccountId());
    }
}
