/*
 * Single static entry point the rest of the app uses for stored settings, login state and cached
 * pictures. Values live in two key-value tables. Global entries are keyed by name alone, while
 * user entries are keyed by the current account number joined with the name. getAccNum reads that
 * number from the global table on every call, so saveAccNum must run before user-scoped calls, and
 * changing it switches which user's rows are seen. Yes/no flags are stored as "1" or "0", and a
 * missing row reads as false.
 */
package com.lanmenix.dao;

import java.util.ArrayList;
import java.util.HashMap;

public class DataAccess {
    /**
     * Key names for the global and user tables. Some keys are written as literals inline instead,
     * and changing any of them stops old stored rows from being found.
     */
    private static final String CHECK_LOGIN_STATUS = "checkLoginStatus";
    private static final String GPS_STATUS_PROMPT = "gpsStatusPrompt";
    private static final String LANGUAGE = "language";
    private static final String LOGIN_CODE = "loginCode";
    private static final String LOGIN_NUM = "loginNum";
    private static final String LOGIN_RESULT = "loginResult";
    private static final String LOGIN_STATUS = "loginStatus";
    private static final String LOGIN_TYPE = "loginType";
    private static final String PAY_FINGER_PRINT = "payFingerPrint";
    private static final String SERVER_ADDRESS = "serverAddress";
    private static final String SESSION_ID = "sessionID";
    private static final String SHAPE_KEY = "shapeKey";
    private static final String UNLOCK_FINGER_PRINT = "unlockFingerPrint";
    private static final String UNLOCK_SHAPE = "unlockShape";
    private static final String USER_PHOTO = "userPhoto";

    /**
     * Cached responses keyed by request name; returns null if nothing was stored.
     */
    public static String getRequestResult(String requestName) {
        return RequestResultDAO.getRequestResult(requestName);
    }

    public static void saveRequestResult(String requestName, String requestResult) {
        RequestResultDAO.saveRequestResult(requestName, requestResult);
    }

    /**
     * Stored under the current account, so each account has its own shape key.
     */
    public static void saveShapeKey(String shapeKey) {
        UserDataDAO.saveUserData(getAccNum(), SHAPE_KEY, shapeKey);
    }

    public static String getShapeKey() {
        return UserDataDAO.getUserData(getAccNum(), SHAPE_KEY);
    }

    public static void saveAccNum(String accNum) {
        // Every user-scoped method below reads this value to build its keys. While it is unset,
        // getAccNum returns null and those keys begin with the text "null".
        GlobalDataDAO.saveGlobalData("AccNum", accNum);
    }

    public static String getAccNum() {
        return GlobalDataDAO.getGlobalData("AccNum");
    }

    public static void saveLoginNum(String loginNum) {
        GlobalDataDAO.saveGlobalData(LOGIN_NUM, loginNum);
    }

    public static String getLoginNum() {
        return GlobalDataDAO.getGlobalData(LOGIN_NUM);
    }

    public static void saveLoginCode(String loginCode) {
        GlobalDataDAO.saveGlobalData(LOGIN_CODE, loginCode);
    }

    public static String getLoginCode() {
        return GlobalDataDAO.getGlobalData(LOGIN_CODE);
    }

    public static void saveLoginType(String loginType) {
        GlobalDataDAO.saveGlobalData(LOGIN_TYPE, loginType);
    }

    public static String getLoginType() {
        return GlobalDataDAO.getGlobalData(LOGIN_TYPE);
    }

    public static void setLoginStatus(boolean isLogin) {
        // isLogin is true only for the stored "1". A missing row or any other text counts as
        // logged out.
        GlobalDataDAO.saveGlobalData(LOGIN_STATUS, isLogin ? "1" : "0");
    }

    public static boolean isLogin() {
        String loginStatus = GlobalDataDAO.getGlobalData(LOGIN_STATUS);
        return loginStatus != null && loginStatus.equals("1");
    }

    public static void saveSessionID(String sessionID) {
        GlobalDataDAO.saveGlobalData(SESSION_ID, sessionID);
    }

    public static String getSessionID() {
        return GlobalDataDAO.getGlobalData(SESSION_ID);
    }

    public static void saveLoginResult(String loginResult) {
        GlobalDataDAO.saveGlobalData(LOGIN_RESULT, loginResult);
    }

    public static String getLoginResult() {
        return GlobalDataDAO.getGlobalData(LOGIN_RESULT);
    }

    /**
     * Replaces the whole card list of the current account; see CardPackageDAO.saveCardPackage.
     */
    public static void saveCardPackage(ArrayList<HashMap<String, String>> cards) {
        CardPackageDAO.saveCardPackage(getAccNum(), cards);
    }

    public static ArrayList<HashMap<String, String>> getCardPackage() {
        return CardPackageDAO.getCardPackage(getAccNum());
    }

    public static HashMap<String, String> getCard(String epid) {
        return CardPackageDAO.getCard(getAccNum(), epid);
    }

    /**
     * The result is chosen in this order: an explicitly saved default card if it is non-empty,
     * then the EPID of the first card row returned for the account, and finally "0" when the
     * account has no cards.
     */
    public static String getDefaultCardID() {
        String defaultCard = UserDataDAO.getUserData(getAccNum(), "DefaultCard");
        if(defaultCard != null && !defaultCard.equals("")) {
            return defaultCard;
        }

        ArrayList<HashMap<String, String>> cards = CardPackageDAO.getCardPackage(getAccNum());
        if(cards != null && cards.size() != 0) {
            return cards.get(0).get("EPID");
        }
        return "0";
    }

    public static void saveDefaultCard(String epid) {
        UserDataDAO.saveUserData(getAccNum(), "DefaultCard", epid);
    }

    /**
     * The account number is passed in rather than taken from getAccNum, so photos of other
     * accounts can be stored and read.
     */
    public static void saveUserPhoto(String accNum, String photo) {
        UserDataDAO.saveUserData(accNum, USER_PHOTO, photo);
    }

    public static String getUserPhoto(String accNum) {
        return UserDataDAO.getUserData(accNum, USER_PHOTO);
    }

    public static void saveLanguage(int language) {
        UserDataDAO.saveUserData(getAccNum(), LANGUAGE, "" + language);
    }

    public static int getLanguage() {
        String language = UserDataDAO.getUserData(getAccNum(), LANGUAGE);
        // Unset defaults to 1; a stored value that is not numeric throws.
        return language == null ? 1 : Integer.parseInt(language);
    }

    public static void setFingerPrintPayStatus(boolean status) {
        // This flag and the unlock flags below are per account, so turning a feature on for one
        // account leaves the others unchanged.
        UserDataDAO.saveUserData(getAccNum(), PAY_FINGER_PRINT, status ? "1" : "0");
    }

    public static boolean isUseFingerPrintPay() {
        String status = UserDataDAO.getUserData(getAccNum(), PAY_FINGER_PRINT);
        return status != null && status.equals("1");
    }

    public static void setFingerPrintUnlockStatus(boolean status) {
        UserDataDAO.saveUserData(getAccNum(), UNLOCK_FINGER_PRINT, status ? "1" : "0");
    }

    public static boolean isUseFingerPrintUnlock() {
        String status = UserDataDAO.getUserData(getAccNum(), UNLOCK_FINGER_PRINT);
        return status != null && status.equals("1");
    }

    public static void setShapeUnlockStatus(boolean status) {
        UserDataDAO.saveUserData(getAccNum(), UNLOCK_SHAPE, status ? "1" : "0");
    }

    public static boolean isUseShapeUnlock() {
        String status = UserDataDAO.getUserData(getAccNum(), UNLOCK_SHAPE);
        return status != null && status.equals("1");
    }

    public static void savePassword(String password) {
        UserDataDAO.saveUserData(getAccNum(), "Password", password);
    }

    public static String getPassword() {
        return UserDataDAO.getUserData(getAccNum(), "Password");
    }

    /**
     * Reads, increments and writes back the counter. A stored "2" becomes "3" and 3 is returned; a
     * missing or empty value starts at 1.
     */
    public static int addShapeErrorTimes() {
        String errorTime = UserDataDAO.getUserData(getAccNum(), "Times");
        if (errorTime == null || errorTime.equals("")) {
            UserDataDAO.saveUserData(getAccNum(), "Times", "1");
            return 1;
        }
        int errorTimeNum = Integer.parseInt(errorTime) + 1;
        UserDataDAO.saveUserData(getAccNum(), "Times", errorTimeNum + "");
        return errorTimeNum;
    }

    public static void clearShapeErrorTimes() {
        // Writes "0" rather than deleting the row, so the next add parses "0" and returns 1.
        UserDataDAO.saveUserData(getAccNum(), "Times", "0");
    }

    /**
     * Advice pictures and business photos are not scoped by account.
     */
    public static ArrayList<HashMap<String, String>> getAdvicePics(String newNum) {
        return AdvicePicDAO.getAdvicePics(newNum);
    }

    public static void saveAdvicePic(String newsNum,String pic,String picId) {
        AdvicePicDAO.saveAdvicePic(newsNum,pic,picId);
    }

    public static void saveBusinessPhoto(String businessId, String photo, String photoVersion) {
        BusinessPhotoDAO.saveBusinessPhoto(businessId, photo, photoVersion);
    }

    public static String getBusinessPhoto(String businessId) {
        return BusinessPhotoDAO.getBusinessPhoto(businessId);
    }

    public static int getBusinessVersion(String busId) {
        return BusinessPhotoDAO.getPhotoVersion(busId);
    }

    /**
     * Card pictures are scoped to the current account.
     */
    public static void saveCardPic(String cardId, String pic, String picVersion) {
        CardPicDAO.saveCardPic(getAccNum(), cardId, pic, picVersion);
    }

    public static String getCardPic(String cardId) {
        return CardPicDAO.getCardPic(getAccNum(), cardId);
    }

    public static int getCardPicVersion(String cardId) {
        return CardPicDAO.getCardPicVersion(getAccNum(), cardId);
    }

    public static void saveDefBankCard(String bankCardNum) {
        UserDataDAO.saveUserData(getAccNum(), "BankCardNum", bankCardNum);
    }

    public static String getDefBankCard() {
        String cardId = UserDataDAO.getUserData(getAccNum(), "BankCardNum");
        // Only a missing row maps to "0"; a stored empty string is returned as is, unlike
        // getDefaultCardID.
        if(cardId == null) return "0";
        return cardId;
    }

    /**
     * The three settings are stored as separate global rows. The two checks below treat only "1"
     * as enabled.
     */
    public static void saveSysParams(String onlyPhone, String msgCode, String keepTime) {
        GlobalDataDAO.saveGlobalData("OnlyPhoneNum", onlyPhone);
        GlobalDataDAO.saveGlobalData("MsgCode", msgCode);
        GlobalDataDAO.saveGlobalData("LoginStatusTime", keepTime);
    }

    public static boolean isOnlyPhoneLogin() {
        String onlyPhone = GlobalDataDAO.getGlobalData("OnlyPhoneNum");
        return onlyPhone != null && onlyPhone.equals("1");
    }

    public static boolean isLoginNeedMsgCode() {
        String msgNeed = GlobalDataDAO.getGlobalData("MsgCode");
        return msgNeed != null && msgNeed.equals("1");
    }

    public static String loginKeepTime() {
        // Returns the raw stored text, or null if the settings were never saved.
        return GlobalDataDAO.getGlobalData("LoginStatusTime");
    }

    public static void setCheckLoginStatusFlag(boolean isCheck) {
        GlobalDataDAO.saveGlobalData(CHECK_LOGIN_STATUS, isCheck ? "1" : "0");
    }

    public static boolean isNeedCheckLoginStatus() {
        String isCheck = GlobalDataDAO.getGlobalData(CHECK_LOGIN_STATUS);
        return isCheck != null && isCheck.equals("1");
    }

    public static void saveServerAddress(String address) {
        GlobalDataDAO.saveGlobalData(SERVER_ADDRESS, address);
    }

    public static String getServerAddress() {
        return GlobalDataDAO.getGlobalData(SERVER_ADDRESS);
    }

    /** The devices server (LoginUtils.login's url), set for runs and tests; null while unset. */
    public static void saveDevicesServerAddress(String address) {
        // Global row read back by getDevicesServerAddress.
        GlobalDataDAO.saveGlobalData("devicesServerAddress", address);
    }

    public static String getDevicesServerAddress(String defaultAddress) {
        String address = GlobalDataDAO.getGlobalData("devicesServerAddress");
        // Falls back to the caller's default only when no row exists; a stored empty string is
        // returned.
        return address == null ? defaultAddress : address;
    }

    public static void saveGpsPrompt() {
        GlobalDataDAO.saveGlobalData(GPS_STATUS_PROMPT, "1");
    }

    public static boolean isGpsStatusPrompted() {
        String value = GlobalDataDAO.getGlobalData(GPS_STATUS_PROMPT);
        // Any stored value counts as prompted. saveGpsPrompt is the only writer here and nothing
        // in this class removes the row, so the state stays set once written.
        return value != null;
    }

    public static void setIsPwdDefault(String isDefault) {
        // These two values are stored and returned as the caller's strings, with no "1"/"0"
        // conversion.
        UserDataDAO.saveUserData(getAccNum(), "IsDefaultPWD", isDefault);
    }

    public static void setSecurityStatus(String isSecuritySetting) {
        UserDataDAO.saveUserData(getAccNum(), "QuestionSetted", isSecuritySetting);
    }

    public static String getIsPwdDefault() {
        return UserDataDAO.getUserData(getAccNum(), "IsDefaultPWD");
    }

    public static String getSecurityStatus() {
        return UserDataDAO.getUserData(getAccNum(), "QuestionSetted");
    }
}
