// Stand-in for Play In-App Review's ReviewInfo (app-store service; not served): the grant of
// one review flow, handed from requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
