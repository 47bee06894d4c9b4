package com.brasara.android.pcmrecorder;

public final class R {

    public static final class array {
        public static final int bitrate_entries = 2130903040;
        public static final int bitrate_values = 2130903041;
        public static final int channel_entries = 2130903042;
        public static final int channel_values = 2130903043;
        public static final int format_entries = 2130903044;
        public static final int format_values = 2130903045;
        public static final int qnt_entries = 2130903046;
        public static final int qnt_values = 2130903047;
        public static final int sample_entries = 2130903048;
        public static final int sample_values = 2130903049;

        private array() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131099697;
        public static final int colorBackground = 2131099698;
        public static final int colorBlue = 2131099699;
        public static final int colorCellDividerDark = 2131099700;
        public static final int colorCellSubTextDark = 2131099701;
        public static final int colorCellTextDark = 2131099702;
        public static final int colorLabel = 2131099703;
        public static final int colorLabelLiquid = 2131099704;
        public static final int colorLabelSecondary = 2131099705;
        public static final int colorLiquidOff = 2131099706;
        public static final int colorLiquidOn = 2131099707;
        public static final int colorListDark = 2131099708;
        public static final int colorOff = 2131099709;
        public static final int colorOn = 2131099710;
        public static final int colorPlayerController = 2131099711;
        public static final int colorPlayerControllerOld = 2131099712;
        public static final int colorPrimary = 2131099713;
        public static final int colorPrimaryDark = 2131099714;
        public static final int colorRed = 2131099715;
        public static final int colorTabOff = 2131099716;
        public static final int colorTabOn = 2131099717;
        public static final int ic_launcher_background = 2131099777;
        public static final int tab_tint = 2131100321;

        private color() {
        }
    }

    public static final class dimen {
        public static final int ad_height = 2131165265;
        public static final int box_inset_layout_padding = 2131165267;
        public static final int button_margin = 2131165270;
        public static final int button_size = 2131165271;
        public static final int default_padding = 2131165284;
        public static final int inner_frame_layout_padding = 2131165345;
        public static final int liquid_height = 2131165349;
        public static final int liquid_margin = 2131165350;
        public static final int liquid_padding_bottom = 2131165351;
        public static final int liquid_padding_horizontal = 2131165352;
        public static final int text_size_10sp = 2131165902;
        public static final int text_size_liquid = 2131165903;
        public static final int text_size_min = 2131165904;
        public static final int text_size_time = 2131165905;
        public static final int time_height = 2131165906;
        public static final int time_margin_bottom = 2131165907;
        public static final int time_padding_bottom = 2131165908;
        public static final int time_padding_horizontal = 2131165909;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int background_player_button_back1 = 2131230843;
        public static final int background_player_button_back2 = 2131230844;
        public static final int background_player_button_next1 = 2131230845;
        public static final int background_player_button_next2 = 2131230846;
        public static final int background_player_button_pause = 2131230847;
        public static final int background_player_button_play = 2131230848;
        public static final int background_recorder_button_pause = 2131230849;
        public static final int background_recorder_button_rec = 2131230850;
        public static final int background_recorder_button_stop = 2131230851;
        public static final int color_player_cell = 2131230860;
        public static final int divider_player = 2131230885;
        public static final int ic_baseline_repeat_24 = 2131230890;
        public static final int ic_baseline_repeat_off_24 = 2131230891;
        public static final int ic_baseline_repeat_one_24 = 2131230892;
        public static final int ic_baseline_repeat_one_off_24 = 2131230893;
        public static final int ic_baseline_settings_24 = 2131230894;
        public static final int ic_baseline_sort_24 = 2131230895;
        public static final int ic_notify_mic_24 = 2131230906;
        public static final int ic_notify_rec = 2131230907;
        public static final int ic_settings_blur_on_24 = 2131230909;
        public static final int ic_settings_build_24 = 2131230910;
        public static final int ic_settings_channels_24 = 2131230911;
        public static final int ic_settings_clear_all_24 = 2131230912;
        public static final int ic_settings_edit_24 = 2131230913;
        public static final int ic_settings_folder_24 = 2131230914;
        public static final int ic_settings_graphic_eq_24 = 2131230915;
        public static final int ic_settings_mic_24 = 2131230916;
        public static final int ic_settings_privacy_tip_24 = 2131230917;
        public static final int ic_settings_restore_page_24 = 2131230918;
        public static final int ic_settings_sd_card_24 = 2131230919;
        public static final int ic_settings_unlock_24 = 2131230920;
        public static final int ic_settings_volume_up_24 = 2131230921;
        public static final int ic_tab_library_music_24 = 2131230922;
        public static final int ic_tab_mic = 2131230923;
        public static final int ic_vector_menu_24 = 2131230924;
        public static final int ic_vector_player_back1 = 2131230925;
        public static final int ic_vector_player_back1_disable = 2131230926;
        public static final int ic_vector_player_back2 = 2131230927;
        public static final int ic_vector_player_back2_disable = 2131230928;
        public static final int ic_vector_player_menu = 2131230929;
        public static final int ic_vector_player_menu_selected = 2131230930;
        public static final int ic_vector_player_next1 = 2131230931;
        public static final int ic_vector_player_next1_disable = 2131230932;
        public static final int ic_vector_player_next2 = 2131230933;
        public static final int ic_vector_player_next2_disable = 2131230934;
        public static final int ic_vector_player_pause = 2131230935;
        public static final int ic_vector_player_pause_disable = 2131230936;
        public static final int ic_vector_player_play = 2131230937;
        public static final int ic_vector_player_play_disable = 2131230938;
        public static final int ic_vector_player_repeat_all_off = 2131230939;
        public static final int ic_vector_player_repeat_all_on = 2131230940;
        public static final int ic_vector_player_speed_05 = 2131230941;
        public static final int ic_vector_player_speed_075 = 2131230942;
        public static final int ic_vector_player_speed_1 = 2131230943;
        public static final int ic_vector_player_speed_125 = 2131230944;
        public static final int ic_vector_player_speed_15 = 2131230945;
        public static final int ic_vector_player_speed_2 = 2131230946;
        public static final int ic_vector_recorder_pause_normal = 2131230947;
        public static final int ic_vector_recorder_pause_press = 2131230948;
        public static final int ic_vector_recorder_rec_normal = 2131230949;
        public static final int ic_vector_recorder_rec_press = 2131230950;
        public static final int ic_vector_recorder_stop_disabled = 2131230951;
        public static final int ic_vector_recorder_stop_normal = 2131230952;
        public static final int ic_vector_recorder_stop_press = 2131230953;
        public static final int ic_vector_sd_card_black_24 = 2131230954;
        public static final int ic_vector_sd_card_white_24 = 2131230955;
        public static final int progress_recording_volume = 2131231028;

        private drawable() {
        }
    }

    public static final class id {
        public static final int list_music_cal = 2131296490;
        public static final int list_music_sample = 2131296491;
        public static final int list_music_size = 2131296492;
        public static final int list_music_time = 2131296493;
        public static final int list_music_title = 2131296494;
        public static final int list_palying = 2131296495;
        public static final int main_activity_button_play_loop = 2131296508;
        public static final int main_activity_button_play_speed = 2131296509;
        public static final int main_activity_button_settings = 2131296510;
        public static final int main_activity_button_sort = 2131296511;
        public static final int main_activity_player_menu = 2131296512;
        public static final int main_activity_toolbar = 2131296513;
        public static final int main_layout_ad = 2131296514;
        public static final int pcm_progress = 2131296609;
        public static final int pcm_progress_message = 2131296610;
        public static final int player_adapter_button_accessory = 2131296614;
        public static final int player_adapter_cell = 2131296615;
        public static final int player_adapter_created = 2131296616;
        public static final int player_adapter_quality = 2131296617;
        public static final int player_adapter_sd = 2131296618;
        public static final int player_adapter_size = 2131296619;
        public static final int player_adapter_time = 2131296620;
        public static final int player_adapter_title = 2131296621;
        public static final int player_button_back1 = 2131296622;
        public static final int player_button_back2 = 2131296623;
        public static final int player_button_next1 = 2131296624;
        public static final int player_button_next2 = 2131296625;
        public static final int player_button_play = 2131296626;
        public static final int player_label_current = 2131296627;
        public static final int player_label_duration = 2131296628;
        public static final int player_layout_progress_message = 2131296629;
        public static final int player_progress_loading = 2131296630;
        public static final int player_progress_message = 2131296631;
        public static final int player_recycler_view = 2131296632;
        public static final int player_seek_bar = 2131296633;
        public static final int player_text_progress_message = 2131296634;
        public static final int privacy_policy_web_view = 2131296641;
        public static final int recorder_btn_rec = 2131296646;
        public static final int recorder_btn_stop = 2131296647;
        public static final int recorder_duration = 2131296648;
        public static final int recorder_label_free_space = 2131296649;
        public static final int recorder_label_quality = 2131296650;
        public static final int recorder_layout_base = 2131296651;
        public static final int recorder_layout_liquid = 2131296652;
        public static final int recorder_max_time = 2131296653;
        public static final int recorder_progress_recording = 2131296654;
        public static final int recorder_progress_volume = 2131296655;
        public static final int settings = 2131296705;
        public static final int settings_cancel_ad = 2131296706;
        public static final int settings_layout_ad = 2131296707;
        public static final int settings_progress_ad = 2131296708;
        public static final int tabs = 2131296752;
        public static final int view_pager = 2131296805;

        private id() {
        }
    }

    public static final class integer {
        public static final int default_channels = 2131361799;
        public static final int default_qnt_bits = 2131361800;
        public static final int default_sample_rate = 2131361801;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int activity_privacy_policy = 2131492893;
        public static final int fragment_player = 2131492914;
        public static final int fragment_recorder = 2131492915;
        public static final int music_list = 2131492960;
        public static final int pcm_progress_dialog = 2131492974;
        public static final int player_adapter = 2131492975;
        public static final int settings_activity = 2131492995;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820572;
        public static final int available = 2131820574;
        public static final int bitrate_128 = 2131820575;
        public static final int bitrate_160 = 2131820576;
        public static final int bitrate_192 = 2131820577;
        public static final int bitrate_256 = 2131820578;
        public static final int bitrate_64 = 2131820579;
        public static final int bitrate_96 = 2131820580;
        public static final int cancel = 2131820587;
        public static final int channel_description = 2131820588;
        public static final int channel_name = 2131820589;
        public static final int channels = 2131820590;
        public static final int channelsMono = 2131820591;
        public static final int channelsStereo = 2131820592;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131820597;
        public static final int confirm = 2131820616;
        public static final int confirm_mic_level_on_pcm = 2131820617;
        public static final int confirm_permission_access_file = 2131820618;
        public static final int confirm_permission_call = 2131820619;
        public static final int confirm_permission_for_recording = 2131820620;
        public static final int confirm_permission_post_notification = 2131820621;
        public static final int confirm_rebuild_db = 2131820622;
        public static final int confirm_unlock_aac = 2131820623;
        public static final int confirm_unlock_aac_now_loading = 2131820624;
        public static final int confirm_unlock_aac_success_message = 2131820625;
        public static final int defaultPlayerDate = 2131820628;
        public static final int defaultPlayerTime = 2131820629;
        public static final int defaultPlayerTitle = 2131820630;
        public static final int defaultQuality = 2131820631;
        public static final int defaultTime = 2131820632;
        public static final int default_web_client_id = 2131820633;
        public static final int delete = 2131820634;
        public static final int delete_file_confirm = 2131820635;
        public static final int done = 2131820636;
        public static final int edit = 2131820637;
        public static final int error = 2131820638;
        public static final int error_broken_file = 2131820640;
        public static final int error_fail_delete = 2131820641;
        public static final int error_fail_rename = 2131820642;
        public static final int error_fail_repair = 2131820643;
        public static final int error_no_capacity = 2131820645;
        public static final int error_unknown = 2131820646;
        public static final int error_unusable_characters = 2131820647;
        public static final int file_delete = 2131820655;
        public static final int file_name = 2131820656;
        public static final int firebase_database_url = 2131820657;
        public static final int format = 2131820658;
        public static final int gcm_defaultSenderId = 2131820659;
        public static final int google_api_key = 2131820660;
        public static final int google_app_id = 2131820661;
        public static final int google_crash_reporting_api_key = 2131820662;
        public static final int google_storage_bucket = 2131820663;
        public static final int mic_sensitivity = 2131820700;
        public static final int mic_sensitivity_details = 2131820701;
        public static final int move_file_moving = 2131820702;
        public static final int move_file_moving_first = 2131820703;
        public static final int need_to_reboot = 2131820771;
        public static final int notice = 2131820773;
        public static final int now_pausing = 2131820774;
        public static final int now_player_playing = 2131820775;
        public static final int now_recorder_recording = 2131820776;
        public static final int ok = 2131820784;
        public static final int ok_unlock_aac = 2131820785;
        public static final int permission_open_settings = 2131820791;
        public static final int personalized_ad_agree = 2131820792;
        public static final int personalized_ad_disagree = 2131820793;
        public static final int personalized_ad_unknown = 2131820794;
        public static final int player_10 = 2131820795;
        public static final int player_60 = 2131820796;
        public static final int please_open_settings_for_permission = 2131820797;
        public static final int project_id = 2131820799;
        public static final int quality = 2131820800;
        public static final int rebuild_db_completed = 2131820801;
        public static final int rebuild_db_message = 2131820802;
        public static final int rename = 2131820803;
        public static final int sampleRate = 2131820811;
        public static final int sample_16000hz = 2131820812;
        public static final int sample_44100hz = 2131820813;
        public static final int sample_48000hz = 2131820814;
        public static final int sample_8000hz = 2131820815;
        public static final int select_sdcard = 2131820820;
        public static final int settings_ad_loading_message = 2131820821;
        public static final int settings_all_reset = 2131820822;
        public static final int settings_all_reset_confirm = 2131820823;
        public static final int settings_all_reset_details = 2131820824;
        public static final int settings_app_version = 2131820825;
        public static final int settings_bitrate_title = 2131820826;
        public static final int settings_channel_title = 2131820827;
        public static final int settings_default_storage_location = 2131820828;
        public static final int settings_edit_title_finish = 2131820829;
        public static final int settings_edit_title_finish_detail = 2131820830;
        public static final int settings_eea_details = 2131820831;
        public static final int settings_eea_title = 2131820832;
        public static final int settings_external_storage = 2131820833;
        public static final int settings_failed_ad_loading = 2131820834;
        public static final int settings_format_title = 2131820835;
        public static final int settings_header_others = 2131820836;
        public static final int settings_header_recorder = 2131820837;
        public static final int settings_header_storage = 2131820838;
        public static final int settings_internal_storage = 2131820839;
        public static final int settings_privacy = 2131820840;
        public static final int settings_privacy_details = 2131820841;
        public static final int settings_qnt_title = 2131820842;
        public static final int settings_rebuild_db = 2131820843;
        public static final int settings_rebuild_db_details = 2131820844;
        public static final int settings_record_mic_level = 2131820845;
        public static final int settings_sample_rate_title = 2131820846;
        public static final int settings_save_at_sd = 2131820847;
        public static final int settings_save_at_sd_no = 2131820848;
        public static final int settings_stop_in_call = 2131820849;
        public static final int settings_storage_location_title = 2131820850;
        public static final int settings_unlock_aac = 2131820851;
        public static final int settings_unlock_aac_details = 2131820852;
        public static final int share = 2131820853;
        public static final int sort_by = 2131820856;
        public static final int sort_date_asc = 2131820857;
        public static final int sort_date_desc = 2131820858;
        public static final int sort_name_asc = 2131820859;
        public static final int sort_name_desc = 2131820860;
        public static final int tab_player = 2131820863;
        public static final int tab_recorder = 2131820864;
        public static final int title_activity_settings = 2131820865;
        public static final int volume = 2131820868;
        public static final int warning_operation_recording = 2131820869;
        public static final int warning_player_recording = 2131820870;
        public static final int warning_settings_recording = 2131820871;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131886089;
        public static final int AppTheme_AppBarOverlay = 2131886090;
        public static final int AppTheme_NoActionBar = 2131886091;
        public static final int AppTheme_PopupOverlay = 2131886092;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;
        public static final int root_preferences = 2132017155;
        public static final int settings_preference_activity = 2132017156;

        private xml() {
        }
    }

    private R() {
    }
}
