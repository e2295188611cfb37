package com.brineria.channel_googleplay.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items is keyed by ProductID, so SKU lookups below scan every entry, one pass over the map per
 * call.
 */
public class AppIapConfig {
	public String LCKey = "";
	// Map of <ProductID, ProductType>
	public Map<String, ProductType> Items = new HashMap<String, ProductType>();

	public class ProductType {
		// Id to use in the app
		public String ProductID;
		// IAP Types: "subscription", "consumable", "non-consumable"
		public String Type;
		// Store Keyword to use in the store
		public String SKU;

		public ProductType(String productID, String type, String sku) {
			this.ProductID = productID;
			this.Type = type;
			this.SKU = sku;
		}

		/**
		 * Only "non-consumable" and "subscription" return false. Any other or unrecognised Type,
		 * including a misspelling, counts as consumable.
		 */
		public boolean IsConsumable(){
			if(Type.equals("consumable")){
				return true;
			}
			else if(Type.equals("non-consumable")){
				return false;
			}
			else if(Type.equals("subscription")){
				return false;
			}
			return true;
		}

		public boolean IsSubscription(){
			if(Type.equals("subscription")){
				return true;
			}
			return false;
		}
	}
	public AppIapConfig(){

	}
	public List<String> getAllSku(){
		List<String> list=new ArrayList<> ();
		for(Map.Entry<String,ProductType> type:Items.entrySet()){
			list.add(type.getValue().SKU);
		}
		return list;
	}
	public List<String> getAllProductID(){
		List<String> list=new ArrayList<> ();
		for(Map.Entry<String,ProductType> type:Items.entrySet()){
			list.add(type.getValue().ProductID);
		}
		return list;
	}

	/**
	 * Returns null when pID is not a key, so callers must check the result before reading SKU.
	 */
	public ProductType findSKUByProductID(String pID) {
		if (Items.containsKey(pID)) {
			return Items.get(pID);
		}
		return null;

	}
	/**
	 * Check if product is available
	 * @param pID Product ID to query
	 */
	public boolean isProductAvailable(String pID) {
		return findSKUByProductID(pID) != null;
	}
	/**
	 * find ProductID with SKU
	 * @param SKU Product SKU
	 */
	public String findProductIDBySKU(String SKU) {
		String ret = null;
		for(Map.Entry<String,ProductType> items: Items.entrySet()){
			ProductType type=items.getValue();
			// The match ignores case. If two entries share a SKU ignoring case, HashMap iteration
			// order decides which ProductID wins. Returns null when nothing matches.
			if (type.SKU.toLowerCase().equals(SKU.toLowerCase())) {
				ret = type.ProductID;
				break;
			}
		}
		return ret;
	}

	/**
	 * Check if SKU is consumable
	 * @param SKU SKU to query
	 */
	public boolean isSkuConsumable(String SKU) {
		// Defaults to true, so a SKU missing from the config is treated as consumable and never
		// reported as an owned non-consumable.
		boolean ret = true;
		for(Map.Entry<String,ProductType> items: Items.entrySet()){
			ProductType type=items.getValue();
			if (type == null)
				continue;
			if (type.SKU.toLowerCase().equals(SKU.toLowerCase())) {
				ret = type.IsConsumable();
				break;
			}
		}
		return ret;
	}
	/**
	 * Check if SKU is subscription
	 * @param SKU SKU to query
	 */
	public boolean isSkuSubscription(String SKU) {
		// A SKU missing from the config defaults to not being a subscription.
		boolean ret = false;
		for(Map.Entry<String,ProductType> items: Items.entrySet()){
			ProductType type=items.getValue();
			if (type == null)
				continue;
			if (type.SKU.toLowerCase().equals(SKU.toLowerCase())) {
				ret = type.IsSubscription();
				break;
			}
		}
		return ret;
	}

}
