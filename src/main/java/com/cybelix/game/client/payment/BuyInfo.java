package com.cybelix.game.client.payment;

/**
 * One order as native code builds it: order id, product name, unit price and count.
 */
public class BuyInfo {
    private String orderId;
    private String productName;
    private float productPrice;
    /**
     * Number of units in the order.
     */
    private int count;

    /**
     * All fields are set here and never change afterwards.
     */
    public BuyInfo(String orderId, String productName, float productPrice, int count) {
        this.orderId = orderId;
        this.productName = productName;
        this.productPrice = productPrice;
        this.count = count;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductName() {
        return productName;
    }

    public float getProductPrice() {
        return productPrice;
    }

    public int getCount() {
        return count;
    }
}
