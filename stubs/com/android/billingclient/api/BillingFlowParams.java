/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing 2.x), which is
 * published only on Google's own repository: what a billing flow is for (the SKU details, or an
 * old SKU being replaced).
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    private SkuDetails skuDetails;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** Replacing an old SKU needs the new SKU's details too; the stand-in only takes the call. */
        public Builder setOldSku(String oldSku) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
