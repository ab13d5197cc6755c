/*
 * Collects the app-wide constants the rest of the program reads directly: server endpoint URLs,
 * JSON field names, key strings, numeric type, request and result codes, and arrays of labels and
 * resource ids used for pickers and images. The class has no methods and holds no logic. Every
 * field except CURRENT_USER_TOKEN and TOKEN_IS_VALID is final. Most endpoints are PATH_BASE_URL
 * plus a suffix, and those containing %s are templates to fill with String.format before use.
 * Several integer groups reuse the same numbers, so a code only means something inside its own
 * group and must not be mixed with another group in one switch.
 */
package com.eltatix.ledi.base;

import com.eltatix.ledi.R;

/**
 * 全局常量
 * 
 */
public class Consts {
	/**
	 * version and build, like every static final primitive or String set from a constant
	 * expression in this class, are compile-time constants. Java copies their values into each
	 * class that reads them, so a changed value only takes effect in classes that are recompiled.
	 */
	public final static int version = 1;
	public final static int build = 0;

	/**
	 * Charset lookups ignore case, so this "utf-8" name resolves to the same charset as "UTF-8"
	 * when passed to String.getBytes or Charset.forName.
	 */
	public final static String UTF8 = "utf-8";
	public final static String APP_PREFIX = "Acme--Sudalink--";

	/**
	 * A complete image URL that is not built from PATH_BASE_URL, so moving the API host leaves it
	 * unchanged. It contains a percent escape, so it must never be used as a String.format
	 * template: the format parser would read the escape as a conversion and throw
	 * UnknownFormatConversionException.
	 */
	public final static String ICON_DEFAULT_HEAD = "http://img.sudalink.example/uploads%2Fdefault.png-thumb";
	public final static String TITLE = "title";
	public final static String LIST_POSITION = "list_position";

	public final static String ALL_PICTURES = "all_pictures";
	public final static String ONE_PICTURE = "select_only_one_picture";

	public final static String CASH_POINT = "cash_point";

	/**
	 * The value is camel case, unlike the snake-case JSON keys further down, so it is a different
	 * key from JSON_ACCOUNT_ID and the two cannot be swapped.
	 */
	public final static String CHAT_TO_USER_ID = "userId";
	/**
	 * These match what Boolean.toString produces, so String.valueOf(true) equals STRING_TRUE and
	 * Boolean.parseBoolean(STRING_TRUE) returns true; any other text, including a different case
	 * spelling, parses as false.
	 */
	public final static String STRING_TRUE = "true";
	public final static String STRING_FALSE = "false";
	public final static String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	public final static String WXAPP_ID = "YOUR_WXAPP_ID";
	public final static String LEDI_NUMBER = "010-5550100";
	public final static String GROUP_USERNAME = "item_groups";
	public final static String NEW_FRIENDS_USERNAME = "item_new_friends";
	public static final String ACTIVITY_SETTING_ACCEPT_REQUEST = "activity_setting_accept_request";
	public static final String ACTIVITY_SETTING_AUTH = "activity_setting_auth";
    public static final String ACTIVITY_BEGIN_Y = "activity_begin_y";

    /**
     * Root for most endpoints below. It has no trailing slash, so every suffix starts with "/";
     * PATH_LOGIN, for example, is this root followed by "/login?". Because the derived strings are
     * constant expressions, callers hold inlined copies, and changing this root needs a recompile
     * of every class that uses a PATH_ constant.
     */
    public final static String PATH_BASE_URL = "https://api.sudalink.example";

    /**
     * PATH_L_URL and PATH_P_URL are full URLs on a separate host and port, not derived from
     * PATH_BASE_URL. Their suffixes match PATH_EXP_ORDERS and PATH_ACTIVITIES_PUBLISH_GOODS, so
     * each pair reaches the same route on different hosts.
     */
    public final static String PATH_L_URL = "http://192.168.199.198:3001/express_orders";
    public final static String PATH_P_URL = "http://192.168.199.198:3001/activities/publish_goods?";

    public static final String AUTH_VISIBLE = "auth_visible";

    /**
     * Endpoints that end in "?" expect the query string to be appended straight after, e.g.
     * PATH_LOGIN + "a=1&b=2". Adding another "?" would put a literal question mark at the start of
     * the first parameter name.
     */
    public final static String PATH_LOGIN = PATH_BASE_URL + "/login?";
    public final static String PATH_SIGNUP = PATH_BASE_URL + "/sign_up?";
    /**
     * The + across two lines still forms one constant expression, so the compiler joins the string
     * once and the value is identical to writing it on a single line.
     */
    public final static String PATH_RESET_PASSWORD = PATH_BASE_URL
            + "/reset_password?";
    public final static String PATH_VERIFY_SECURITY_CODE = PATH_BASE_URL
            + "/verify_security_code?";
    public final static String PATH_SEND_CODEH = PATH_BASE_URL + "/send_code?";
    /**
     * Unlike the siblings below, this and PATH_CONTACTS, PATH_EXP_ORDERS and similar collection
     * URLs have no trailing "?", so a caller adding parameters must supply the "?" itself.
     */
    public final static String PATH_EXP_COMPANIES = PATH_BASE_URL
            + "/express_companies";
    public final static String PATH_EXP_COMPANIES_COMMON = PATH_BASE_URL
            + "/express_companies/common?";
    public final static String PATH_EXP_COMPANIES_QUERY = PATH_BASE_URL
            + "/express_companies/query?";
    /**
     * A %s template: String.format(PATH_EXP_COMPANIES_SET_COMM, 7) gives the root plus
     * "/express_companies/7/set_common?". Calling format with no argument throws
     * MissingFormatArgumentException, and extra arguments are ignored. Using the template without
     * formatting would send a literal "%s" segment.
     */
    public final static String PATH_EXP_COMPANIES_SET_COMM = PATH_BASE_URL
            + "/express_companies/%s/set_common?";
    public final static String PATH_EXP_COMPANIES_UNSET_COMM = PATH_BASE_URL
            + "/express_companies/%s/unset_common?";
    /**
     * Same one-argument template pattern as the set/unset pair above; the company id fills the %s
     * and parameters follow the "?".
     */
    public final static String PATH_EXP_COMPANIES_EVALUTIONS = PATH_BASE_URL
            + "/express_companies/%s/evalutions?";
    public final static String PATH_EXP_COMPANIES_EVALUATE = PATH_BASE_URL
            + "/express_companies/%s/evaluate?";
    public final static String PATH_CONTACTS = PATH_BASE_URL + "/contacts";
    /**
     * Shares the "/contacts" prefix with PATH_CONTACTS, adding one more segment; PATH_CONTACTS_OPT
     * below instead puts a contact id in that position through its %s.
     */
    public final static String PATH_CONTACTS_DELTA = PATH_BASE_URL
            + "/contacts/delta";
    public final static String PATH_CONTACT_TAGS = PATH_BASE_URL
            + "/contact_tags";
    public final static String PATH_CONTACTS_OPT = PATH_BASE_URL
            + "/contacts/%s?";
    public final static String PATH_ACCOUNTS_NOTICE = PATH_BASE_URL
            + "/accounts/new_notice?";
    public final static String PATH_ACCOUNT_SETTING = PATH_BASE_URL
            + "/account/setting?";
    public final static String PATH_EXP_ORDERS = PATH_BASE_URL
            + "/express_orders";
    /**
     * PATH_EXP_OPT addresses one order by putting its id in the %s, while PATH_EXP_ORDERS above is
     * the bare collection; both start with the same "/express_orders" prefix.
     */
    public static final String PATH_EXP_OPT = PATH_BASE_URL
            + "/express_orders/%s?";
    public final static String PATH_LOGISTICS_QUERY = PATH_BASE_URL
            + "/logistics/query?";
    public final static String PATH_LOGISTICS_NEED_NOTIFY = PATH_BASE_URL
            + "/logistics/need_notify?";
    public final static String PATH_CHAT_PROFILE = PATH_BASE_URL
            + "/chats/profile?";
    public final static String PATH_CHAT_FETCH_EMOTION = PATH_BASE_URL
            + "/chats/fetch_expression?";
    public final static String PATH_CHAT_SEND_MSG = PATH_BASE_URL
            + "/chats/send_msg?";
    public final static String PATH_CHAT_MYPROFILE = PATH_BASE_URL
            + "/chats/my_profile?";
    public final static String PATH_CHAT_ACCOUNTS = PATH_BASE_URL
            + "/chats/chatting_accounts?";
    public final static String PATH_CHAT_TOP = PATH_BASE_URL
            + "/chats/top?";
    public final static String PATH_CHAT_UNTOP = PATH_BASE_URL
            + "/chats/untop?";
    public final static String PATH_CHAT_TOPLIST = PATH_BASE_URL
            + "/chats/top_list?";
    /**
     * The PATH_REGISTER_ group mixes roots: need_code sits directly under the API root while the
     * others live under "/accounts/" or "/friends/".
     */
    public final static String PATH_REGISTER_NEED_CODE = PATH_BASE_URL
            + "/need_code?";
    public final static String PATH_REGISTER_REAL_AUTH = PATH_BASE_URL
            + "/accounts/real_auth?";
    public final static String PATH_REGISTER_IS_ACCOUNT = PATH_BASE_URL
            + "/accounts/is_accounts?";
    /**
     * This string is identical to PATH_FRIENDS_BATCH_ADD further down; both names reach the same
     * batch_add endpoint, so a change to one path must be made to both.
     */
    public final static String PATH_REGISTER_ADD_FRIENDS = PATH_BASE_URL
            + "/friends/batch_add?";
    public final static String PATH_REGISTER_AUTH_COUNT = PATH_BASE_URL
            + "/accounts/auth_account?";
    /**
     * Has no "?" suffix, unlike most of the registration paths, so parameters cannot simply be
     * appended as a query string.
     */
    public final static String PATH_REGISTER_MAKEUP = PATH_BASE_URL
            + "/accounts/perfect_basic";
    /**
     * Ends with "/", so an id or sub-path is appended directly, e.g. PATH_GOODS + "42" yields the
     * root plus "/goods/42". PATH_GOODS_MALL and the other goods paths below are written out in
     * full rather than built from this constant.
     */
    public static final String PATH_GOODS = PATH_BASE_URL + "/goods/";
    public final static String PATH_COMPLAINS = PATH_BASE_URL + "/complains";
    /**
     * quiet, unquiet, top and untop share the shape "/express_orders/%s/<action>?", each taking
     * one order id through String.format.
     */
    public final static String PATH_EXP_QUIET = PATH_BASE_URL
            + "/express_orders/%s/quiet?";
    public final static String PATH_EXP_UNQUIET = PATH_BASE_URL
            + "/express_orders/%s/unquiet?";
    public final static String PATH_EXP_TOP = PATH_BASE_URL
            + "/express_orders/%s/top?";
    public final static String PATH_EXP_UNTOP = PATH_BASE_URL
            + "/express_orders/%s/untop?";
    public final static String PATH_ACCOUNTS_PROFILE = PATH_BASE_URL
            + "/accounts/profile?";
    public final static String PATH_FRIENDS_REQUESTS = PATH_BASE_URL
            + "/friends/request?";
    /**
     * Four list endpoints named received, receiving, sended and sending, the same four states as
     * the BOX_ codes further down.
     */
    public final static String PATH_EXP_REVEIVED = PATH_BASE_URL
            + "/express_orders/received?";
    public final static String PATH_EXP_REVEIVING = PATH_BASE_URL
            + "/express_orders/receiving?";
    public final static String PATH_EXP_SENDED = PATH_BASE_URL
            + "/express_orders/sended?";
    public final static String PATH_EXP_SENDING = PATH_BASE_URL
            + "/express_orders/sending?";
    /**
     * The last path segments here, "to_received" and "to_sended", are the same text as
     * OPRATION_TO_RECEIVED and OPRATION_TO_SENDED below.
     */
    public final static String PATH_EXP_TO_RECEIVED = PATH_BASE_URL
            + "/express_orders/%s/to_received?";
    public final static String PATH_EXP_TO_SENT = PATH_BASE_URL
            + "/express_orders/%s/to_sended?";
    /**
     * Both goods_orders paths use the root's "/goods_orders" prefix; PATH_GOODS_DOWNLOAD ends in
     * "/" so an id can be appended to it.
     */
    public final static String PATH_GOODS_ORDER_BY = PATH_BASE_URL
            + "/goods_orders/batch_sort?";
    public final static String PATH_GOODS_DOWNLOAD = PATH_BASE_URL
            + "/goods_orders/";
    /**
     * The invite page and the three agreement pages below are full URLs on a separate web host,
     * not built from PATH_BASE_URL, so they do not move with the API root.
     */
    public final static String PATH_GET_INVITE = "http://www.sudalink.example/invite_code/media/application.html";
    public final static String PATH_MYACCOUNT = PATH_BASE_URL
            + "/accounts/mine?";
    /** 账户协议 */
    public final static String PATH_USER_AGREEMENT = "http://www.sudalink.example/agreement/user.html";
    /** 禁运、违禁品协议 */
    public final static String PATH_FORBID_AGREEMENT = "http://www.sudalink.example/agreement/forbid.html";
    /** 配送员协议 */
    public final static String PATH_EXPRESSOR_AGREEMENT = "http://www.sudalink.example/agreement/expressor.html";
    /**
     * PATH_INVITE is the collection URL with no "?"; the three invite_codes variants below carry
     * their own "?" for query parameters.
     */
    public final static String PATH_INVITE = PATH_BASE_URL + "/invite_codes";
    public final static String PATH_INVITE_SEND_CODE = PATH_BASE_URL
            + "/invite_codes/send_code?";
    public final static String PATH_INVITE_FETCH_CODES = PATH_BASE_URL
            + "/invite_codes/fetch_codes?";
    public final static String PATH_INVITE_AVAILABLE_COUNT = PATH_BASE_URL
            + "/invite_codes/available_count?";
    /**
     * PATH_BLACK_LIST has no "?"; the add and del variants end in "?" and take their parameters as
     * a query string.
     */
    public final static String PATH_BLACK_LIST = PATH_BASE_URL + "/black_list";
    public final static String PATH_BLACK_LIST_ADD = PATH_BASE_URL
            + "/black_list/add?";
    public final static String PATH_BLACK_LIST_DEL = PATH_BASE_URL
            + "/black_list/del?";
    /**
     * PATH_ARROUND and PATH_LOCATE further down share the "/arround" prefix; only PATH_ARROUND
     * takes a query string directly.
     */
    public final static String PATH_ARROUND = PATH_BASE_URL + "/arround?";
    public final static String PATH_SEARCH = PATH_BASE_URL + "/search?";
    public static final String PATH_FEEDBACKS = PATH_BASE_URL + "/feedbacks";
    /**
     * PATH_RANKLIST is the bare "/ranklist" root; the five ranking lists and the setting path
     * below sit under it and each end in "?".
     */
    public final static String PATH_RANKLIST = PATH_BASE_URL + "/ranklist";
    public final static String PATH_RANKLIST_RICHMAN = PATH_BASE_URL
            + "/ranklist/cent_rank?";
    public final static String PATH_RANKLIST_CLEANER = PATH_BASE_URL
            + "/ranklist/cleaner?";
    public final static String PATH_RANKLIST_GOODMAN = PATH_BASE_URL
            + "/ranklist/goodman_rank?";
    public final static String PATH_RANKLIST_PICKER = PATH_BASE_URL
            + "/ranklist/goods_crazy?";
    public final static String PATH_RANKLIST_RUNNER = PATH_BASE_URL
            + "/ranklist/fleet_footed?";
    public final static String PATH_RANKLIST_SETTING = PATH_BASE_URL
            + "/ranklist/setting?";
    public static final String PATH_LOCATE = PATH_BASE_URL + "/arround/locate";
    public final static String PATH_FRIENDS_NEW_FRIENDS = PATH_BASE_URL
            + "/friends/new_friends?";
    /**
     * PATH_FRIENDS is the collection; confirm, add and batch_add follow with "?" suffixes, and
     * batch_add repeats PATH_REGISTER_ADD_FRIENDS exactly.
     */
    public final static String PATH_FRIENDS = PATH_BASE_URL + "/friends";
    public static final String PATH_ACCOUNT_COURIER_AUTH = PATH_BASE_URL
            + "/accounts/courier_auth";
    public final static String PATH_FRIENDS_CONFIRM = PATH_BASE_URL
            + "/friends/confirm?";
    public final static String PATH_FRIENDS_ADD = PATH_BASE_URL
            + "/friends/add?";
    public final static String PATH_FRIENDS_BATCH_ADD = PATH_BASE_URL
            + "/friends/batch_add?";
    public final static String PATH_REGISTER_EXPRESS_COMPANIES = PATH_BASE_URL
            + "/express_companies?";
    /**
     * Every "/cents" path ends in "?", including the bare collection PATH_CENTS, so parameters can
     * be appended directly to any of them.
     */
    public final static String PATH_CENTS_NEW = PATH_BASE_URL + "/cents/new?";
    public final static String PATH_CENTS = PATH_BASE_URL + "/cents?";
    public final static String PATH_CENTS_PASS = PATH_BASE_URL
            + "/cents/pass?";
    public final static String PATH_CENTS_AGREE = PATH_BASE_URL
            + "/cents/agree_request?";
    public final static String PATH_CENTS_UNIONPAY_STATUS = PATH_BASE_URL
            + "/cents/get_unionpay_status?";
    public final static String PATH_CENTS_PURCHASE = PATH_BASE_URL
            + "/cents/purchase?";
    public final static String PATH_APPOINTMENTS = PATH_BASE_URL
            + "/appointments/";// 请求列表
    public final static String PATH_REQ_RECEIVED = PATH_BASE_URL
            + "/appointments/received?";
    public final static String PATH_REQ_SENT = PATH_BASE_URL
            + "/appointments/sended?";
    /**
     * The appointment templates take one appointment id through %s in the shape
     * "/appointments/%s/<action>?"; PATH_REQ_DELETE differs by ending right after the id.
     */
    public final static String PATH_REQ_RESPOND = PATH_BASE_URL
            + "/appointments/%s/respond?";
    public final static String PATH_REQ_TOP = PATH_BASE_URL
            + "/appointments/%s/top?";
    public final static String PATH_REQ_UNTOP = PATH_BASE_URL
            + "/appointments/%s/untop?";
    public final static String PATH_REQ_REFUSE = PATH_BASE_URL
            + "/appointments/%s/refuse?";
    public final static String PATH_REQ_CANCEL = PATH_BASE_URL
            + "/appointments/%s/cancel?";
    public final static String PATH_REQ_DELETE = PATH_BASE_URL
            + "/appointments/%s?";
    public final static String PATH_REQ_QUIET = PATH_BASE_URL
            + "/appointments/%s/quiet?";
    public final static String PATH_REQ_UNQUIET = PATH_BASE_URL
            + "/appointments/%s/unquiet?";
    public final static String PATH_ACCUSATIONS = PATH_BASE_URL
            + "/accusations";
    /**
     * PATH_MY_POINT and PATH_ACCOUNTS_MY_POINT further down are equal strings, so either name
     * reaches the same endpoint.
     */
    public final static String PATH_MY_POINT = PATH_BASE_URL
            + "/accounts/my_point?";
    public final static String PATH_MY_POINTS = PATH_BASE_URL
            + "/accounts/my_points?";
    /***************************************** account **************************************/
    public final static String PATH_ACCOUNTS = PATH_BASE_URL + "/accounts/";
    /**
     * PATH_ACCOUNTS above ends in "/" for appending an account id or sub-path; the constants from
     * here on spell their sub-paths out in full.
     */
    public final static String PATH_ACCOUNTS_MY_POINT = PATH_BASE_URL
            + "/accounts/my_point?";
    public final static String PATH_ACCOUNTS_MY_CENT = PATH_BASE_URL
            + "/accounts/my_cent?";
    public final static String PATH_ACCOUNTS_MY_COLLECTION = PATH_BASE_URL
            + "/accounts/my_collection?";
    /**
     * Templates keyed by an account id: fans, follow, followers, unfollow and published each take
     * the id through %s.
     */
    public final static String PATH_ACCOUNTS_FANS = PATH_BASE_URL
            +"/accounts/%s/fans?";
    public final static String PATH_ACCOUNTS_FOLLOW = PATH_BASE_URL
            + "/accounts/%s/follow?";
    public final static String PATH_ACCOUNTS_RESET_PASSWORD = PATH_BASE_URL
            + "/accounts/reset_password?";
    public final static String PATH_ACCOUNTS_FOLLOWERS = PATH_BASE_URL
            + "/accounts/%s/followers?";
    public final static String PATH_ACCOUNTS_UNFOLLOW = PATH_BASE_URL
            + "/accounts/%s/unfollow?";
    public final static String PATH_ACCOUNTS_GOODS = PATH_BASE_URL
            + "/accounts/%s/published?";
    public final static String PATH_ACCOUNTS_ALERT_TEL = PATH_BASE_URL
            + "/accounts/alert_tel?";
    public final static String PATH_ACCOUNTS_VALIDATE_OLD_PHONE = PATH_BASE_URL
            + "/accounts/validate_old_phone?";
    /**
     * No "?" suffix, so unlike the neighbouring account paths it cannot take appended query
     * parameters as written.
     */
    public final static String PATH_ACCOUNTS_ALERT_BASIC_INFO = PATH_BASE_URL
            + "/accounts/alert_basic_info";
    /**
     * Sits directly under the API root rather than under "/accounts", even though it is grouped
     * with the account paths.
     */
    public final static String PATH_ACCOUNT_LOGOUT = PATH_BASE_URL
            + "/logout?";
    public final static String PATH_ACCOUNT_AUTH_INFO = PATH_BASE_URL
            + "/accounts/auth_info?";
    /******************************* goods **************************/
    public static final String PATH_GOODS_MALL = PATH_BASE_URL
            + "/goods/mall";
    /**
     * The mall and recom paths have no "?"; the other goods paths end in "?".
     */
    public static final String PATH_GOODS_RECOMMEND = PATH_BASE_URL
            + "/goods/recom";
    public static final String PATH_GOODS_SHARE = PATH_BASE_URL
            + "/goods/share?";
    public static final String PATH_GOODS_COMMENT = PATH_BASE_URL
            + "/goods/evaluate?";
    public static final String PATH_GOODS_COMMENTS = PATH_BASE_URL
            + "/goods/evaluations?";
    /**
     * PATH_GOODS_LIKE and PATH_GOODS_PRAISE are equal strings; both reach "/goods/praise?".
     */
    public static final String PATH_GOODS_LIKE = PATH_BASE_URL
            + "/goods/praise?";
    public static final String PATH_GOODS_ORDERS = PATH_BASE_URL
            + "/goods/orders?";
    public static final String PATH_GOODS_ORDER = PATH_BASE_URL
            + "/goods/update_order?";
    public static final String PATH_GOODS_PURCHASE = PATH_BASE_URL
            + "/goods/purchase?";
    public static final String PATH_GOODS_PURCHASE_CONFIRM = PATH_BASE_URL
            + "/goods/purchase_confirm?";
    /**
     * "/goods/goods_purchase" is a different path from PATH_GOODS_PURCHASE's "/goods/purchase?",
     * and it has no "?".
     */
    public static final String PATH_GOODS_GOODS_PURCHASE = PATH_BASE_URL
            + "/goods/goods_purchase";
    public static final String PATH_GOODS_GOODS_PURCHASE_CONFIRM = PATH_BASE_URL
            + "/goods/goods_purchase_confirm?";
    public static final String PATH_GOODS_PURCHASED_GOODS = PATH_BASE_URL
            + "/goods/purchased_goods?";
    public static final String PATH_GOODS_PRAISE = PATH_BASE_URL
            + "/goods/praise?";
    public static final String PATH_GOODS_MARK = PATH_BASE_URL
            + "/goods/collect?";
    /**
     * unevaluate, unpraise and uncollect use the same "/goods/" prefix as the evaluate, praise and
     * collect paths above.
     */
    public static final String PATH_GOODS_UNEVALUATE = PATH_BASE_URL
            + "/goods/unevaluate?";
    public static final String PATH_GOODS_UNPRAISE = PATH_BASE_URL
            + "/goods/unpraise?";
    public static final String PATH_GOODS_UNMARK = PATH_BASE_URL
            + "/goods/uncollect?";
    /***************************************** activities **************************************/
    public static final String PATH_ACTIVITIES = PATH_BASE_URL + "/activities/";
    /**
     * PATH_ACTIVITIES ends in "/" for appending an id; the named activity paths that follow are
     * spelled out in full.
     */
    public static final String PATH_ACTIVITIES_PUBLISHED = PATH_BASE_URL
            + "/activities/published?";
    public static final String PATH_ACTIVITIES_FANS = PATH_BASE_URL
            + "/activities/fans?";
    public static final String PATH_ACTIVITIES_FOLLOWERS = PATH_BASE_URL
            + "/activities/followers?";
    public static final String PATH_ACTIVITIES_FOLLOWING = PATH_BASE_URL
            + "/activities/following?";
    public static final String PATH_ACTIVITIES_NEW_MESSAGES = PATH_BASE_URL
            + "/activities/new_messages?";
    public static final String PATH_ACTIVITIES_HOT_TAGS = PATH_BASE_URL
            + "/activities/hot_tags?";
    public static final String PATH_ACTIVITIES_MESSAGES = PATH_BASE_URL
            + "/activities/messages?";
    public static final String PATH_ACTIVITIES_EMPTY_MESSAGE = PATH_BASE_URL
            + "/activities/empty_messages?";
    public static final String PATH_ACTIVITIES_SEARCH = PATH_BASE_URL
            + "/activities/search?";
    public static final String PATH_ACTIVITIES_PUBLISH_GOODS = PATH_BASE_URL
            + "/activities/publish_goods?";
    /**
     * The share, praise, collect and their reverse paths take one activity id through %s, e.g.
     * String.format(PATH_ACTIVITIES_PRAISE, 5) ends with "/activities/5/praise?".
     */
    public static final String PATH_ACTIVITIES_SHARE = PATH_BASE_URL
            + "/activities/%s/share?";
    public static final String PATH_ACTIVITIES_PRAISE = PATH_BASE_URL
            + "/activities/%s/praise?";
    public static final String PATH_ACTIVITIES_MARK = PATH_BASE_URL
            + "/activities/%s/collect?";
    public static final String PATH_ACTIVITIES_UNPRAISE = PATH_BASE_URL
            + "/activities/%s/unpraise?";
    public static final String PATH_ACTIVITIES_UNMARK = PATH_BASE_URL
            + "/activities/%s/uncollect?";

    /***************************************** comments **************************************/
    public static final String PATH_COMMENTS = PATH_BASE_URL + "/comments/";

    /**
     * Capitalised "Qrcode", unlike the lower-case keys elsewhere; string comparisons against it
     * are case-sensitive.
     */
    public final static String EXPRESS_QR_CODE = "Qrcode";
    public final static String EXPRESS_TYPE = "express_type";

    /**
     * 1008 fills the gap between START_FOR_RESULT_CAMERA_GOODS (1007) and
     * START_FOR_RESULT_ID_FRONT (1009) in the START_FOR_RESULT_ block further down, so those codes
     * stay distinct.
     */
    public final static int START_FOR_RESULT_AVATAR = 1008;

    /** 当前请求码--关键字（String） */
    public final static String REQUEST_CODE = "request_code";

    // /////////////////////////////////////////////////////////////////////////////////
    /** Json模块start ------------------------------**/

    public final static String JSON_NODE = "json_node";
    /** 我 */
    public final static String JSON_FROM_ME = "from_me";
    /** 开关状态 */
    public final static String JSON_USED_STATE = "used_state";

    public final static String JSON_SCOPE_TYPE = "scope_type";
    public final static String JSON_EXCEED_RATIO = "exceed_ratio";
    /***
     * 请求发起用户
     */
    public final static String JSON_REQUEST_ACCOUNT_IDS = "request_account_ids";
    /**
     * JSON field names must match the server's keys exactly, character for character, because JSON
     * lookups are case- and spelling-sensitive.
     */
    public final static String JSON_REQ_FROM = "request_from";
    public final static String JSON_REQ_TYPE = "request_type";
    public final static String JSON_REQ_TO = "request_to";
    /**
     * 开关状态
     */
    public final static String JSON_AUTH_SETTING = "auth_setting";

    public final static String JSON_EXPRESS_INFO = "express_info";
    public final static String JSON_EXPRESS_ORDERS = "express_orders";
    public final static String JSON_LOGISTIC = "logistic";

    public final static String JSON_HAS_PAPER = "has_paper";
    public final static String JSON_HAS_GOODS = "has_goods";
    public final static String JSON_HAS_STORED = "has_stored";

    public final static String JSON_FTIME = "ftime";
    public final static String JSON_MSG = "msg";
    public final static String JSON_TEL = "tel";
    public final static String JSON_IS_CHECK = "is_check";
    public final static String JSON_IS_AGREED = "is_agreed";

    /**
     * Generic keys such as "id", "name" and "type" are used across many response objects, so the
     * same constant serves several payloads.
     */
    public final static String JSON_ID = "id";
    public final static String JSON_NAME = "name";
    public final static String JSON_AREA_CODE = "area_code";
    public final static String JSON_TN = "tn";
    public final static String JSON_COUNT = "count";
    public final static String JSON_CONTACT_ID = "contact_id";
    public final static String JSON_CONTACT_IDS = "contact_ids";
    public final static String JSON_CONTACT_NAME = "contact_name";
    public final static String JSON_CONTACT_GENDER = "contact_gender";
    public final static String JSON_CONTACT_ADDRS = "contact_addrs";
    public final static String JSON_CONTACT_TELS = "contact_tels";
    public final static String JSON_EXP_COMP_ID = "express_company_id";
    public final static String JSON_EXPRESS_COMPANY = "express_company_name";
    public final static String JSON_EXPRESS_CODE = "express_code";
    public final static String JSON_TEL_TYPE = "tel_type";
    public final static String JSON_REMARK_NAME = "remark_name";
    public final static String JSON_GOODS_PICTURE = "goods_picture";
    public final static String JSON_GOODS_COVER = "goods_cover";
    public final static String JSON_FRIEND = "friend";
    public final static String JSON_TOTAL_COUNT = "total_count";
    public final static String JSON_RECEIVED_COUNT = "recevied_count";
    public final static String JSON_DELIVERY_COUNT = "delivery_count";

    /**
     * JSON_ERROR and JSON_STATUS_ERROR further down are both "error", one naming a key and the
     * other a value of the status field.
     */
    public final static String JSON_ERROR_CODE = "error_code";
    public final static String JSON_ERROR = "error";
    public final static String JSON_DETAIL = "detail";
    public final static String JSON_CONTENT = "content";
    public final static String JSON_URL = "url";
    /**
     * JSON_Q and JSON_SEARCH_QUERY are both "q"; either name produces the same key.
     */
    public final static String JSON_Q = "q";
    public final static String JSON_TAGS = "tags";
    public final static String JSON_NUMBER = "number";
    public final static String JSON_PASSWORD = "password";
    public final static String JSON_PASSWORD_CONFIRM = "password_confirm";
    public final static String JSON_OLD_PASSWORD = "old_password";
    public final static String JSON_SECURITY_CODE = "security_code";
    public final static String JSON_UDID = "udid";
    public final static String JSON_AUTH_TOKEN = "auth_token";
    public final static String JSON_DESC = "desc";
    public final static String JSON_CODE = "code";
    /**
     * Field named to go with the EXAMINE_STATUS_ codes 0 to 3 defined further down.
     */
    public final static String JSON_EXAMINE_STATUS = "examine_status";

    public final static String JSON_ORDER_ID = "order_id";
    public final static String JSON_COMPLETED_STEP = "completed_step";
    public final static String JSON_HAS_CLAIMED = "has_claimed";
    public final static String JSON_HAS_CARRIER = "has_carrier";
    public final static String JSON_NEED_GP = "need_gp";
    public final static String JSON_SENDER_TELS = "sender_tels";
    public final static String JSON_RECEIVER_TELS = "receiver_tels";
    public final static String JSON_ARROUND_ACCOUNT_IDS = "accound_account_ids";
    public final static String JSON_ACCOUNT_ID = "account_id";
    public final static String JSON_CURRENT_ACCOUNT_ID = "current_account_id";
    public final static String JSON_ADDRESS = "address";
    public final static String JSON_MESSAGES = "messages";
    public final static String JSON_LOCATION = "location";
    public final static String JSON_DISTAINCE = "distance";

    public final static String JSON_TEL_CALL = "tel_call";
    public final static String JSON_TEL_MSG = "tel_msg";
    public final static String JSON_MALL_TYPE = "mall_type";
    public final static String JSON_RANK_ALLOWABLE = "rank_allowable";
    public final static String JSON_USERNAME = "username";
    public final static String JSON_COMPANY = "company";
    public final static String JSON_GOODS_COUNT = "goods_count";
    public final static String JSON_RECEIVER = "receiver";
    public final static String JSON_RECEIVER_ID = "receiver_id";
    public final static String JSON_RECEIVER_ADDR = "receiver_addr";
    public final static String JSON_SERVICE_TEL = "service_tel";
    public final static String JSON_PAYER = "payer";
    public final static String JSON_POSTAGE = "postage";
    public final static String JSON_IS_QUIET = "is_quiet";
    public final static String JSON_SENDER = "sender";
    public final static String JSON_SENDER_NAME = "sender_name";
    public final static String JSON_SENDER_ADDR = "sender_addr";
    public final static String JSON_RECEIVER_NAME = "receiver_name";
    public final static String JSON_REMARK = "remark";
    public final static String JSON_ORDER_NUMBER = "order_number";
    public final static String JSON_POST_PAYMENT = "postage_payment";
    public final static String JSON_PAYMENT = "payment";
    public final static String JSON_FRIEND_TEL = "friend_tel";
    public final static String JSON_REQUESTABLE = "requestable";
    public final static String JSON_SENDABLE = "sendable";
    public final static String JSON_DOWNLOADABLE = "downloadable";
    public final static String JSON_BOX = "box";
    public final static String JSON_INVITE_CODES = "invite_codes";
    public final static String JSON_INVITE_CODE = "invite_code";
    public final static String JSON_PAPER_IMG = "paper_img";
    public final static String JSON_MADE_AT = "made_at";
    public final static String JSON_MADE_IN = "made_in";
    public final static String JSON_BRAND = "brand";
    public final static String JSON_MATERIAL = "material";
    public final static String JSON_HAS_APPT = "has_appt";
    public final static String JSON_IS_PROTECTED = "is_protected";
    public final static String JSON_TRADE_REMARK = "trade_remark";

    public final static String JSON_ADDR = "addr";
    public final static String JSON_TYPE = "type";
    public final static String JSON_COMPANY_NAME = "company_name";
    public final static String JSON_RECEIVER_TEL = "receiver_tel";
    public final static String JSON_COORDINATE = "coordinate";
    public final static String JSON_PAYMENT_INFO = "payment_info";
    public final static String JSON_HAS_PRAISED = "has_praised";
    public final static String JSON_HAS_SHARED = "has_shared";
    /**
     * These flag-style keys hold per-item booleans in the payload; the constant only names the
     * key, not its type.
     */
    public static final String JSON_IS_DEAL = "is_deal";
    /** STICK_TOP **/
    public static final String JSON_STICK_TOP = "is_toped";

    public final static String JSON_ACCOUNT = "account";
    public final static String JSON_ACCOUNT_SETTING = "account_setting";
    public final static String JSON_ACCUSATED_ID = "accusated_id";
    public final static String JSON_ACCUSATED_OTHER_REASON = "other_reason";
    public final static String JSON_ACCUSATED_REASON = "accusated_reason";
    public final static String JSON_ACCUSATED_TYPE = "accusated_type";
    public final static String JSON_APPOINTMENT = "appointment";
    public final static String JSON_APPOINTMENTS = "appointments";
    public final static String JSON_BLACK_LIST = "black_list";
    public final static String JSON_BUSINESS_DOMAINS = "business_domains";
    public final static String JSON_CENT = "cent";
    /**
     * JSON_CENT_PASS_ID and the later cent keys share the "cent" prefix with JSON_CENT but are
     * separate fields.
     */
    public final static String JSON_CENT_PASS_ID = "cent_pass_id";
    public final static String JSON_CODES = "codes";
    public final static String JSON_COMPLAIN_ID = "complain_id";
    public final static String JSON_COMPLAIN_REASON = "complain_reason";
    public final static String JSON_COMPLAIN_TYPE = "complain_type";
    public final static String JSON_CONDITIONS = "conditions";
    public final static String JSON_CONSTELLATION = "constellation";
    public final static String JSON_CONTACTS = "contacts";
    public final static String JSON_CONTACT_TAG = "contact_tag";
    /**
     * JSON_CON_IS_DELETED is "is_deleted" while JSON_IS_DELETED further down is "is_delete"; they
     * name different keys and cannot replace each other.
     */
    public final static String JSON_CON_IS_DELETED = "is_deleted";
    public final static String JSON_CORRDINATE = "corrdinate";
    public final static String JSON_DATA = "data";
    /**
     * JSON_DESCRIPTION and JSON_DISCRIPTION are the same string, so either constant reads the same
     * field.
     */
    public final static String JSON_DESCRIPTION = "description";
    public final static String JSON_DISCRIPTION = "description";
    public final static String JSON_DISTRICT = "district";
    public final static String JSON_DOWNLOAD_URL = "download_url";
    public final static String JSON_EASEMOB_PASSWORD = "easemob_password";
    public final static String JSON_EASEMOB_UID = "easemob_uid";
    public final static String JSON_EVALUATE_LEVEL = "evaluate_level";
    public final static String JSON_EVALUATE_SCORE = "evaluate_score";
    /**
     * "expires_in", "expires_at" (JSON_EXPIRE_AT) and "expired_at" (JSON_EXPIRED_AT) are three
     * distinct keys.
     */
    public final static String JSON_EXPIRE_IN = "expires_in";
    public final static String JSON_EXPRESS_COMP = "express_company";
    public final static String JSON_EXPRESS_ORDER = "express_order";
    public final static String JSON_EXPRESS_ORDER_IDS = "express_order_ids";
    public final static String JSON_EXPRESS_PAPER = "express_paper";
    public final static String JSON_EXPRESS_SITES = "express_sites";
    public final static String JSON_GOODS = "goods";
    public final static String JSON_GOODS_PICTURES = "goods_pictures";
    public final static String JSON_GOODS_PRAISES_COUNT = "goods_praises_count";
    /**
     * JSON_ID_CARD_NUM and JSON_ID_NUMBER are both "id_card_num"; the two image keys for the card
     * sides differ.
     */
    public final static String JSON_ID_BACK = "id_card_back_img";
    public final static String JSON_ID_CARD_NUM = "id_card_num";
    public final static String JSON_ID_FRONT = "id_card_img";
    public final static String JSON_ID_NUMBER = "id_card_num";
    public final static String JSON_IS_COLLECTED = "is_collected";
    public final static String JSON_MINE_CONTACT = "mine_contact";
    public final static String JSON_NEED_CODE = "need_code";
    public final static String JSON_ORDER_STATUS = "order_status";
    public final static String JSON_ORDER_TYPE = "order_type";
    /**
     * "page" is also the value of JSON_SEARCH_PAGE and GET_DATA_PAGE, so all three produce the
     * same query key.
     */
    public final static String JSON_PAGE = "page";
    public final static String JSON_PASS_TYPE = "pass_type";
    public final static String JSON_PAY_INFO = "pay_info";
    public final static String JSON_PAY_WAY = "pay_way";
    public final static String JSON_PINYIN = "pinyin";
    public final static String JSON_QRCODE_LARGE = "qrcode_large";
    public final static String JSON_QRCODE_THUMB = "qrcode_thumb";
    public final static String JSON_READ_STATUS = "read_status";
    public final static String JSON_RECEIVER_INFO = "receiver_info";
    public final static String JSON_REQUEST_ACCEPTABLE = "request_acceptable";
    public final static String JSON_REQUEST_ID = "request_id";
    public final static String JSON_REQUEST_SCOPE = "request_scope";
    public final static String JSON_REQUEST_SCOPE_TAGS = "request_scope_tags";
    public final static String JSON_RESPONSE_ACCOUNT = "response_account";
    public final static String JSON_RES_STATUS = "response_status";
    /**
     * Search parameter names; JSON_SEARCH_PAGE and JSON_SEARCH_QUERY repeat JSON_PAGE and JSON_Q.
     */
    public final static String JSON_SEARCH_PAGE = "page";
    public final static String JSON_SEARCH_PER = "per";
    public final static String JSON_SEARCH_QUERY = "q";
    public final static String JSON_SEARCH_SCOPE = "scope";
    public final static String JSON_SEARCH_TYPE = "search_type";
    public final static String JSON_SECURITIED = "securitied";
    public final static String JSON_SENDER_AVATAR = "sender_avatar";
    public final static String JSON_SENDER_INFO = "sender_info";
    public final static String JSON_SHOP_URL = "shop_url";
    public final static String JSON_SHOW_CONDT = "show_condt";
    public final static String JSON_SIZE = "size";
    public final static String JSON_STAR_LEVEL = "star_level";
    public final static String JSON_TAG = "tag";
    public final static String JSON_TELS = "tels";
    public final static String JSON_TRADE = "trade";
    public final static String JSON_WEIGHT = "weight";
    public final static String JSON_ZIP_CODE = "zip_code";

    /** Json模块end ------------------------------**/

    /***************************************************************************************************************************************
     * TOKEN start
     *************************************************************/
    public final static String TOKEN_USER_BASIC = "basic_01";
    /**
     * Each TOKEN_ value is its base word plus a suffix: TOKEN_USER_BASIC is USER_BASIC + "_01" and
     * TOKEN_USER_EXPRESSOR is USER_EXPRESSOR + "_01".
     */
    public final static String USER_BASIC = "basic";
    public final static String TOKEN_USER_EXPRESSOR = "expressor_01";
    public final static String USER_EXPRESSOR = "expressor";
    public final static String TOKEN_USER_FRIEND05 = "friend_05";
    /**
     * TOKEN end *************************************************************
     *****************************************************************************************************/

    public final static String JSON_SITE_NAME = "site_name";
    public final static String JSON_POINT_LEVEL = "point_level";
    public final static String JSON_ACTIVE_BEHAVIOR = "active_behavior";

    /**
     * Key names for coordinates; the constants hold only the key strings, not numeric values.
     */
    public final static String MAP_LATITUDE = "latitude";
    public final static String MAP_LONGITUDE = "longitude";
    public final static String ORDER_BY = "order_by";
    /**
     * 11 is also ACTIVITY_RESULTCODE_SUCCESS, CONTACT_FOR_EXCHANGE_CENTS and
     * CONTACT_TYPE_BLACK_LIST, so it only identifies a setting result when compared inside its own
     * context.
     */
    public final static int REQUEST_RESULT_SETTING = 11;
    public final static String JSON_STATE = "state";
    /**
     * Two groups overlap here: RECEIVE/SENT/NEW (0, 1, 3) and STANDARD/CUSTOM/MAP (0, 1, 2).
     * RECEIVE equals STANDARD and SENT equals CUSTOM, so one switch cannot tell those groups
     * apart.
     */
    public final static int REQUEST_TYPE_RECEIVE = 0;// 收到点击
    public final static int REQUEST_TYPE_SENT = 1;// 发出点击
    public final static int REQUEST_TYPE_NEW = 3;// 新建
    public final static int REQUEST_TYPE_STANDARD = 0;// 普通请求点击
    public final static int REQUEST_TYPE_CUSTOM = 1;// 定制请求
    public final static int REQUEST_TYPE_MAP = 2;// 地图
    /**
     * CONTACTS_DETAIL 5, USER_DETAIL 6 and MARKET_WANT 4 extend the numbering past NEW's 3, so
     * these three do not collide with each other or with 0 to 3.
     */
    public final static int REQUEST_TYPE_CONTACTS_DETAIL = 5;
    public final static int REQUEST_TYPE_USER_DETAIL = 6;// 详情点击
    public final static int REQUEST_TYPE_MARKET_WANT = 4;

    /**
     * -1 lies outside the valid index range of any list, which starts at 0, so it cannot be
     * confused with a real position.
     */
    public final static int GET_DATA_FAIL_POSITION = -1;

    // / <summary>
    // / 普通用户
    // / </summary>
    // 0
    public final static int USER_NORMAL = 0;
    // / 1
    public final static int USER_EXAMINA = 1;
    // / <summary>
    // / 平台账号
    // / </summary>
    // / 2
    public final static int USER_LEDI = 2;
    // / 3
    public final static int USER_EXPRESS = 3;
    // / 4
    public final static int USER_FRIEND = 4;
    // / <summary>
    // / 站点
    // / </summary>
    // /5
    public final static int USER_STATION = 5;

    /**
     * One-character badges exist only for USER_LEDI (2), USER_FRIEND (4), USER_EXPRESS (3) and
     * USER_STATION (5); USER_NORMAL (0) and USER_EXAMINA (1) have none.
     */
    public final static String USER_LEDI_ABBR = "速";
    public final static String USER_FRIEND_ABBR = "友";
    public final static String USER_EXPRESS_ABBR = "快";
    public final static String USER_STATION_ABBR = "站";

    /**
     * ACCOUNT and ACCOUNT_NORMAL are both 0. The ACCOUNT_ scale 0 to 4 is separate from the USER_
     * scale 0 to 5: value 2 is USER_LEDI there but ACCOUNT_LEDI_EXPRESSOR here.
     */
    public final static int ACCOUNT = 0;
    public final static int ACCOUNT_NORMAL = 0;
    public final static int ACCOUNT_AUTHORITY = 1;
    public final static int ACCOUNT_LEDI_EXPRESSOR = 2;
    public final static int ACCOUNT_EXPRESSOR = 3;
    public final static int ACCOUNT_LEDI_OFFICIAL = 4;

    /**
     * Four black-list scopes numbered 0 to 3.
     */
    public final static int BLACK_REQUEST = 0;
    public final static int BLACK_EXPRESS = 1;
    public final static int BLACK_MESSAGE = 2;
    public final static int BLACK_MARKET = 3;
    /**
     * BOX
     */
    public final static int BOX_SENDING = 0;
    /**
     * BOX codes 0 to 3 follow the same order as box_type further down, so box_type[BOX_RECEIVING]
     * (index 2) is the receiving-box string.
     */
    public final static int BOX_SENT = 1;
    public final static int BOX_RECEIVING = 2;
    public final static int BOX_RECEIVED = 3;
    /**
     * MALE 1 and FEMALE 0 line up with gender_type (index 0 female, 1 male) and with the first two
     * entries of genddata, so either array can be indexed by these codes.
     */
    public final static int MALE = 1;
    public final static int FEMALE = 0;

    /**
     * With PAYMENT_ONLINE 1 and PAYMENT_CASH 2 below, payment modes run 0 to 2.
     */
    public final static int PAYMENT_MONTH = 0;// 月结

    /**
     * The four follow codes use distinct values 0 to 3, so unlike many groups here they can share
     * one switch.
     */
    public final static int FOLLOW_SEARCH_TYPE_FANS = 0;
    public final static int FOLLOW_SEARCH_TYPE_FOLLOWER = 1;
    public final static int FOLLOW_TYPE_FANS = 2;
    public final static int FOLLOW_TYPE_FOLLOWER = 3;
    public final static int PAYMENT_ONLINE = 1;// 线上支付
    public final static int PAYMENT_CASH = 2;// 线下现结
    /**
     * PAYER_RECEIVER 0 and PAYER_SENDER 1 form a separate two-value scale.
     */
    public final static int PAYER_RECEIVER = 0;
    public final static int PAYER_SENDER = 1;
    public final static int DOT_DATE = 2;

    // int
    public final static int DOT = 0;
    public final static int LINE = 1;

    /**
     * CONTACT_FOR codes run consecutively from 11 to 25; 11 collides with REQUEST_RESULT_SETTING
     * and other codes outside this group.
     */
    public final static int CONTACT_FOR_EXCHANGE_CENTS = 11;
    public final static int CONTACT_FOR_CHAT = 12;
    public final static int CONTACT_FOR_SHARE_GOODS = 13;
    public final static int CONTACT_FOR_SHARE_CARD = 14;
    public final static int CONTACT_FOR_EXP_COMPANY = 15;
    public final static int CONTACT_FOR_NEWEXP_SAVE = 16;
    public final static int CONTACT_FOR_DETAIL = 17;
    public final static int CONTACT_FOR_NEW_CONTACT = 18;
    public final static int CONTACT_FOR_CHAT_DETAIL = 19;
    public final static int CONTACT_FOR_CHAT_DETAIL_TOP = 20;
    public final static int CONTACT_FOR_CHAT_DETAIL_BLACK = 21;
    public final static int CONTACT_FOR_CHAT_DETAIL_CLEAR = 22;
    public final static int CONTACT_FOR_MODIFY_CONTACT = 23;
    public final static int CONTACT_FOR_NEWEXP_MODIFY = 24;
    public final static int CONTACT_FOR_DELETE_TEAM = 25;// 删除联系人弹框

    // for intercity
    public final static String CITY_DIST_PROVINCE = "city_dist_province";
    /**
     * Key names for the province, city, district, full name and zip code of a picked area.
     */
    public final static String CITY_DIST_CITY = "city_dist_city";
    public final static String CITY_DIST_DIST = "city_dist_dist";
    public final static String CITY_DIST_FULLNAME = "city_dist_fullname";
    public final static String CITY_DIST_ZIPCODE = "city_dist_zipcode";

    public final static int INVITE_CONTACT = 41;

    /**
     * CONTACT_TYPE_NEW_TEAM 0, EDIT_TEAM 1 and BLACK_LIST 11; CONTACT_TEAM_EDIT uses -1, outside
     * that set.
     */
    public static final int CONTACT_TYPE_NEW_TEAM = 0;
    public static final int CONTACT_TYPE_EDIT_TEAM = 1;
    public static final int CONTACT_TYPE_BLACK_LIST = 11;
    public static final int CONTACT_TEAM_EDIT = -1;
    /**
     * A leading zero makes an int literal octal in Java, so 01 equals 1, the same value as
     * CONTACT_TYPE_EDIT_TEAM; a literal such as 08 would not compile.
     */
    public static final int ADD_CONTACT = 01;

    /**
     * EXP_COMP_TYPE 0 and 1 form their own two-value scale.
     */
    public static final int EXP_COMP_TYPE_CONTACT = 0;
    public static final int EXP_COMP_TYPE_CHOOSE = 1;

    /**
     * ADDR_HOME 0 and ADDR_WORK 1 index address_type, whose entries are home then work.
     */
    public final static int ADDR_HOME = 0;
    public final static int ADDR_WORK = 1;
    public final static String JSON_ADDRESSES = "addresses";
    /**
     * JSON_BIZ_AREA and JSON_BUSINESS_DOMAIN are both "business_domain", differing from
     * JSON_BUSINESS_DOMAINS only by the plural "s".
     */
    public final static String JSON_BIZ_AREA = "business_domain";

    /*** 权限类型 */
    public final static int SETTING_AUTH_MARKET = 101;
    /**
     * The hundreds digit separates two permission groups: 101 to 104 and 201 to 207.
     */
    public final static int SETTING_AUTH_REQUEST_TYPE = 102;
    public final static int SETTING_AUTH_REQUEST_PERSON = 103;
    public final static int SETTING_AUTH_REQUEST = 104;
    public final static int SETTING_AUTH_REALNAME = 201;
    public final static int SETTING_AUTH_TEL = 202;
    public final static int SETTING_AUTH_ADDR = 203;
    public final static int SETTING_AUTH_FOL = 204;
    public final static int SETTING_AUTH_VIEW = 205;
    public final static int SETTING_AUTH_COMM = 206;
    public final static int SETTING_AUTH_SHARE = 207;

    /**
     * All START_FOR_RESULT_ codes are distinct: 1001 to 1013 (1008 is defined near the top), 1016,
     * 1017, 2001, 2002 and 8888.
     */
    public static final int START_FOR_RESULT_REGISTER = 1001;
    public static final int START_FOR_RESULT_BARCODE = 1002;
    public static final int START_FOR_RESULT_QRCODE = 1003;
    public static final int START_FOR_RESULT_CITY_DIST = 1004;
    public static final int START_FOR_RESULT_CITY_DIST_SENDER = 1005;
    public static final int START_FOR_RESULT_PHOTOS = 1006;
    public final static int START_FOR_RESULT_CAMERA_GOODS = 1007;
    public final static int START_FOR_RESULT_ID_FRONT = 1009;
    public final static int START_FOR_RESULT_ID_BACK = 1010;
    public final static int START_FOR_RESULT_ORDER_BY = 1011;
    public final static int START_FOR_RESULT_CASH_POINT = 1012;
    public final static int START_FOR_RESULT_SELECT_ONE_CONTACT = 1013;
    public final static int START_FOR_RESULT_EXPRESS = 2001;
    public final static int START_FOR_RESULT_EXPRESS_NEW = 2002;
    public final static int START_FOR_RESULT_PURCHASE = 1016;
    public final static int START_FOR_RESULT_LOGISTICS = 1017;
    /**
     * START_FOR_RESULT_LOGOUT 8888 sits next to TOKEN_IS_INVALID 8889 but the two are different
     * values.
     */
    public final static int START_FOR_RESULT_LOGOUT = 8888;

    /**
     * Key names; JSON_ECODE_EMPTY is a key string like the JSON_ constants, not an empty value.
     */
    public static final String TEMP_EXPRESS_INFO_OLD = "express_old";
    public final static String JSON_ECODE_EMPTY = "ecode_empty";

    /**
     * Eleven distance labels: index 0 is 100 m and index i from 1 to 10 is 500·i m, so index 4 is
     * 2000 m. The trailing comma adds no element. Arrays here are final references only; any
     * caller can still overwrite their elements for the whole process.
     */
    public final static String[] distdata = { "100米内", "500米内", "1000米内", "1500米内",
                                             "2000米内", "2500米内", "3000米内", "3500米内",
                                             "4000米内", "4500米内", "5000米内", };
    /**
     * Four identity options; the last entry means no restriction on identity.
     */
    public final static String[] idenreq = { "速达员", "快递员", "速达好友", "身份不限" };

    /**
     * Four options: three minimum star levels (3 and up, 4 and up, exactly 5) and a final no-limit
     * choice.
     */
    public final static String[] stardata = { "3星以上", "4星以上", "5星", "星级不限" };
    /**
     * Index 0 is the female form, 1 the male form and 2 means no restriction, matching FEMALE 0
     * and MALE 1.
     */
    public final static String[] genddata = { "女士", "先生", "性别不限" };
    /**
     * A drawable resource id used as the default portrait image for intimacy level 0.
     */
    public final static int DEFAULT_INTIMACY = R.drawable.portrait_intimate_0;
    /**
     * Two string resource ids, phone then mobile, matching TYPE_HOME_PHONE 0 and TYPE_WORK_MOBILE
     * 1.
     */
    public static final int[] number_type = { R.string.str_teltype_phone,
                                              R.string.str_teltype_mobile };
    /**
     * Home then work, indexed by ADDR_HOME 0 and ADDR_WORK 1.
     */
    public static final int[] address_type = { R.string.str_addrtype_home,
                                              R.string.str_addrtype_work };

    /**
     * Ten weights 1 to 10, so entry i holds i + 1.
     */
    public static final int[] weight_type = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    /**
     * Ten sizes from 10 to 100 in steps of 10, so entry i holds 10·(i + 1); index 4 gives 50.
     */
    public static final int[] size_type = { 10, 20, 30, 40, 50, 60, 70, 80, 90,
                                           100 };

    /**
     * JSON_EXPIRED_AT "expired_at" is distinct from the "expires_in" and "expires_at" keys.
     */
    public final static String JSON_EXPIRED_AT = "expired_at";

    /** * CONTACTS_TAG */
    public final static int EXPRESS_COMPANIES_TAG_ID = 0;

    /**
     * JSON_AVATAR, JSON_AVATAR_URL and JSON_AVATAR_THUMB below are three separate keys.
     */
    public final static String JSON_AVATAR = "avatar";
    public final static String JSON_AVATAR_URL = "avatar_url";
    public final static String JSON_CURRENT_CENT = "current_cent";
    public final static String JSON_CURRENT_PRICE = "current_price";
    public final static String JSON_CURRENT_COUNT = "current_count";
    public final static String JSON_EXPIRE_AT = "expires_at";
    public final static String JSON_PRICE = "price";
    public final static String JSON_ORIGINAL_PRICE = "original_price";
    public final static String JSON_GOODS_TYPE = "goods_type";
    public final static String JSON_TAKE_ADDRESS = "take_address";
    public final static String JSON_EVALUATIONS = "evaluations";
    public final static String JSON_ACCOUNT_TYPE = "account_type";
    public final static String JSON_ACCOUNT_NAME = "account_name";
    public final static String JSON_LENGTH = "length";
    public final static String JSON_OFFSET = "offset";
    public final static String JSON_QUANTITY = "quantity";
    public final static String JSON_QRTOKEN = "qrtoken";
    /**
     * The status field's value is compared against JSON_STATUS_OK "ok" or JSON_STATUS_ERROR
     * "error"; both are values, while JSON_STATUS is the key.
     */
    public final static String JSON_STATUS = "status";
    public final static String JSON_STATUS_OK = "ok";
    public final static String JSON_STATUS_ERROR = "error";
    public final static String JSON_ACTIVITIES = "activities";
    public final static String JSON_ACTIVITIES_COUNT = "activities_count";
    public final static String JSON_ACTIVITY_ID = "activity_id";
    public final static String JSON_ACTIVITY_TYPE = "activity_type";
    public final static String JSON_COMMENTS = "comments";
    public final static String JSON_COMMENT_COUNT = "comments_count";
    public final static String JSON_COMMENT_ID = "comment_id";
    public final static String JSON_CREATED_AT = "created_at";
    public final static String JSON_IS_READ = "is_read";
    public final static String JSON_MESSAGE = "message";
    public final static String JSON_MESSAGE_TYPE = "message_type";
    public final static String JSON_PICTURES = "pictures";
    public final static String JSON_PICTURE = "picture";
    public final static String JSON_PARENT_ID = "parent_id";
    /**
     * The Java name says like but the key string is "praisers_count", shared with no other
     * constant.
     */
    public final static String JSON_LIKE_COUNT = "praisers_count";
    public final static String JSON_IS_PRAISED = "is_parised";

    public final static String JSON_IDENTITY = "identity";
    public final static String JSON_NICKNAME = "nickname";
    public final static String JSON_BIO = "bio";
    public final static String JSON_GENDER = "gender";
    public final static String JSON_BIRTH_YEAR = "birth_year";
    public final static String JSON_BIRTH_MONTH = "birth_month";
    public final static String JSON_BIRTH_DAY = "birth_day";
    public final static String JSON_BUSINESS_DOMAIN = "business_domain";
    public final static String JSON_PROVINCE = "province";
    public final static String JSON_CITY = "city";
    public final static String JSON_AVATAR_THUMB = "avatar_thumb";
    public final static String JSON_AVAILABLE_COUNT = "available_count";
    public final static String JSON_PRAISERS = "praisers";
    public final static String JSON_FOLLOWING_COUNT = "following_count";
    public final static String JSON_FOLLOWER_COUNT = "follower_count";
    /**
     * JSON_FANS_COUNT and JSON_MSG_COUNT carry the "new_" prefix in their key strings, unlike the
     * following and follower counts.
     */
    public final static String JSON_FANS_COUNT = "new_fans_count";
    public final static String JSON_MSG_COUNT = "new_msg_count";
    public final static String JSON_ACCOUNTS = "accounts";
    public final static String JSON_ACCOUNTS_COUNT = "accounts_count";
    public final static String JSON_FOLLOW_STATE = "follow_state";

    public final static String JSON_VIDEO_URL = "video_url";
    public final static String JSON_HEIGHT = "height";
    public final static String JSON_IS_FOLLOWED = "is_followed";
    public final static String JSON_IS_BLACK = "is_black";
    public final static String JSON_IS_FRIEND = "is_friend";
    public final static String JSON_IS_OFFICIAL = "is_official";
    public final static String JSON_IS_VERIFIED = "is_verified";

    public final static String JSON_WIDTH = "width";
    public final static String JSON_STATE_DATAS = "state_datas";
    public final static String JSON_SCORE = "score";
    public final static String JSON_IS_SHARED = "is_shared";
    public final static String JSON_LOGO_URL = "logo_url";

    public final static String JSON_IS_COMMON = "is_common";
    public final static String JSON_IS_READED = "is_readed";

    public final static String JSON_GOODS_ID = "goods_id";
    public final static String JSON_SOURCE = "source";

    public final static String JSON_TELEPHONES = "telephones";
    /**
     * "is_delete", a different key from JSON_CON_IS_DELETED's "is_deleted".
     */
    public final static String JSON_IS_DELETED = "is_delete";
    public final static String JSON_REALNAME = "realname";
    public final static String JSON_GOODS_VIEW_TAGS = "goods_view_tags";
    public final static String JSON_GOODS_COMMENT_TAGS = "goods_comment_tags";
    public final static String JSON_GOODS_SHARE_TAGS = "goods_share_tags";
    public final static String JSON_GOODS_SHARE = "goods_share";
    public final static String JSON_GOODS_COMMENT = "goods_comment";
    public final static String JSON_GOODS_VIEW = "goods_view";
    public final static String JSON_CAN_EDIT = "can_edit";
    public final static String JSON_CAN_COMMENT = "can_comment";
    public final static String JSON_CAN_SHARE = "can_share";
    /**
     * "limit" is also GET_DATA_LIMIT, so both names produce the same key.
     */
    public final static String JSON_LIMIT = "limit";
    /** json interactive info **/
    public final static String JSON_CONTEXT = "context";
    public final static String JSON_REASON = "reason";
    /**
     * Key names for the id and type of a collected item.
     */
    public final static String JSON_COLLECTED_ID = "collected_id";// collected_id
    public final static String JSON_COLLECTED_TYPE = "collected_type";// collected_type

    public final static String JSON_ORIGINAL_ID = "original_id";
    public final static String JSON_MSG_TYPE = "msg_type";

    /**
     * INTERACTIVE_TYPE_NEW 501 and EARLIER 502 form their own range, apart from the other code
     * groups.
     */
    public static final int INTERACTIVE_TYPE_NEW = 501;
    public static final int INTERACTIVE_TYPE_EARLIER = 502;// 更多

    public final static String JSON_NUM = "num";
    public final static String JSON_ADDRS = "addrs";
    public final static String JSON_SCORES = "scores";
    public final static String JSON_BACK_LIST = "back_list";

    /** * for get data mode */
    public final static String GET_DATA_LIMIT = "limit";
    public final static String GET_DATA_PAGE = "page";
    /**
     * REFRESH 0 and MORE 1 pick between reloading a list and fetching the next page.
     */
    public final static int GET_DATA_TYPE_REFRESH = 0;
    public final static int GET_DATA_TYPE_MORE = 1;
    public final static String LIST_ITEMS = "list_items";

    /**
     * REGISTER codes run 100 to 113; 100 to 108 also appear as MENU_OPRATION_ codes and 101 to 104
     * as SETTING_AUTH_ codes, so these codes need their own context.
     */
    public static final int REGISTER_VERIFY_CODE = 100;
    public static final int REGISTER_SIGN_UP = 101;
    public static final int REGISTER_MAKEUP = 102;
    public static final int REGISTER_AUTH_ACCOUNT = 103;
    public static final int REGISTER_REAL_AUTH = 104;
    public static final int REGISTER_IS_ACCOUNT = 105;
    public static final int REGISTER_BATCH_ADD = 106;
    public static final int REGISTER_NEED_CODE = 107;
    public static final int REGISTER_EXPRESS_COMPANY = 108;
    public static final int REGISTER_LOGIN = 109;
    public static final int REGISTER_AUTHENTICATION = 110;
    public static final int REGISTER_COURIER_AUTH = 111;
    public static final int REGISTER_RESET_PASSWORD = 112;
    public static final int REGISTER_EXAMINATION = 113;

    /**
     * Review states 0 to 3: waiting, in progress, success and failure.
     */
    public final static int EXAMINE_STATUS_WAIT = 0;// 待审核
    public final static int EXAMINE_STATUS_ING = 1;// 审核中
    public final static int EXAMINE_STATUS_SUCCESS = 2;// 成功
    public final static int EXAMINE_STATUS_FAIL = 3;// 失败

    public static final String JSON_CONTACT = "contact";
    /**
     * The key is plain "timestamp", though the Java name ties it to contacts.
     */
    public final static String JSON_CONTACT_TIMESTAMP = "timestamp";

    // -------------------------------------------------------------PROCESS
    // CODE---------------------------------------//
    public static final int OPT_TYPE_CANCEL = 3001;
    /**
     * OPT_TYPE codes run 3001 to 3019 without gaps, and SCANNING_TYPE_ codes further down reuse
     * 3001 to 3004.
     */
    public static final int OPT_TYPE_DELETE = 3002;
    public static final int OPT_TYPE_ACCEPT = 3003;
    public static final int OPT_TYPE_REFUSE = 3004;
    public static final int OPT_TYPE_RESEND = 3005;
    public static final int OPT_TYPE_FORWARDING = 3006;
    public static final int OPT_TYPE_DETAIL = 3007;
    public static final int OPT_TYPE_LOGIN = 3008;
    public static final int OPT_TYPE_SIGH_UP = 3009;
    public static final int OPT_TYPE_TO_SENDED = 3010;
    public static final int OPT_TYPE_TO_RECEIVED = 3011;
    public static final int OPT_TYPE_GET_ALL_CONTACTS = 3012;
    public static final int OPT_TYPE_SETTING = 3013;
    public static final int OPT_TYPE_STICK_TOP = 3014;
    public static final int OPT_TYPE_CANCEL_TOP = 3015;
    public static final int OPT_TYPE_SET_QUIET = 3016;
    public static final int OPT_TYPE_CANCEL_QUIET = 3017;
    public static final int OPT_TYPE_SET_BLACK = 3018;
    public static final int OPT_TYPE_CANCEL_BLACK = 3019;
    /**
     * 9020 lies outside the 3001–3019 OPT_TYPE range, so it cannot collide with the other
     * operation codes.
     */
    public static final int OPT_TYPE_WELCOME_LOGIN = 9020;

    /**
     * Fifteen strings, one for each of OPT_TYPE 3001 to 3015 (cancel through cancel_top); the
     * quiet and black codes 3016 to 3019 have no string here.
     */
    public static final String OPRATION_CANCEL = "cancel";
    public static final String OPRATION_CANCEL_TOP = "cancel_top";
    public static final String OPRATION_STICK_TOP = "stick_top";
    public static final String OPRATION_DELETE = "delete";
    public static final String OPRATION_ACCEPT = "accept";
    public static final String OPRATION_REFUSE = "refuse";
    public static final String OPRATION_RESEND = "resend";
    public static final String OPRATION_FORWARDING = "forwarding";
    public static final String OPRATION_DETAIL = "detail";
    public static final String OPRATION_LOGIN = "login";
    public static final String OPRATION_SIGH_UP = "sigh_up";
    public static final String OPRATION_TO_SENDED = "to_sended";
    public static final String OPRATION_TO_RECEIVED = "to_received";
    public static final String OPRATION_GET_ALL_CONTACTS = "getallcontacts";
    public static final String OPRATION_SETTING = "setting";

    /**
     * Menu actions numbered 100 to 108 in pairs of set and cancel, apart from CANCEL, ACCEPT and
     * DELETE.
     */
    public final static int MENU_OPRATION_CANCEL = 100;
    public final static int MENU_OPRATION_ACCEPT = 101;
    public final static int MENU_OPRATION_QUIET = 102;
    public final static int MENU_OPRATION_QUIET_CANCEL = 103;
    public final static int MENU_OPRATION_TOP = 104;
    public final static int MENU_OPRATION_TOP_CANCEL = 105;
    public final static int MENU_OPRATION_DELETE = 106;
    public final static int MENU_OPRATION_TOBLACK = 107;
    public final static int MENU_OPRATION_TOBLACK_CANCEL = 108;

    /**
     * Each JSON_STAR_ value is the digit for its star count; the constants are declared out of
     * numeric order, with ONE last.
     */
    public final static String JSON_STAR_TWO = "2";
    public final static String JSON_STAR_THREE = "3";
    public final static String JSON_STAR_FOUR = "4";
    public final static String JSON_STAR_FIVE = "5";
    public final static String JSON_STAR_ONE = "1";
    /**
     * Complaint types 0 and 1, the same numbers as several other two-value groups.
     */
    public static final int COMPLAINT_TYPE_REQUEST = 0;
    public static final int COMPLAINT_TYPE_MARKET = 1;
    /**
     * List types 0 to 3 for the market; the next three use 101 to 103 and so cannot collide with
     * them.
     */
    public final static int MARKET_TYPE_FOLLOWING = 0;
    public final static int MARKET_TYPE_PUBLISHED = 1;
    public final static int MARKET_TYPE_NEW_FAN = 2;
    public final static int MARKET_TYPE_NEW_MESSAGE = 3;
    public final static int MARKET_TYPE_NEW = 101;
    public final static int MARKET_CREAT_GOODS = 102;
    public final static int MARKET_GOODS_DETAIL = 103;

    /**
     * Toolbar positions cover 0 to 4: request 0, express 1, message 2, market 3 and register 4
     * further down, declared out of order.
     */
    public final static int TOOLBAR_INDEX_MARKET = 3;
    public final static int TOOLBAR_INDEX_REQUEST = 0;
    public final static int TOOLBAR_INDEX_EXPRESS = 1;

    /**
     * Fragment types market 0, mall 1 and goods 2 further down.
     */
    public final static int FRAGMENT_TYPE_MARKET = 0;
    public final static int FRAGMENT_TYPE_MALL = 1;
    public static final int TOOLBAR_INDEX_MESSAGE = 2;
    public static final String FRAGMENT_POSITION = "fragment_position";
    public static final int FRAGMENT_TYPE_GOODS = 2;
    public static final int TOOLBAR_INDEX_REGISTER = 4;

    /**
     * TYPE_HOME_PHONE 0 and TYPE_WORK_MOBILE 1 index number_type.
     */
    public final static int TYPE_HOME_PHONE = 0;
    public final static int TYPE_WORK_MOBILE = 1;
    /**
     * The other TYPE_ codes use 201, 202 and 211 to 216, so they stay apart from the 0 and 1 phone
     * types.
     */
    public final static int TYPE_ADAPTER_MARKET = 201;
    public final static int TYPE_ADAPTER_MALL = 202;
    public final static int TYPE_VERIFY_MOBILE = 211;
    public final static int TYPE_FORGET_PASSWORD = 212;
    public final static int TYPE_MODIFY_PASSWORD = 213;
    public final static int TYPE_MODIFY_MOBILE = 214;
    public final static int TYPE_SEL_MY_ADDRESS = 215;
    public final static int TYPE_ABOUT_LEDI = 216;

    /**
     * EXPRESS_TYPE codes start at 1 and use the order sending, receiving, sended, received, while
     * BOX_ codes start at 0 and use sending, sent, receiving, received; EXPRESS_TYPE_RECEIVING - 1
     * is 1, the sent box, so these codes cannot index box_type.
     */
    public final static int EXPRESS_TYPE_SENDING = 1;
    public final static int EXPRESS_TYPE_RECEIVING = 2;
    public final static int EXPRESS_TYPE_SENDED = 3;
    public final static int EXPRESS_TYPE_RECEIVED = 4;
    public final static int EXPRESS_TYPE_NEW = 5;
    public final static int EXPRESS_TYPE_MODIFY = 6;
    public final static int EXPRESS_TYPE_GOODS_ONLY = 7;
    public final static int EXPRESS_TYPE_FROM_MALL = 8;
    public final static int EXPRESS_TYPE_FROM_REQUEST = 9;
    public final static int EXPRESS_TYPE_IN_REQUEST = 10;
    public final static int EXPRESS_TYPE_FROM_EXPCODE = 11;
    public final static int EXPRESS_TYPE_ONLY_READ = 12;

    /**
     * Key names for extra fields attached to a chat message.
     */
    public static final String MSG_EXT_TYPE = "msg_ext_type";
    public static final String MSG_EXT_GOODS_ID = "msg_ext_goods_id";
    public static final String MSG_EXT_CARD_ID = "msg_ext_card_id";
    public static final String MSG_EXT_CARD_AVATAR = "msg_ext_card_avatar";
    public static final String MSG_EXT_CARD_NAME = "msg_ext_card_name";
    public static final String MSG_EXT_CARD_TYPE = "msg_ext_card_type";
    public static final String MSG_EXT_CARD_STAR = "msg_ext_card_star";
    public static final String MSG_EXT_CONTENT = "msg_ext_content";

    /**
     * Message extension types numbered 1 to 9; 0 is not assigned.
     */
    public static final int MSG_EXT_TYPE_PICTURE = 1;
    public static final int MSG_EXT_TYPE_GOODS = 2;
    public static final int MSG_EXT_TYPE_CARD = 3;
    public static final int MSG_EXT_TYPE_GIF = 4;
    public static final int MSG_EXT_TYPE_PNG = 5;
    public static final int MSG_EXT_TYPE_APNG = 6;
    public static final int MSG_EXT_TYPE_WEBP = 7;
    public static final int MSG_EXT_TYPE_AWEBP = 8;
    public static final int MSG_EXT_TYPE_URL = 9;

    /**
     * Mall categories equipment 0 and expression 1, with 2 meaning all.
     */
    public final static int MALL_TYPE_EQUIPMENT = 0;// 设备
    public final static int MALL_TYPE_EXPRESSION = 1;
    public final static int MALL_TYPE_ALL = 2;

    /**
     * Five rankings numbered 0 to 4, the same count as the five ranking list paths.
     */
    public static final int RANK_TYPE_RICH = 0;
    public static final int RANK_TYPE_GOOD = 1;
    public static final int RANK_TYPE_RUNNER = 2;
    public static final int RANK_TYPE_CLEANER = 3;
    public static final int RANK_TYPE_PICKER = 4;
    /**
     * 8889 is one above START_FOR_RESULT_LOGOUT's 8888.
     */
    public final static int TOKEN_IS_INVALID = 8889;

    /**
     * Not final, so it is not inlined and is read at run time; it is shared process-wide state
     * that starts as an empty string and is lost when the process ends.
     */
    public static String CURRENT_USER_TOKEN = "";
    /**
     * Also a non-final static that starts as true and is shared by every class in the process that
     * reads or assigns it.
     */
    public static boolean TOKEN_IS_VALID = true;
    /**
     * The plain success and failure codes are 11 and 12; the four specific successes extend 11 to
     * 1101 to 1104.
     */
    public static final int ACTIVITY_RESULTCODE_SUCCESS = 11;
    public static final int ACTIVITY_RESULTCODE_FAIL = 12;
    public static final int ACTIVITY_RESULTCODE_SUCCESS_DELETE = 1101;
    public static final int ACTIVITY_RESULTCODE_SUCCESS_TOP = 1102;
    public static final int ACTIVITY_RESULTCODE_SUCCESS_MODIFY = 1103;
    public static final int ACTIVITY_RESULTCODE_SUCCESS_SHARE = 1104;

    /**
     * 2010 and 2011 tell a payment for a new order from one for an existing order.
     */
    public static final int PAY_FOR_NEW_ORDER = 2010;
    public static final int PAY_FOR_OLD_ORDER = 2011;
    /**
     * Name strings for three payment channels.
     */
    public static final String PAY_ZHIFUBAO = "zhifubao";
    public static final String PAY_WEIXIN = "weixinpay";
    public static final String PAY_YINLIAN = "yinlian";
    public static final String JSON_CURRENT_POINT = "current_point";
    /**
     * 3001 to 3004 repeat OPT_TYPE_CANCEL to OPT_TYPE_SET_QUIET's numbers, so scanning types must
     * not share a switch with operation codes.
     */
    public static final int SCANNING_TYPE_SINGLE = 3001;
    public static final int SCANNING_TYPE_BATCH = 3002;
    public static final int SCANNING_TYPE_NEW = 3003;
    public static final int SCANNING_TYPE_NEW_FRIEND = 3004;
    /**
     * Two postage labels; postage_type_string1 below holds the same two plus a third string.
     */
    public final static int[] postage_type_string = { R.string.str_express_fee_1,
                                                     R.string.str_express_fee_2, };
    public final static int[] postage_type_string1 = { R.string.str_express_fee_1,
                                                      R.string.str_express_fee_2,
                                                      R.string.str_express_fee_3, };
    /**
     * Female at index 0 and male at index 1, matching FEMALE and MALE.
     */
    public final static int[] gender_type = { R.string.str_gender_female,
                                             R.string.str_gender_male, };
    /**
     * Four box labels in the order sending, sent, receiving, received, matching BOX_ codes 0 to 3.
     */
    public final static int[] box_type = { R.string.express_str_sending_box,
                                          R.string.express_str_sended_box,
                                          R.string.express_str_receiving_box,
                                          R.string.express_str_received_box };

    /**
     * Twelve zero-padded month strings, so month m is at index m - 1; index 0 holds "01".
     */
    public final static String[] date_month = { "01", "02", "03", "04", "05",
                                               "06", "07", "08", "09", "10",
                                               "11", "12", };

    /**
     * Thirty-one zero-padded day strings, day d at index d - 1. The array does not limit the days
     * to the length of any month.
     */
    public final static String[] date_day = { "01", "02", "03", "04", "05",
                                             "06", "07", "08", "09", "10",
                                             "11", "12", "13", "14", "15",
                                             "16", "17", "18", "19", "20",
                                             "21", "22", "23", "24", "25",
                                             "26", "27", "28", "29", "30",
                                             "31", };

    /**
     * Five onboarding images in reverse order: index 0 holds navigation_page_05 and index 4 holds
     * page 01.
     */
    public final static int[] tour_img = { R.drawable.navigation_page_05,
                                          R.drawable.navigation_page_04,
                                          R.drawable.navigation_page_03,
                                          R.drawable.navigation_page_02,
                                          R.drawable.navigation_page_01, };

    /**
     * Thirteen two-character names joined without separators, so name k spans characters 2k to 2k
     * + 1. The string begins and ends with the same name, so index 12 repeats index 0's name.
     */
    public final static String constellation = "魔羯水瓶双鱼牡羊金牛双子巨蟹狮子处女天秤天蝎射手魔羯";
    /**
     * Twelve drawables in the same order as the first twelve names of constellation, so entry k is
     * the image for name k; name index 12 has no entry and needs index 0.
     */
    public final static int[] constellation_data = {
                R.drawable.constellation_capricorn_01,
                R.drawable.constellation_aquarius_02,
                R.drawable.constellation_pisces_03,
                R.drawable.constellation_aries_04,
                R.drawable.constellation_taurus_05,
                R.drawable.constellation_gemini_06,
                R.drawable.constellation_cancer_07,
                R.drawable.constellation_leo_08,
                R.drawable.constellation_virgo_09,
                R.drawable.constellation_libra_10,
                R.drawable.constellation_scorpio_11,
                R.drawable.constellation_sagittarius_12, };

    /**
     * Large versions of the same twelve images in the same order, so an index valid for
     * constellation_data selects the matching large image here.
     */
    public final static int[] constellation_data_big = {
                R.drawable.b_constellation_capricorn_01,
                R.drawable.b_constellation_aquarius_02,
                R.drawable.b_constellation_pisces_03,
                R.drawable.b_constellation_aries_04,
                R.drawable.b_constellation_taurus_05,
                R.drawable.b_constellation_gemini_06,
                R.drawable.b_constellation_cancer_07,
                R.drawable.b_constellation_leo_08,
                R.drawable.b_constellation_virgo_09,
                R.drawable.b_constellation_libra_10,
                R.drawable.b_constellation_scorpio_11,
                R.drawable.b_constellation_sagittarius_12, };
    /**
     * A nested enum is implicitly static, so the static modifier changes nothing. ordinal()
     * follows declaration order (FREE 0 to OTHER 4), so reordering constants changes any value
     * derived from ordinal.
     */
    public static enum TRADE_TYPE {
        FREE, POINT, CURRENCY, EXCHANGE, OTHER;
    };

    /** **物品状态 */
    public static enum GOODS_STATUS {
        /**
         * Three goods states; their ordinals 0 to 2 follow this declaration order.
         */
        WISH,
        POSTED,
        CAN_POST;
    };

    // / <summary>
    // / 支付模式
    // / </summary>
    public static enum POST_PAY {
        /**
         * Two payment modes; CURRENCY has ordinal 0 and POINT ordinal 1.
         */
        CURRENCY, POINT;
    };

    /** 分享、发布 */
    public static enum ACTIVITY_TYPE {
        /**
         * The trailing comma before the semicolon is legal and declares no extra constant, and the
         * semicolon after the closing brace is an empty declaration.
         */
        PUBLISH, SHARE,;
    };


}
