package com.velvivel.motionloader;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int shouldKeepTransparent = 2130969610;
        public static final int shouldPlayInLoop = 2130969611;

        private attr() {
        }
    }

    public static final class id {
        public static final int lottieAnimationView = 2131296680;

        private id() {
        }
    }

    public static final class layout {
        public static final int motion_layout = 2131492984;

        private layout() {
        }
    }

    public static final class raw {
        public static final int loader = 2131820549;

        private raw() {
        }
    }

    public static final class styleable {
        public static final int[] MotionLayoutView = new int[]{2130969610, 2130969611};
        public static final int MotionLayoutView_shouldKeepTransparent = 0;
        public static final int MotionLayoutView_shouldPlayInLoop = 1;

        private styleable() {
        }
    }
}
