/*
 * Integer constants naming tracked event types, numbered from zero.
 */
package com.cybelix.game.client.payment;

public class TrackEventDef {
    /**Active*/
    public static final int ACTIVE = 0;
    /**First login*/
    public static final int FIRST_LOGIN = 1;
}
