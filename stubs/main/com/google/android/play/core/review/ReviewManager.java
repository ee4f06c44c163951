// Stand-in for Play In-App Review's ReviewManager (app-store service; not served), on the real
// Task. With no store to ask, a review flow is always granted and launching it completes at once
// without showing anything; like the store's, the answer never says whether a review was left.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
