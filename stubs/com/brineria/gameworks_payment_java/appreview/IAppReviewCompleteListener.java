// Stand-in for the payment framework: told whether the player went on to rate the app.
package com.brineria.gameworks_payment_java.appreview;

public interface IAppReviewCompleteListener {
    void onComplete(boolean rated);
}
