// Stand-in for Google Pay's TransactionInfo (wallet service; not served): the price and
// currency of a Google Pay transaction, made with its builder.
package com.google.android.gms.wallet;

public final class TransactionInfo {

    private final String totalPrice;
    private final int totalPriceStatus;
    private final String currencyCode;

    private TransactionInfo(Builder builder) {
        totalPrice = builder.totalPrice;
        totalPriceStatus = builder.totalPriceStatus;
        currencyCode = builder.currencyCode;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public int getTotalPriceStatus() {
        return totalPriceStatus;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String totalPrice;
        private int totalPriceStatus;
        private String currencyCode;

        private Builder() {
        }

        public Builder setTotalPrice(String totalPrice) {
            this.totalPrice = totalPrice;
            return this;
        }

        public Builder setTotalPriceStatus(int totalPriceStatus) {
            this.totalPriceStatus = totalPriceStatus;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        /**
         * Builds whatever was set; Google Pay's build() throws when the currency code or the price
         * status is missing.
         */
        public TransactionInfo build() {
            return new TransactionInfo(this);
        }
    }
}
