/*
 * Handles a successful review request. It keeps the ReviewManager and activity given by
 * MainActivity.launchReviewFlow, and when invoked with the fetched ReviewInfo, it launches the
 * review flow on that activity. The untyped invoke casts its argument and returns Unit.
 */
package sounds.robin.com.soundsfw3;

import com.google.android.play.core.review.ReviewInfo;

import com.google.android.play.core.review.ReviewManager;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class ReviewInfoHandler extends Lambda implements Function1 {
    final ReviewManager reviewManager;
    final MainActivity activity;

    ReviewInfoHandler(ReviewManager reviewManager, MainActivity activity) {
        super(1);
        this.reviewManager = reviewManager;
        this.activity = activity;
    }

    public final void invoke(final ReviewInfo reviewInfo) {
        reviewManager.launchReviewFlow(activity, reviewInfo);
    }

    @Override
    public Object invoke(Object o) {
        invoke((ReviewInfo) o);
        return Unit.INSTANCE;
    }
}
