package bzh.caisse.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_caisse = 0x7f040000;

        private drawable() {
        }
    }

    public static final class string {
        public static int admin_label = 0x7f080000;
        public static int app_name = 0x7f080001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        public static int device_admin = 0x7f0b0001;

        private xml() {
        }
    }
}
