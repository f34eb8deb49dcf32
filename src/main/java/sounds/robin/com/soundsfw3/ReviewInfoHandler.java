package sounds.robin.com.soundsfw3;

import com.google.android.play.core.review.ReviewInfo;

import k6.b_2;

import l9.s_2;

import w9.l_2;

import x9.m_2;

final class ReviewInfoHandler extends m_2 implements l_2 {
    final b_2 reviewManager;
    final MainActivity activity;

    ReviewInfoHandler(b_2 reviewManager, MainActivity activity) {
        super(1);
        this.reviewManager = reviewManager;
        this.activity = activity;
    }

    public final void invoke(final ReviewInfo reviewInfo) {
        reviewManager.a(activity, reviewInfo);
    }

    @Override
    public Object b(Object o) {
        invoke((ReviewInfo) o);
        return s_2.a;
    }
}
