/*
 * Stand-in for the Stripe Android SDK (see Stripe): what the payment-method picker asks for.
 */
package com.stripe.android;

public class PaymentSessionConfig {

    private final boolean shippingInfoRequired;
    private final boolean shippingMethodsRequired;
    private final boolean canDeletePaymentMethods;

    private PaymentSessionConfig(Builder builder) {
        shippingInfoRequired = builder.shippingInfoRequired;
        shippingMethodsRequired = builder.shippingMethodsRequired;
        canDeletePaymentMethods = builder.canDeletePaymentMethods;
    }

    public static class Builder {

        private boolean shippingInfoRequired = true;
        private boolean shippingMethodsRequired = true;
        private boolean canDeletePaymentMethods = true;

        public Builder setShippingInfoRequired(boolean required) {
            shippingInfoRequired = required;
            return this;
        }

        public Builder setShippingMethodsRequired(boolean required) {
            shippingMethodsRequired = required;
            return this;
        }

        public Builder setCanDeletePaymentMethods(boolean canDelete) {
            canDeletePaymentMethods = canDelete;
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(this);
        }
    }
}
