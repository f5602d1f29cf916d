/*
 * Stand-in for the Egame billing SDK's cn.egame.terminal.paysdk.EgameExitListener (outside code that can't be had).
 */
package cn.egame.terminal.paysdk;

public interface EgameExitListener {

    void exit();

    void cancel();
}
