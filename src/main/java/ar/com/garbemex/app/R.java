package ar.com.garbemex.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static final int bg_dark = 2131099681;
        public static final int black = 2131099683;
        public static final int blue = 2131099684;
        public static final int blue_dark = 2131099685;
        public static final int card_bg = 2131099696;
        public static final int card_border = 2131099697;
        public static final int cyan = 2131099702;
        public static final int green = 2131099749;
        public static final int header_bg = 2131099750;
        public static final int input_bg = 2131099753;
        public static final int orange = 2131100407;
        public static final int purple = 2131100416;
        public static final int red = 2131100417;
        public static final int sync_pending = 2131100430;
        public static final int text_muted = 2131100431;
        public static final int text_primary = 2131100432;
        public static final int white = 2131100435;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_colaboradores = 2131230865;
        public static final int ic_directorio = 2131230866;
        public static final int ic_fingerprint = 2131230867;
        public static final int ic_historia = 2131230868;
        public static final int ic_launcher_background = 2131230870;
        public static final int ic_launcher_foreground = 2131230871;
        public static final int ic_notas = 2131230879;
        public static final int ic_password = 2131230880;
        public static final int ic_sync = 2131230882;
        public static final int input_bg = 2131230883;
    }

    public static final class id {
        private id() {}

        public static final int addFab = 2131296327;
        public static final int backButton = 2131296344;
        public static final int badgeText = 2131296345;
        public static final int biometricButton = 2131296351;
        public static final int countText = 2131296391;
        public static final int deleteButton = 2131296403;
        public static final int emptyText = 2131296437;
        public static final int errorText = 2131296442;
        public static final int formContainer = 2131296464;
        public static final int headerBar = 2131296476;
        public static final int headerSubtitle = 2131296477;
        public static final int headerTitle = 2131296478;
        public static final int loginButton = 2131296512;
        public static final int logoImage = 2131296513;
        public static final int logoutButton = 2131296514;
        public static final int metaText = 2131296542;
        public static final int passwordInput = 2131296620;
        public static final int progressBar = 2131296630;
        public static final int provinciaSpinner = 2131296633;
        public static final int recyclerView = 2131296637;
        public static final int saveButton = 2131296646;
        public static final int searchInput = 2131296657;
        public static final int statusText = 2131296704;
        public static final int subtitleText = 2131296709;
        public static final int swipeRefresh = 2131296711;
        public static final int syncBadge = 2131296712;
        public static final int syncFab = 2131296713;
        public static final int titleText = 2131296747;
        public static final int toolDesc = 2131296750;
        public static final int toolIcon = 2131296751;
        public static final int toolName = 2131296752;
        public static final int toolbar = 2131296753;
        public static final int toolsRecycler = 2131296754;
        public static final int userEmail = 2131296771;
        public static final int usernameInput = 2131296772;
        public static final int versionText = 2131296773;
        public static final int webProgress = 2131296783;
        public static final int webView = 2131296784;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_dashboard = 2131492892;
        public static final int activity_edit = 2131492893;
        public static final int activity_list = 2131492894;
        public static final int activity_login = 2131492895;
        public static final int activity_tool_webview = 2131492896;
        public static final int item_entry = 2131492916;
        public static final int item_tool_card = 2131492917;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}

        public static final int all_provinces = 2131755035;
        public static final int app_name = 2131755037;
        public static final int confirm_delete = 2131755056;
        public static final int dashboard_title = 2131755058;
        public static final int deleted = 2131755060;
        public static final int email_hint = 2131755061;
        public static final int loading = 2131755080;
        public static final int login_button = 2131755081;
        public static final int login_error = 2131755082;
        public static final int login_subtitle = 2131755083;
        public static final int login_title = 2131755084;
        public static final int logout = 2131755085;
        public static final int no_internet = 2131755186;
        public static final int offline_mode = 2131755187;
        public static final int password_hint = 2131755188;
        public static final int saved_offline = 2131755194;
        public static final int saved_online = 2131755195;
        public static final int search_hint = 2131755196;
        public static final int sync_complete = 2131755204;
        public static final int sync_pending = 2131755205;
        public static final int syncing = 2131755206;
        public static final int update_message = 2131755207;
        public static final int update_no = 2131755208;
        public static final int update_title = 2131755209;
        public static final int update_yes = 2131755210;
    }

    public static final class style {
        private style() {}

        public static final int Theme_DCApp = 2131821089;
    }

    public static final class xml {
        private xml() {}

        public static final int file_paths = 2131951616;
        public static final int network_security_config = 2131951617;
    }
}
