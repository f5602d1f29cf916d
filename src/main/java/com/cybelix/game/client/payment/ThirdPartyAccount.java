package com.cybelix.game.client.payment;

/**
 * Account of a third-party login, handed to native code as it is.
 */
public class ThirdPartyAccount {
}
