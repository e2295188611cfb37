// Stand-in for Play Core review (not served here): a review flow token.
package com.google.android.play.core.review;

public class ReviewInfo {
}
