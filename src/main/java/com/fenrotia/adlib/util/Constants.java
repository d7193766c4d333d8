/*
 * Collects the string constants of the ad SDK and exposes each one only through a static getter.
 * They include parameter names, storage keys for each ad kind (splash, insert, floading, fixed,
 * fixed head, fixed foot), digit code strings, crypto names, an intent action, and log tags and
 * messages. Each ad kind repeats the same set of key suffixes under its own prefix, so stored
 * values for different kinds stay apart. The fields are private and have no setters, so their
 * values can't change once the class is loaded.
 */
package com.fenrotia.adlib.util;

public class Constants {

    //公共参数
    private static String marker = "m";
    /**
     * Names shared by every ad kind. Changing a value changes the key used by every caller of its
     * getter.
     */
    private static String adsIdKey = "adsid";
    private static String appIdKey = "appid";
    private static String clickKey = "click";
    private static String jfnumKey = "jfnum";
    private static String deviceKey = "device";
    private static String signKey = "sign";
    /**
     * Holds the same text as cookieExpireKey below, so both getters return equal strings and a
     * value stored under one name is found under the other.
     */
    private static String cookieExpireAltKey = "cookie_expire";
    private static String adsTypeIdKey = "adstypeid";
    private static String getAdKey = "get_ad";

    //存储参数Key
    private static String useYlKey = "use_yl";
    /**
     * Storage keys with no ad-kind prefix; the groups below repeat this pattern with a prefix for
     * each ad kind.
     */
    private static String cookieExpireKey = "cookie_expire";
    private static String showedQueueKey = "showed_queue";
    private static String userAdsQueueKey = "user_ads_queue";

    //splash参数
    //存储参数
    private static String splashUseYlKey = "splash_use_yl";
    /**
     * Splash storage keys. The suffixes use_yl, cookie_expire, showed_queue, user_ads_queue, jfnum
     * and info_cookie_expire recur for insert, floading, fixed, fixed head and fixed foot, each
     * with its own prefix.
     */
    private static String splashCookieExpireKey = "splash_cookie_expire";
    private static String splashShowedQueueKey = "splash_showed_queue";
    private static String splashUserAdsQueueKey = "splash_user_ads_queue";
    private static String splashJfnumKey = "splash_jfnum";
    private static String splashInfoCookieExpireKey = "splash_info_cookie_expire";

    /**
     * Camel-case keys in two numbered slots, 01 and 02, each with a matching isShow key. The
     * insert, floading, fixed, fixed-head and fixed-foot groups below follow the same layout.
     */
    private static String splashData01Key = "splashData01";
    private static String splashData02Key = "splashData02";
    private static String isShowSplash01DataKey = "isShowSplash01Data";
    private static String isShowSplash02DataKey = "isShowSplash02Data";

    //insert参数
    //存储参数
    private static String insertUseYlKey = "insert_use_yl";
    /**
     * Insert keys use the same six suffixes as the splash group, with the prefix insert_.
     */
    private static String insertCookieExpireKey = "insert_cookie_expire";
    private static String insertShowedQueueKey = "insert_showed_queue";
    private static String insertUserAdsQueueKey = "insert_user_ads_queue";
    private static String insertJfnumKey = "insert_jfnum";
    private static String insertInfoCookieExpireKey = "insert_info_cookie_expire";

    /**
     * Insert data-slot keys, with the same 01/02 and isShow pairing as the splash ones.
     */
    private static String insertData01Key = "insertData01";
    private static String insertData02Key = "insertData02";
    private static String isShowInsert01DataKey = "isShowInsert01Data";
    private static String isShowInsert02DataKey = "isShowInsert02Data";

    //floading参数
    //存储参数
    private static String floadingUseYlKey = "floading_use_yl";
    /**
     * Floading keys with the same six suffixes; the prefix is spelled floading_ here and floading
     * in the camel-case keys below.
     */
    private static String floadingCookieExpireKey = "floading_cookie_expire";
    private static String floadingShowedQueueKey = "floading_showed_queue";
    private static String floadingUserAdsQueueKey = "floading_user_ads_queue";
    private static String floadingJfnumKey = "floading_jfnum";
    private static String floadingInfoCookieExpireKey = "floading_info_cookie_expire";

    private static String floadingData01Key = "floadingData01";
    private static String floadingData02Key = "floadingData02";
    private static String isShowFloading01DataKey = "isShowFloading01Data";
    private static String isShowFloading02DataKey = "isShowFloading02Data";

    //fixed参数
    //存储参数
    private static String fixedUseYlKey = "fixed_use_yl";
    /**
     * Fixed keys; the prefix fixed_ is also the start of the fixed_head_ and fixed_foot_ prefixes,
     * so a search by prefix for this group also matches those two.
     */
    private static String fixedCookieExpireKey = "fixed_cookie_expire";
    private static String fixedShowedQueueKey = "fixed_showed_queue";
    private static String fixedUserAdsQueueKey = "fixed_user_ads_queue";
    private static String fixedJfnumKey = "fixed_jfnum";
    private static String fixedInfoCookieExpireKey = "fixed_info_cookie_expire";

    private static String fixedData01Key = "fixedData01";
    private static String fixedData02Key = "fixedData02";
    private static String isShowFixed01DataKey = "isShowFixed01Data";
    private static String isShowFixed02DataKey = "isShowFixed02Data";

    //fixedHead参数
    //存储参数
    private static String fixedHeadUseYlKey = "fixed_head_use_yl";
    /**
     * The underscore keys spell the prefix fixed_head_ while the camel-case keys below use
     * fixedHead, so a search for this group's stored data needs both spellings.
     */
    private static String fixedHeadCookieExpireKey = "fixed_head_cookie_expire";
    private static String fixedHeadShowedQueueKey = "fixed_head_showed_queue";
    private static String fixedHeadUserAdsQueueKey = "fixed_head_user_ads_queue";
    private static String fixedHeadJfnumKey = "fixed_head_jfnum";
    private static String fixedHeadInfoCookieExpireKey = "fixed_head_info_cookie_expire";

    private static String fixedHeadData01Key = "fixedHeadData01";
    private static String fixedHeadData02Key = "fixedHeadData02";
    private static String isShowFixedHead01DataKey = "isShowFixedHead01Data";
    private static String isShowFixedHead02DataKey = "isShowFixedHead02Data";

    //fixedFoot参数
    //存储参数
    private static String fixedFootUseYlKey = "fixed_foot_use_yl";
    /**
     * Fixed-foot keys, spelled fixed_foot_ here and fixedFoot in the camel-case keys below.
     */
    private static String fixedFootCookieExpireKey = "fixed_foot_cookie_expire";
    private static String fixedFootShowedQueueKey = "fixed_foot_showed_queue";
    private static String fixedFootUserAdsQueueKey = "fixed_foot_user_ads_queue";
    private static String fixedFootJfnumKey = "fixed_foot_jfnum";
    private static String fixedFootInfoCookieExpireKey = "fixed_foot_info_cookie_expire";

    private static String fixedFootData01Key = "fixedFootData01";
    private static String fixedFootData02Key = "fixedFootData02";
    private static String isShowFixedFoot01DataKey = "isShowFixedFoot01Data";
    private static String isShowFixedFoot02DataKey = "isShowFixedFoot02Data";
    /**
     * Codes are the digit strings "0" to "6", not ints, so compare them with equals rather than
     * ==, and parse them before doing any arithmetic.
     */
    private static String code0 = "0";
    private static String code1 = "1";
    private static String code2 = "2";
    private static String code3 = "3";
    private static String code4 = "4";
    private static String code5 = "5";
    private static String code6 = "6";
    /**
     * Two literals joined into one 61-character string when the class loads; getCharset returns
     * the joined text.
     */
    private static String charset = "ABCDEFGHIJKLMNOPQRSTWXYZabcdefghijklmnopqrstwxyz" + "0123456789-_.";
    /**
     * An algorithm name for the Java crypto API. Putting it in front of cipherTransformation gives
     * "desede/ECB/PKCS5Padding".
     */
    private static String desedeAlgorithm = "desede";
    private static String md5Algorithm = "MD5";
    /**
     * Lower-case hex digits indexed by value, so a 4-bit value of 10 maps to 'a' and 15 maps to
     * 'f'.
     */
    private static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * Tag and message pairs, one pair per ad kind; each tag names a manager for its kind and each
     * message is Chinese text.
     */
    private static String splashAdErrorTag = "SplashADManager Error";
    private static String splashAdErrorMessage = "SplashAD 请求出错!";
    private static String fixedAdErrorTag = "FixedADManager Error";
    private static String fixedAdErrorMessage = "FixedAD 请求出错!";
    private static String fixedHeadAdErrorTag = "FixedHeadADManager Error";
    private static String fixedHeadAdErrorMessage = "FixedHeadAD 请求出错!";
    private static String fixedFootAdErrorTag = "FixedFootADManager Error";
    private static String fixedFootAdErrorMessage = "FixedFootAD 请求出错!";
    private static String insertAdErrorTag = "InsertADManager Error";
    private static String insertAdErrorMessage = "InsertAD 请求出错!";
    private static String floadingAdErrorTag = "FloadingADManager Error";
    private static String floadingAdErrorMessage = "FloadingAD 请求出错!";
    private static String initRequiredMessage ="请先初始化SDK!";
    /**
     * getEncodedSeed returns this text exactly as written here; nothing in this class decodes it.
     */
    private static String encodedSeed = "YWJjZGVmZ2hpamtsbW5vcHFyc3R1dnd4";

    /**
     * It starts with a slash, so it is only a full transformation once an algorithm name is put in
     * front, for example desede + this.
     */
    private static String cipherTransformation = "/ECB/PKCS5Padding";
    /**
     * The standard Android action string, the same value as Intent.ACTION_VIEW.
     */
    private static String viewIntentAction = "android.intent.action.VIEW";

    /**
     * Each getter returns its field as it is; since the fields are private, these getters are the
     * only way other classes can reach the values.
     */
    public static String getMarker() {
        return marker;
    }

    public static String getAdsIdKey() {
        return adsIdKey;
    }

    public static String getAppIdKey() {
        return appIdKey;
    }

    public static String getClickKey() {
        return clickKey;
    }

    public static String getJfnumKey() {
        return jfnumKey;
    }

    public static String getDeviceKey() {
        return deviceKey;
    }

    public static String getSignKey() {
        return signKey;
    }

    /**
     * Returns the same text as getCookieExpireKey, because both fields hold "cookie_expire".
     */
    public static String getCookieExpireAltKey() {
        return cookieExpireAltKey;
    }

    public static String getAdsTypeIdKey() {
        return adsTypeIdKey;
    }

    /**
     * This getter's name has "Get" twice because the field it returns is itself named getAdKey.
     */
    public static String getGetAdKey() {
        return getAdKey;
    }

    public static String getUseYlKey() {
        return useYlKey;
    }

    /**
     * Returns the unprefixed key; each ad kind has its own prefixed form, such as
     * getSplashCookieExpireKey.
     */
    public static String getCookieExpireKey() {
        return cookieExpireKey;
    }

    public static String getShowedQueueKey() {
        return showedQueueKey;
    }

    public static String getSplashUseYlKey() {
        return splashUseYlKey;
    }

    public static String getSplashCookieExpireKey() {
        return splashCookieExpireKey;
    }

    /**
     * The code getters return single-digit strings; getCode0 gives "0" and getCode6 gives "6".
     */
    public static String getCode0() {
        return code0;
    }

    public static String getCode1() {
        return code1;
    }

    public static String getCode2() {
        return code2;
    }

    public static String getCode3() {
        return code3;
    }

    public static String getCode4() {
        return code4;
    }

    public static String getCode5() {
        return code5;
    }

    public static String getCode6() {
        return code6;
    }

    /**
     * Returns the whole 61-character joined string, not a character array.
     */
    public static String getCharset() {
        return charset;
    }

    public static String getDesedeAlgorithm() {
        return desedeAlgorithm;
    }

    public static String getMd5Algorithm() {
        return md5Algorithm;
    }

    /**
     * Returns a new copy on every call, so writing into the result leaves the shared table
     * unchanged; the String getters need no copy because Strings are immutable.
     */
    public static char[] getHexDigits() {
        return hexDigits.clone();
    }

    public static String getSplashAdErrorTag() {
        return splashAdErrorTag;
    }

    public static String getSplashAdErrorMessage() {
        return splashAdErrorMessage;
    }

    public static String getSplashShowedQueueKey() {
        return splashShowedQueueKey;
    }

    public static String getSplashUserAdsQueueKey() {
        return splashUserAdsQueueKey;
    }

    public static String getSplashData01Key() {
        return splashData01Key;
    }

    public static String getSplashData02Key() {
        return splashData02Key;
    }

    public static String getIsShowSplash01DataKey() {
        return isShowSplash01DataKey;
    }

    public static String getIsShowSplash02DataKey() {
        return isShowSplash02DataKey;
    }

    /**
     * Returns the unprefixed user_ads_queue key, even though it sits among the splash getters.
     */
    public static String getUserAdsQueueKey() {
        return userAdsQueueKey;
    }

    public static String getInsertUseYlKey() {
        return insertUseYlKey;
    }

    public static String getInsertCookieExpireKey() {
        return insertCookieExpireKey;
    }

    public static String getInsertShowedQueueKey() {
        return insertShowedQueueKey;
    }

    public static String getInsertUserAdsQueueKey() {
        return insertUserAdsQueueKey;
    }

    public static String getInsertData01Key() {
        return insertData01Key;
    }

    public static String getInsertData02Key() {
        return insertData02Key;
    }

    public static String getIsShowInsert01DataKey() {
        return isShowInsert01DataKey;
    }

    public static String getIsShowInsert02DataKey() {
        return isShowInsert02DataKey;
    }

    public static String getFloadingUseYlKey() {
        return floadingUseYlKey;
    }

    public static String getFloadingCookieExpireKey() {
        return floadingCookieExpireKey;
    }

    public static String getFloadingShowedQueueKey() {
        return floadingShowedQueueKey;
    }

    public static String getFloadingUserAdsQueueKey() {
        return floadingUserAdsQueueKey;
    }

    public static String getFloadingData01Key() {
        return floadingData01Key;
    }

    public static String getFloadingData02Key() {
        return floadingData02Key;
    }

    public static String getIsShowFloading01DataKey() {
        return isShowFloading01DataKey;
    }

    public static String getIsShowFloading02DataKey() {
        return isShowFloading02DataKey;
    }

    public static String getFixedUseYlKey() {
        return fixedUseYlKey;
    }

    public static String getFixedCookieExpireKey() {
        return fixedCookieExpireKey;
    }

    public static String getFixedShowedQueueKey() {
        return fixedShowedQueueKey;
    }

    public static String getFixedUserAdsQueueKey() {
        return fixedUserAdsQueueKey;
    }

    public static String getFixedData01Key() {
        return fixedData01Key;
    }

    public static String getFixedData02Key() {
        return fixedData02Key;
    }

    public static String getIsShowFixed01DataKey() {
        return isShowFixed01DataKey;
    }

    public static String getIsShowFixed02DataKey() {
        return isShowFixed02DataKey;
    }

    public static String getInsertAdErrorTag() {
        return insertAdErrorTag;
    }

    public static String getInsertAdErrorMessage() {
        return insertAdErrorMessage;
    }

    public static String getFloadingAdErrorTag() {
        return floadingAdErrorTag;
    }

    public static String getFloadingAdErrorMessage() {
        return floadingAdErrorMessage;
    }

    public static String getFixedAdErrorTag() {
        return fixedAdErrorTag;
    }

    public static String getFixedAdErrorMessage() {
        return fixedAdErrorMessage;
    }

    public static String getViewIntentAction() {
        return viewIntentAction;
    }

    /**
     * Callers must put an algorithm name in front of this value; used alone, the leading slash
     * leaves the algorithm part empty.
     */
    public static String getCipherTransformation() {
        return cipherTransformation;
    }

    public static String getInitRequiredMessage() {
        return initRequiredMessage;
    }

    /**
     * Returns the seed text as stored, with no decoding.
     */
    public static String getEncodedSeed() {
        return encodedSeed;
    }

    /**
     * The jfnum and info_cookie_expire getters for each ad kind come after that kind's other
     * getters, but they follow the same naming.
     */
    public static String getSplashJfnumKey() {
        return splashJfnumKey;
    }

    public static String getSplashInfoCookieExpireKey() {
        return splashInfoCookieExpireKey;
    }

    public static String getInsertJfnumKey() {
        return insertJfnumKey;
    }

    public static String getInsertInfoCookieExpireKey() {
        return insertInfoCookieExpireKey;
    }

    public static String getFloadingJfnumKey() {
        return floadingJfnumKey;
    }

    public static String getFloadingInfoCookieExpireKey() {
        return floadingInfoCookieExpireKey;
    }

    public static String getFixedJfnumKey() {
        return fixedJfnumKey;
    }

    public static String getFixedInfoCookieExpireKey() {
        return fixedInfoCookieExpireKey;
    }

    /**
     * The fixed-head getters return the keys with the underscore prefix fixed_head_ or the
     * camel-case prefix fixedHead, matching their fields.
     */
    public static String getFixedHeadUseYlKey() {
        return fixedHeadUseYlKey;
    }

    public static String getFixedHeadCookieExpireKey() {
        return fixedHeadCookieExpireKey;
    }

    public static String getFixedHeadShowedQueueKey() {
        return fixedHeadShowedQueueKey;
    }

    public static String getFixedHeadUserAdsQueueKey() {
        return fixedHeadUserAdsQueueKey;
    }

    public static String getFixedHeadJfnumKey() {
        return fixedHeadJfnumKey;
    }

    public static String getFixedHeadInfoCookieExpireKey() {
        return fixedHeadInfoCookieExpireKey;
    }

    public static String getFixedHeadData01Key() {
        return fixedHeadData01Key;
    }

    public static String getFixedHeadData02Key() {
        return fixedHeadData02Key;
    }

    public static String getIsShowFixedHead01DataKey() {
        return isShowFixedHead01DataKey;
    }

    public static String getIsShowFixedHead02DataKey() {
        return isShowFixedHead02DataKey;
    }

    /**
     * The fixed-foot getters mirror the fixed-head ones, with foot in place of head in every key.
     */
    public static String getFixedFootUseYlKey() {
        return fixedFootUseYlKey;
    }

    public static String getFixedFootCookieExpireKey() {
        return fixedFootCookieExpireKey;
    }

    public static String getFixedFootShowedQueueKey() {
        return fixedFootShowedQueueKey;
    }

    public static String getFixedFootUserAdsQueueKey() {
        return fixedFootUserAdsQueueKey;
    }

    public static String getFixedFootJfnumKey() {
        return fixedFootJfnumKey;
    }

    public static String getFixedFootInfoCookieExpireKey() {
        return fixedFootInfoCookieExpireKey;
    }

    public static String getFixedFootData01Key() {
        return fixedFootData01Key;
    }

    public static String getFixedFootData02Key() {
        return fixedFootData02Key;
    }

    public static String getIsShowFixedFoot01DataKey() {
        return isShowFixedFoot01DataKey;
    }

    public static String getIsShowFixedFoot02DataKey() {
        return isShowFixedFoot02DataKey;
    }

    /**
     * Getters for the fixed-head and fixed-foot error tags and messages close out the set of log
     * text pairs.
     */
    public static String getFixedHeadAdErrorTag() {
        return fixedHeadAdErrorTag;
    }

    public static String getFixedHeadAdErrorMessage() {
        return fixedHeadAdErrorMessage;
    }

    public static String getFixedFootAdErrorTag() {
        return fixedFootAdErrorTag;
    }

    public static String getFixedFootAdErrorMessage() {
        return fixedFootAdErrorMessage;
    }

}
