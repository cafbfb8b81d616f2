package eu.ixvetix.streamer;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200c7;
    }
    public static final class id {
        public static final int bitrateBar=0x7f110151;
        public static final int controls_layout=0x7f11014f;
        public static final int main_layout=0x7f1100c5;
        public static final int resolution_radios=0x7f110150;
        public static final int rtmp_address=0x7f1100c6;
        public static final int scrollView=0x7f11007f;
        public static final int surfaceView=0x7f1100c7;
        public static final int toggleButton=0x7f110152;
    }
    public static final class layout {
        public static final int main=0x7f040053;
    }
    public static final class string {
        public static final int app_name=0x7f09008f;
    }
}
