package com.android.vending.billing;

import android.os.Bundle;

/**
 * The Play Store's in-app billing service, as MyIabHelper calls it. The ids keep the
 * transaction codes of the store's own interface, whose other methods are not called here.
 */
interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;
}
