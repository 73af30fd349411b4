package cs.fsu.iFall;

public final class R {
    public static final class array {
        public static final int sensor_speed=0x7f060000;
        public static final int sensor_speed_vals=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int green_checkbox=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon_green=0x7f020002;
        public static final int icon_red=0x7f020003;
        public static final int icon_yellow=0x7f020004;
        public static final int ifall=0x7f020005;
    }
    public static final class id {
        public static final int AbsoluteLayout01=0x7f070000;
        public static final int TextViewFallDetection=0x7f070002;
        public static final int TextViewHello=0x7f070001;
        public static final int ToggleButton01=0x7f070003;
        public static final int ToggleFallDetection=0x7f070004;
        public static final int bottom_spacer=0x7f07000c;
        public static final int chkLongLie=0x7f070007;
        public static final int chkLower=0x7f070005;
        public static final int chkUpper=0x7f070006;
        public static final int longLie=0x7f07000a;
        public static final int lowerReached=0x7f070008;
        public static final int top_spacer=0x7f07000b;
        public static final int upperReached=0x7f070009;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int fall_detect=0x7f050002;
        public static final int hello=0x7f050000;
    }
    public static final class xml {
        public static final int pref=0x7f040000;
    }
}
