// Stand-in for the payment framework: the store's raw record of a purchase, kept for the game's server.
package com.brineria.gameworks_payment_java.payment.details;

public class RawPurchaseDetailInfo {
    public String ChannelId;
    public String ProductId;
    public String TradeNo;
    public String CpOrderNumber;
    public String ChannelRawPrice;
    public String ChannelRawCurrency;
    public String ChannelRawTransaction;
    public String ChannelRawSku;
    public String ChannelRawPurchaseData;
    public String ChannelRawSignature;
}
