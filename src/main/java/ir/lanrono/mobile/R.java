package ir.lanrono.mobile;

public final class R {
    public static final class drawable {
        public static final int ic_vpn_status = 2130771968;
        public static final int vbt_icon = 2130771969;
    }

    public static final class style {
        public static final int AppTheme = 2130837504;
    }

    public static final class xml {
        public static final int network_security_config = 2130903040;
    }
}
