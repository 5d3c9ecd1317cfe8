// Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Play Core review): the
// review flow completes successfully and shows nothing, as the store does when it decides not to
// show the review card.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo() {
                });
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (reviewInfo == null) {
                    return Tasks.forException(new IllegalArgumentException("reviewInfo is null"));
                }
                return Tasks.forResult(null);
            }
        };
    }
}
