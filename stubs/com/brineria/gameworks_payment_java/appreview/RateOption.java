// Stand-in for the payment framework: the game's review options (this channel reads none).
package com.brineria.gameworks_payment_java.appreview;

public class RateOption {
}
