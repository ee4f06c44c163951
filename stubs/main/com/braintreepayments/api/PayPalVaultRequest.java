// Stand-in for Braintree Drop-in's PayPalVaultRequest (billing service; not served): asks for
// the PayPal option on the sheet; it carries nothing else.
package com.braintreepayments.api;

public class PayPalVaultRequest {
}
