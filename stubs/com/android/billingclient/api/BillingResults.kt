/*
 * Stand-ins for billing-ktx's result holders, which Maven Central does not serve for Play
 * Billing 4: a BillingResult with the details or the token it came with.
 */
package com.android.billingclient.api

data class SkuDetailsResult(
    val billingResult: BillingResult,
    val skuDetailsList: List<SkuDetails>?
)

data class ConsumeResult(
    val billingResult: BillingResult,
    val purchaseToken: String?
)
