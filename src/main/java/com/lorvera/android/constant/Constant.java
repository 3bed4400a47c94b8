package com.lorvera.android.constant;

public class Constant {
    /**
     * Sent as the "sdk" query parameter of every ad request built in LorveraBeanMaker.
     */
    public static final String SDK_VERSION = "1.2.1";

    /**
     * LogController.debug has an empty body, so debug output stays off whatever this flag holds.
     */
    public static final boolean ENABLE_LOG_DEBUG = false;

    // Sub activity intent key
    public static final String LORVERA_IMAGE_CLOSE_BUTTON = "lorvera_image_close_button";
    public static final String LORVERA_IMAGE_FOOTER_ICON = "lorvera_image_footer_icon";
    public static final String LORVERA_IMAGE_FOOTER_BACKGROUND = "lorvera_image_footer_background";
    public static final String LORVERA_IMAGE_FOOTER_CLOSE_BUTTON = "lorvera_image_footer_close_button";
    /**
     * The popup intent in LorveraActivityMonitor uses its own literal extra keys, not these
     * constants.
     */
    public static final String LORVERA_ADCODE_KEY = "lorvera_adcode_key";
    public static final String LORVERA_URL = "lorvera_url_intent_key";

    // connection
    public static final int LORVERA_BANNER_CONNECTION_TIMEOUT = 30000;
    public static final int LORVERA_BANNER_READ_TIMEOUT = 30000;

    // Dialog message
    public static final String LORVERA_DIALOG_DEFAULT_MESSAGE_MARKET = "Confirm to open Play Store?";
    public static final String LORVERA_DIALOG_DEFAULT_MESSAGE_SMS = "Confirm to open SMS Box?";
    public static final String LORVERA_DIALOG_DEFAULT_MESSAGE_DIAL = "Confirm to open Dial Box?";
    public static final String LORVERA_DIALOG_POSITIVE_BUTTON_LABEL = "Confirm";
    public static final String LORVERA_DIALOG_NEGATIVE_BUTTON_LABEL = "Cancel";

    // WebView parsing
    public static final String directLoadList[] = {"http://", "https://"};
    /**
     * Matched against URLs loaded in the ad WebView.
     */
    public static final String newIntentLoadList[] = {".mp4", ".3gp", "#external"};
    public static final String androidHandleList[] = {"tel:", "sms:", "market:"};
}
