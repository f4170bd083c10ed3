// Stand-in for the in-app billing helper's inventory: the purchases owned and not consumed.
package com.foyo.nonstopbattle.inappbilling.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}
