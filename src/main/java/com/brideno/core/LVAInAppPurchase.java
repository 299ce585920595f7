/*
 * Holds one product's id, its store title and price, and whether it is owned.
 */
package com.brideno.core;

/**
 * One product of the store, as res/raw/iap lists it.
 */
public class LVAInAppPurchase {
	String productId;
	String title;
	String price;
	/**
	 * Starts false; an inventory query sets it true once the store reports the product owned.
	 */
	Boolean purchased = false;

	public LVAInAppPurchase(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public Boolean getPurchased() {
		return purchased;
	}
	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}
}
