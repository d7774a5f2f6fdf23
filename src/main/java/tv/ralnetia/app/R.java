package tv.ralnetia.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f0800af;
        public static int banner = 0x7f08004f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f130000;
    }
}
