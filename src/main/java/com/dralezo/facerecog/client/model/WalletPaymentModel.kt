/*
 * Holds the outcome of a wallet payment as plain mutable properties: a result code and message,
 * plus an optional payload of payment and coin details.
 */
package com.dralezo.facerecog.client.model

class WalletPaymentModel {
    /**
     * Null until assigned, so readers must check it before reaching any payment field.
     */
    var data: Data? = null
    var code: String = ""
    var message: String = ""

    /**
     * Every field is a String that starts empty, so prices, amounts and times are kept as text.
     */
    class Data {
        var ttcoin_price: String= ""
        var ttcoin_address: String= ""
        var meal_coin: String= ""
        var coupon_coin: String= ""
        var meal_price: String= ""
        var coupon_price: String= ""
        var ttcoin_timecard_address: String= ""
        var employment_yn: String= ""
        var tx_id: String= ""
        var approval_id: String= ""
        var coin_amount: String= ""
        var user_ttc_addr: String= ""
        var coin_sise: String= ""
        var store_name: String= ""
        var tx_expired: String= ""
        var coinback_amount: String= ""
        var item_name: String= ""
        var fee: String= ""
        var payment_time: String= ""
        var refund_time: String= ""
        var f_name: String= ""
        var total_amount: String= ""
        var tx_fee: String= ""
        var total_price: String= ""
        var symbol: String= ""

    }
}
