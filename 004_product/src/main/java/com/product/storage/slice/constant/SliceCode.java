package com.product.storage.slice.constant;

/**
 * Each format key takes one member of its stamp sorted set. For example, S01 gives
 * posshop:log:S01.
 */
public interface SliceCode {
	interface Collection {
		String STAMP_COLLECTION_KEY = "collection:log:update";
		String HASH_COLLECTION_KEY_FORMAT = "collection:log:%1$s";
	}
	interface Locator {
		String STAMP_SHOPCODE_KEY = "posshop:log:update";
		String HASH_SHOPCODE_KEY_FORMAT = "posshop:log:%1$s";
	}
}
