package org.veldania.installer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int veldania_background = 0x7f040054;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_background = 0x7f060055;

        public static int button_s = 0x7f060056;

        public static int button_u = 0x7f060057;

        public static int ic_launcher_background = 0x7f060058;

        public static int ic_launcher_foreground = 0x7f060059;

        public static int volkspclarge = 0x7f060068;

        private drawable() {
        }
    }

    public static final class id {
        public static int imageView = 0x7f070046;

        public static int install_console = 0x7f070048;

        public static int linearLayout = 0x7f07004e;

        public static int progressbar = 0x7f070060;

        public static int remove_linux = 0x7f070062;

        public static int resize_linux = 0x7f070063;

        public static int start_download = 0x7f070083;

        public static int start_linux = 0x7f070084;

        public static int update_linux = 0x7f070097;

        private id() {
        }
    }

    public static final class layout {
        public static int activityvolkspc = 0x7f09001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int veldania = 0x7f0a0000;

        public static int veldania_foreground = 0x7f0a0001;

        public static int veldania_round = 0x7f0a0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0027;

        public static int picture = 0x7f0b0028;

        public static int remove_linux = 0x7f0b0029;

        public static int resize_linux = 0x7f0b002a;

        public static int start_download = 0x7f0b002c;

        public static int start_linux = 0x7f0b002d;

        public static int update_linux = 0x7f0b002f;

        private string() {
        }
    }

}
