/*
 * Holds in-memory billing state: SKU details keyed by SKU, purchases keyed by purchase id, and one
 * current purchase that callers set and read. Package-private add methods fill the maps and public
 * getters read them.
 */
package com.ixlator.android.vizmangalib.billing.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	Purchase currentPurchase = null;
	
	Inventory() {
	}
	
	public int skuCount() {
		return skuDetails.size();
	}
	
	public SkuDetails getDetails(String sku) {
		return skuDetails.get(sku);
	}
	void addPurchase(Purchase purchase) {
		// Keyed by purchase id, so adding a purchase whose id is already present replaces the
		// earlier one.
		purchases.put(purchase.getPurchaseId(), purchase);
	}
	void addSkuDetails(SkuDetails skuDetails) {
		this.skuDetails.put(skuDetails.getSku(), skuDetails);
	}
	public SkuDetails firstSkuDetails() {
		ArrayList<SkuDetails> skuDets = new ArrayList<SkuDetails>(skuDetails.values());
		// HashMap order is unspecified, so "first" is arbitrary, and with no SKU details get(0)
		// throws IndexOutOfBoundsException.
		return skuDets.get(0);
	}
	List<String> getPurchaseIds(String sku) {
		List<String> purchaseIds = new ArrayList<String>();
		for (Purchase p : this.purchases.values()) {
			if (p.getSku().equals(sku)) {
				purchaseIds.add(p.getPurchaseId());
			}
		}
		return purchaseIds;
	}
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases.values());
	}
	public void setCurrentPurchase(Purchase purchase) {
		this.currentPurchase = purchase;
	}
	public Purchase getCurrentPurchase() {
		return currentPurchase;
	}
}
