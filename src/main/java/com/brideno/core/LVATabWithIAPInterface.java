package com.brideno.core;

import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;

/*
 * Callback for classes using in-app billing.
 * 
 * The onQueryInventoryFinishedHandler is called once the inventory query
 * has finished.
 */

public interface LVATabWithIAPInterface {
	
	/**
	 * Receives the query outcome together with the inventory, so the result should be checked
	 * before the inventory is read.
	 */
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory);

}
