package com.fendetra.elevator;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int push = 2131165420;
        public static int push_small = 2131165421;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }
}
