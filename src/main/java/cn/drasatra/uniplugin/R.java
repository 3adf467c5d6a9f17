package cn.drasatra.uniplugin;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int arrowLeft = 0x7f070058;
        public static int arrowRight = 0x7f070059;
        public static int avgMeteringButton = 0x7f070061;
        public static int backArrow = 0x7f070063;
        public static int backButton = 0x7f070064;
        public static int beautifyButton = 0x7f070068;
        public static int beautifyButton_ = 0x7f070069;
        public static int beautyButton = 0x7f07006a;
        public static int beautyContainer = 0x7f07006b;
        public static int beautyControlPanel = 0x7f07006c;
        public static int beautyMainButton = 0x7f07006d;
        public static int beautyMainButtonIcon = 0x7f07006e;
        public static int beautyMainButtonText = 0x7f07006f;
        public static int beautyPanel = 0x7f070070;
        public static int beautyRed = 0x7f070071;
        public static int beautySeekBar = 0x7f070072;
        public static int beautySeekBarLabel = 0x7f070073;
        public static int beautySharp = 0x7f070074;
        public static int beautySkin = 0x7f070075;
        public static int beautyWhite = 0x7f070076;
        public static int borderMask = 0x7f07008d;
        public static int brightnessButton = 0x7f070094;
        public static int brightnessControlPanel = 0x7f070095;
        public static int btnCancel = 0x7f070096;
        public static int btnConfirm = 0x7f070097;
        public static int btn_back = 0x7f070098;
        public static int btn_cancel = 0x7f070099;
        public static int btn_compare = 0x7f07009b;
        public static int btn_next = 0x7f07009f;
        public static int btn_ok = 0x7f0700a0;
        public static int btn_original = 0x7f0700a1;
        public static int btn_pick_image = 0x7f0700a2;
        public static int btn_process_video = 0x7f0700a3;
        public static int btn_processed = 0x7f0700a4;
        public static int btn_save = 0x7f0700a7;
        public static int btn_trim = 0x7f0700a9;
        public static int buttonLayout = 0x7f0700ab;
        public static int cameraPreview = 0x7f0700af;
        public static int captureButton = 0x7f0700b3;
        public static int centerMeteringButton = 0x7f0700bb;
        public static int confirmButton = 0x7f0700cd;
        public static int confirmUploadButton = 0x7f0700ce;
        public static int continuousFocusButton = 0x7f0700d5;
        public static int controlledText = 0x7f0700d7;
        public static int copyText = 0x7f0700d8;
        public static int countdownImage = 0x7f0700da;
        public static int cropImageView = 0x7f0700de;
        public static int decreaseExposure = 0x7f07010a;
        public static int decreaseTextSize = 0x7f07010b;
        public static int decreaseWhiteBalance = 0x7f07010c;
        public static int down = 0x7f07011c;
        public static int expandButton = 0x7f07012d;
        public static int exposureIcon = 0x7f070130;
        public static int exposureSeekBar = 0x7f070131;
        public static int filterButton = 0x7f070136;
        public static int filterControlPanel = 0x7f070137;
        public static int filterControlPanelLayout = 0x7f070138;
        public static int filterName = 0x7f070139;
        public static int filterPreview = 0x7f07013a;
        public static int filterRecyclerView = 0x7f07013b;
        public static int filterSeekBar = 0x7f07013c;
        public static int filterSelectedBorder = 0x7f07013d;
        public static int flipCameraButton = 0x7f070147;
        public static int focalLengthContainer = 0x7f070148;
        public static int focusButton = 0x7f070149;
        public static int focusControlPanel = 0x7f07014a;
        public static int focusDebug = 0x7f07014c;
        public static int focusIndicator = 0x7f07014d;
        public static int focusSettingButton = 0x7f07014e;
        public static int fullscreenButton = 0x7f070152;
        public static int gifControl = 0x7f070189;
        public static int gifControlImg = 0x7f07018a;
        public static int gifControlText = 0x7f07018b;
        public static int gifImageView = 0x7f07018c;
        public static int gridButton = 0x7f070192;
        public static int gridLines = 0x7f070193;
        public static int grid_line_view = 0x7f070194;
        public static int imagePreview = 0x7f0701aa;
        public static int imageView = 0x7f0701ab;
        public static int imageViewContainer = 0x7f0701ac;
        public static int increaseExposure = 0x7f0701b3;
        public static int increaseTextSize = 0x7f0701b4;
        public static int increaseWhiteBalance = 0x7f0701b5;
        public static int instructionText = 0x7f0701b8;
        public static int layout_btn = 0x7f0701d5;
        public static int layout_surface_view = 0x7f0701d8;
        public static int levelButton = 0x7f0701dc;
        public static int levelButton2 = 0x7f0701dd;
        public static int levelIndicator = 0x7f0701de;
        public static int loading_mask = 0x7f0701ed;
        public static int meteringButton = 0x7f0701f8;
        public static int meteringControlPanel = 0x7f0701f9;
        public static int originalVideo = 0x7f07020e;
        public static int playButton = 0x7f07021e;
        public static int processProgressBar = 0x7f070224;
        public static int processedVideo = 0x7f070225;
        public static int progressText = 0x7f070227;
        public static int range_seek_bar = 0x7f070239;
        public static int reCropButton = 0x7f07023e;
        public static int recordingTimeText = 0x7f07023f;
        public static int redLine = 0x7f070243;
        public static int referenceButton = 0x7f070244;
        public static int retakeButton = 0x7f070246;
        public static int returnButton = 0x7f070247;
        public static int rightBar = 0x7f07024b;
        public static int seekBarView = 0x7f070264;
        public static int settingsButton = 0x7f070269;
        public static int settingsButtonIcon = 0x7f07026a;
        public static int settingsButtonText = 0x7f07026b;
        public static int settingsContainer = 0x7f07026c;
        public static int settingsPanel = 0x7f07026d;
        public static int settingsPanel2 = 0x7f07026e;
        public static int show_image = 0x7f070275;
        public static int singleFocusButton = 0x7f070280;
        public static int spotMeteringButton = 0x7f070288;
        public static int t1 = 0x7f07029f;
        public static int t2 = 0x7f0702a0;
        public static int textControl = 0x7f0702bb;
        public static int textControlImg = 0x7f0702bc;
        public static int textControlText = 0x7f0702bd;
        public static int thumb = 0x7f0702c9;
        public static int timelineView = 0x7f0702cb;
        public static int title = 0x7f0702cc;
        public static int toneButton = 0x7f0702d0;
        public static int toneControlPanel = 0x7f0702d1;
        public static int topBar = 0x7f0702d3;
        public static int tvCurrentTime = 0x7f0702d8;
        public static int tvDuration = 0x7f0702d9;
        public static int tv_processed = 0x7f0702e9;
        public static int tv_trim_duration = 0x7f0702ef;
        public static int videoContainer = 0x7f0702f8;
        public static int videoPreview = 0x7f0702f9;
        public static int videoPreviewContainer = 0x7f0702fa;
        public static int videoScaleView = 0x7f0702fb;
        public static int videoView = 0x7f0702fc;
        public static int videoViewContainer = 0x7f0702fd;
        public static int video_frames_recyclerView = 0x7f0702fe;
        public static int video_seek_bar = 0x7f070300;
        public static int whiteBalanceIcon = 0x7f07030b;
        public static int whiteBalanceSeekBar = 0x7f07030c;
        public static int wideAngleButton = 0x7f07030d;
        public static int x1Button = 0x7f070312;
        public static int x2Button = 0x7f070313;
        public static int x3Button = 0x7f070314;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int preview_corner_radius = 0x7f0500e8;
    }

    public static final class raw {
        private raw() {
        }

        public static int a = 0x7f0d0000;
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f040021;
        public static int blue = 0x7f040022;
        public static int button_active = 0x7f040029;
        public static int button_inactive = 0x7f04002a;
        public static int record_button_color = 0x7f040079;
        public static int record_button_pressed = 0x7f04007a;
        public static int translucent_black = 0x7f040089;
        public static int white = 0x7f040097;
    }

    public static final class string {
        private string() {
        }

        public static int alivc_common_no_camera_permission = 0x7f0e0033;
        public static int app_name = 0x7f0e0035;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int afc = 0x7f060059;
        public static int afs = 0x7f06005a;
        public static int beauty = 0x7f06005d;
        public static int beauty_button_selected = 0x7f06005e;
        public static int beauty_icon = 0x7f06005f;
        public static int bg_capture_button = 0x7f060060;
        public static int bg_flip_camera_button = 0x7f060061;
        public static int bg_stop_button = 0x7f060064;
        public static int bright = 0x7f060065;
        public static int btn_cancel_bg = 0x7f060066;
        public static int btn_compare_bg = 0x7f06006b;
        public static int btn_orange_bg = 0x7f06006c;
        public static int btn_save_bg = 0x7f060071;
        public static int btn_save_bg_8 = 0x7f060072;
        public static int btn_save_bg_disabled = 0x7f060073;
        public static int button_rounded_bg = 0x7f060074;
        public static int button_rounded_bg1 = 0x7f060075;
        public static int button_rounded_bg2 = 0x7f060076;
        public static int button_rounded_bg_borden = 0x7f060077;
        public static int crop_frame = 0x7f060078;
        public static int dialog_bg = 0x7f0600d3;
        public static int dot = 0x7f0600d4;
        public static int empty = 0x7f0600d5;
        public static int filter = 0x7f0600d6;
        public static int filter_item_selected_border = 0x7f0600d7;
        public static int filter_item_selector = 0x7f0600d8;
        public static int focal_length_bg = 0x7f0600d9;
        public static int focal_length_selector = 0x7f0600da;
        public static int focus = 0x7f0600db;
        public static int grid_lines = 0x7f0600dc;
        public static int gridline = 0x7f0600dd;
        public static int ic_circle_add = 0x7f0600de;
        public static int ic_circle_flip = 0x7f0600df;
        public static int ic_circle_minus = 0x7f0600e0;
        public static int ic_collapse_alt = 0x7f0600e1;
        public static int ic_collapse_one = 0x7f0600e2;
        public static int ic_collapse_two = 0x7f0600e3;
        public static int ic_expand = 0x7f0600e4;
        public static int ic_expand_alt = 0x7f0600e5;
        public static int ic_expand_more = 0x7f0600e6;
        public static int ic_minus = 0x7f0600e7;
        public static int ic_plus = 0x7f0600e8;
        public static int ic_warning = 0x7f0600e9;
        public static int ic_zoom_in = 0x7f0600ea;
        public static int ic_zoom_out = 0x7f0600eb;
        public static int jun = 0x7f0600f4;
        public static int left = 0x7f0600f5;
        public static int light = 0x7f0600f6;
        public static int line = 0x7f0600f7;
        public static int middle = 0x7f0600f9;
        public static int number_1 = 0x7f060107;
        public static int number_2 = 0x7f060108;
        public static int number_3 = 0x7f060109;
        public static int preview_border_only = 0x7f06010c;
        public static int preview_rounded_border = 0x7f06010d;
        public static int recycler_view_rounded_bg = 0x7f060110;
        public static int red = 0x7f060111;
        public static int right = 0x7f060112;
        public static int roll = 0x7f060113;
        public static int round_button = 0x7f060114;
        public static int rounded_corner_bg = 0x7f060115;
        public static int rui = 0x7f060116;
        public static int seekbar = 0x7f06011b;
        public static int seekbar_style = 0x7f06011c;
        public static int seekbar_thumb = 0x7f06011d;
        public static int setting = 0x7f06011e;
        public static int shui = 0x7f060122;
        public static int shuiping = 0x7f060123;
        public static int smooth = 0x7f060130;
        public static int text_size = 0x7f060131;
        public static int thumb_item_bg_first = 0x7f060132;
        public static int thumb_item_bg_last = 0x7f060133;
        public static int thumb_item_bg_middle = 0x7f060134;
        public static int tone = 0x7f060136;
        public static int video_frames_bg = 0x7f060140;
        public static int video_preview_bg = 0x7f060154;
        public static int white = 0x7f060173;
        public static int white_border_bg = 0x7f060174;
        public static int x1 = 0x7f060175;
        public static int x11 = 0x7f060176;
        public static int x2 = 0x7f060177;
        public static int x21 = 0x7f060178;
        public static int x3 = 0x7f060179;
        public static int x31 = 0x7f06017a;
        public static int x4 = 0x7f06017b;
        public static int xw1 = 0x7f06017c;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_camera = 0x7f0a001c;
        public static int activity_image_crop = 0x7f0a001d;
        public static int activity_image_crop_new = 0x7f0a001e;
        public static int activity_main = 0x7f0a001f;
        public static int activity_material_preview = 0x7f0a0020;
        public static int activity_upload_confirmation = 0x7f0a0021;
        public static int activity_video_beautify = 0x7f0a0022;
        public static int activity_video_player = 0x7f0a0023;
        public static int activity_video_trim = 0x7f0a0024;
        public static int camera_settings_panel = 0x7f0a002e;
        public static int dialog_confirm_options = 0x7f0a0054;
        public static int dialog_material_tips = 0x7f0a0055;
        public static int grid_overlay = 0x7f0a0057;
        public static int image_panel = 0x7f0a0063;
        public static int item_filter = 0x7f0a0065;
        public static int item_video_thumb = 0x7f0a0066;
        public static int loading_mask = 0x7f0a006a;
        public static int video_compare_panel = 0x7f0a007e;
        public static int video_thumb_item = 0x7f0a0083;
        public static int video_trimmer_view = 0x7f0a0084;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0f0007;
        public static int CustomAlertDialog = 0x7f0f00a8;
    }
}
