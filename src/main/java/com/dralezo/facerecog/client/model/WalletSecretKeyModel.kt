package com.dralezo.facerecog.client.model

class WalletSecretKeyModel {
    /**
     * Stays null until assigned, so callers must null-check before reading it.
     */
    var data: Data? = null
    var code: String = ""
    var message: String = ""

    class Data {
        var skey: String = ""
    }
}
