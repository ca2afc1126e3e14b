/*
 * Redis key names and String.format patterns used to find slice data, grouped into store locator,
 * collection and split-configuration keys.
 */
package com.product.storage.slice.constant;

public interface SliceCode {

    interface Locator {

        String STAMP_SHOPCODE_KEY = "posshop:log:update";

        /**
         * SliceBase fills %1$s with each member of the STAMP_SHOPCODE_KEY sorted set to reach that
         * organization's hash.
         */
        String HASH_SHOPCODE_KEY_FORMAT = "posshop:log:%1$s";

        String STRING_APPSLICE_KEY = "slice:%s:%s";

        String SET_APPSLICE_KEY = "slice:instances:list";

    }

    interface Collection {

        String STAMP_COLLECTION_KEY = "collection:log:update";

        /**
         * Filled the same way from members of STAMP_COLLECTION_KEY.
         */
        String HASH_COLLECTION_KEY_FORMAT = "collection:log:%1$s";

    }

    interface SplitConfig {

        String HASH_TABLECONFIG_KEY_PRE = "dbslice:tableconfig";

        String HASH_TABLECONFIG_KEY_FORMAT = "dbslice:tableconfig:%1$s";

        String HASH_SPLITCODECONFIG_KEY_PRE = "dbslice:splitcodeconfig";

        String HASH_SPLITCODECONFIG_KEY_FORMAT = "dbslice:splitcodeconfig:%1$s:%2$s";
    }
}
