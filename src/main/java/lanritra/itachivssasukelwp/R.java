package lanritra.itachivssasukelwp;

public final class R {
    public static final class array {
        public static final int cover_page_cycling_period_names=0x7f050002;
        public static final int cover_page_cycling_period_values=0x7f050003;
        public static final int cover_page_mode_names=0x7f050000;
        public static final int cover_page_mode_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon48=0x7f020002;
        public static final int icon72=0x7f020003;
        public static final int preview=0x7f020004;
        public static final int previewold=0x7f020005;
    }
    public static final class string {
        public static final int application_name=0x7f040000;
        public static final int service_name=0x7f040001;
    }
    public static final class xml {
        public static final int lwp_resource=0x7f030000;
        public static final int lwp_settings=0x7f030001;
    }
}
