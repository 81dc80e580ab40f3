/*
 * Keeps owned purchases keyed by sku in insertion order; IabHelper fills it while reading the
 * store's answer.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items owned, by sku, in the order the store gave them.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		// A second purchase with the same sku replaces the first but keeps its original place.
		purchases.put(purchase.getSku(), purchase);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
