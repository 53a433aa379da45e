// Stand-in for Google Play Billing (com.android.billingclient.api, not served as a jar): the products to look up and their type.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skus;
    String skuType;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) { params.skus = skus; return this; }
        public Builder setType(String skuType) { params.skuType = skuType; return this; }
        /**
         * A missing type or list is accepted here; Play Billing throws instead.
         */
        public SkuDetailsParams build() { return params; }
    }
}
