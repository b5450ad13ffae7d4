package test.demo;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f0701c5;
    }
    public static final class layout {
        public static final int main=0x7f0b003a;
    }
    public static final class id {
        public static final int text=0x7f0801cd;
    }
    public static final class string {
        public static final int ENDPOINT=0x7f0d0000;
        public static final int SERVER=0x7f0d0001;
        public static final int SESSION_LIFETIME=0x7f0d0002;
        public static final int app_name=0x7f0d0024;
        public static final int hello=0x7f0d00de;
        public static final int sharedpreferences_name=0x7f0d0164;
    }
}
