/*
 * Stand-in for the Egame billing SDK's cn.egame.terminal.paysdk.EgamePay (outside code that can't be had).
 * No money can move here: pay answers unpaid (payFailed) on the caller's thread; only a test's own call to
 * answerNextPay makes the next single pay answer otherwise. exit confirms the exit.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class EgamePay {

    private static final String TAG = "EgamePay";

    private static int sNextAnswer = 0;

    public static void init(Activity activity) {
        Log.i(TAG, "init");
    }

    public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
        int answer = sNextAnswer;
        sNextAnswer = 0;
        Log.i(TAG, "pay(" + params + ") answer " + answer);
        if (answer == 1) {
            listener.paySuccess(params);
        } else if (answer == 2) {
            listener.payCancel(params);
        } else {
            listener.payFailed(params, -1);
        }
    }

    public static void exit(Activity activity, EgameExitListener listener) {
        Log.i(TAG, "exit");
        listener.exit();
    }

    /** Test-only: the answer of the next single pay (0 failed, 1 paid, 2 cancelled). */
    public static void answerNextPay(int answer) {
        sNextAnswer = answer;
    }
}
