/*
 * Stand-in for the Egame billing SDK's cn.egame.terminal.paysdk.EgamePayListener (outside code that can't be had).
 */
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener {

    void paySuccess(Map params);

    void payFailed(Map params, int errorInt);

    void payCancel(Map params);
}
