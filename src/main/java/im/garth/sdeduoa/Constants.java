/*
 * Shared string and integer constants: the server root, intent-extra names, preference keys, menu
 * ids, contact flags, a separator and a broadcast action. URL_ROOT reads the system property
 * "sdeduoa.url" and falls back to a built-in default. Preference data is stored under the literal
 * key values, so changing a value orphans data already saved under the old one.
 */
package im.garth.sdeduoa;

/**
 * 常量，不可被修改
 */
public class Constants {

    // Url root
    public static final String URL_ROOT = System.getProperty("sdeduoa.url", "http://oa.wap.sdedu.net/");
    /**
     * Computed once when the class initializes, so the system property must be set before
     * Constants is first used. Because it depends on a runtime call, it is not inlined as a
     * compile-time constant.
     */
    public static final String URL_INDEX = URL_ROOT + "index.aspx";

    // Intent extras name
    public static final String EXTRAS_LOGIN_HTML = "EXTRAS_LOGIN_HTML";
    public static final String EXTRAS_INDEX_HTML = "EXTRAS_INDEX_HTML";
    public static final String EXTRAS_INDEX_SP = "EXTRAS_INDEX_SP";
    /**
     * The values begin with EXTRAS_ even though the names are SP_ keys; the stored key is the
     * value string, whatever the name.
     */
    public static final String SP_VIEWSTATE = "EXTRAS_VIEWSTATE";
    public static final String SP_VIEWSTATEGENERATOR = "EXTRAS_VIEWSTATEGENERATOR";
    public static final String SP_EVENTARGUMENT = "EXTRAS_EVENTARGUMENT";
    public static final String SP_EVENTTARGET = "EXTRAS_EVENTTARGET";
    public static final String EXTRAS_ITEM_ALL = "EXTRAS_ITEM_ALL";
    public static final String EXTRAS_NEW_RECEIVERS = "EXTRAS_NEW_RECEIVERS";
    public static final String EXTRAS_NEW_RECEIVERS_ID = "EXTRAS_NEW_RECEIVERS_ID";
    public static final String EXTRAS_NEW_RECEIVERS_RESULT = "EXTRAS_NEW_RECEIVERS_RESULT";

    // SP Name
    public static final String SP_PASSWORD = "PASSWORD";
    public static final String SP_ACCOUNT = "ACCOUNT";
    /**
     * Holds the JSON item list that BaseActivity.saveItemList writes.
     */
    public static final String SP_LIST = "LIST";
    public static final String SP_LIST_ID_FIRST = "SP_LIST_ID_FIRST";
    /**
     * Holds the JSON array of cached item details, capped at 11 entries by
     * BaseActivity.saveItemDetail.
     */
    public static final String SP_LIST_DETAIL = "SP_LIST_DETAIL";
    public static final String SP_NEW_TITLE = "SP_NEW_TITLE";
    public static final String SP_NEW_CONTENT = "SP_NEW_CONTENT";
    public static final String SP_NEW_CONTACTS = "SP_NEW_CONTACTS";
    public static final String SP_NEW_MESSAGE = "SP_NEW_MESSAGE";
    public static final String SP_LOGIN_AGREEMENT = "SP_LOGIN_AGREEMENT";
    public static final String SP_LOGIN_LAST_TIME = "SP_LOGIN_LAST_TIME";
    // setting
    public static final String SP_SETTING_NOTIFY = "settingsNotify";
    /**
     * These setting keys use camelCase values, unlike the upper-case keys above.
     */
    public static final String SP_SETTING_NOTIFY_WIFI = "settingsOnlyWifi";
    public static final String SP_SETTING_NOTIFY_TIME = "settingsUpdateTime";
    public static final String SP_SETTING_FEEDBACK = "psFeedback";
    public static final String SP_SETTING_APPAD = "psAppAd";

    // RequestCode
    public static final int REQUEST_CODE_NEW_CONTACTS = 0;

    // Menu id
    public static final int MENU_ID_MAIN_LIST_COPY = 1;
    /**
     * The main-list and attachment-list menus reuse ids 1 and 2, so each handler must know which
     * menu it is serving.
     */
    public static final int MENU_ID_MAIN_LIST_DELETE = 2;
    public static final int MENU_ID_MAIN_LIST_FAV = 3;
    public static final int MENU_ID_ATTACHMENTS_LIST_COPY_NAME = 1;
    public static final int MENU_ID_ATTACHMENTS_LIST_DELETE = 2;

    // Contact flag
    public static final int CONTACT_FLAG_CHECKED = 1;
    public static final int CONTACT_FLAG_UNCHECKED = 2;

    // Seperate
    public static final String ITEM_SPLITE = "|-^_^-|@_@|";

    // Action
    public static final String ACTION_UPDATE_DATA = "im.garth.sdeduoa.action.update.data";

}
