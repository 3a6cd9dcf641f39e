package com.android.billingclient.api;

/** Stand-in for Play Billing's ProductDetails: the stand-in client finds no products, so none is made. */
public class ProductDetails {

    private ProductDetails() {
    }
}
