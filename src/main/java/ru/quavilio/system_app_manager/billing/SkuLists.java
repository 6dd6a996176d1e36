/*
 * Supplies SKU ids by type: the two in-app products for "inapp" and an empty list for any other
 * type.
 */
package ru.quavilio.system_app_manager.billing;

import java.util.Arrays;
import java.util.List;

public final class SkuLists {
	private static final String[] inAppSkus = { "ad_free", "donate" };
	private static final String[] noSkus = new String[0];

	static List<String> skusFor(String skuType) {
		return skuType.equals("inapp") ? Arrays.asList(inAppSkus) : Arrays.asList(noSkus);
	}
}
