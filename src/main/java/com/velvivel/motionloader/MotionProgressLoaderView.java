package com.velvivel.motionloader;

import android.app.Dialog;
import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

/**
 * Loading dialog: a transparent full-screen window showing a Lottie animation from a raw
 * resource (R.raw.loader unless another one is set), played once or in a loop. Made through
 * {@link Builder}; shown and dismissed like any Dialog.
 */
public class MotionProgressLoaderView extends Dialog {

    private MotionProgressLoaderView(Context context, int lottieAsset, boolean stayInLoop) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.motion_layout);
        LottieAnimationView lottieAnimationView = findViewById(R.id.lottieAnimationView);
        lottieAnimationView.setAnimation(lottieAsset);
        if (stayInLoop) {
            lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
        }
        lottieAnimationView.playAnimation();
    }

    public static class Builder {
        private final Context context;
        private int lottieAsset = R.raw.loader;
        private boolean stayInLoop;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStayInLoop(boolean stayInLoop) {
            this.stayInLoop = stayInLoop;
            return this;
        }

        public Builder setLottieAsset(int lottieAsset) {
            this.lottieAsset = lottieAsset;
            return this;
        }

        public MotionProgressLoaderView build() {
            return new MotionProgressLoaderView(context, lottieAsset, stayInLoop);
        }
    }
}
