/*
 * Builds the query strings the app sends to its server, one factory method per operation. Each
 * method pairs a fixed array of parameter names with its arguments, by position, and passes both
 * to creator. creator puts a Time field first, and generateReq joins every pair as
 * name=URL-encoded value, followed by a Sign field from Encrypt.getReqSign. Arguments that are
 * passwords go through Encrypt.desEncrypt first. Signing and encryption both reach native code
 * with the static Encrypt.mContext. Every finished request is also passed to Utility.printLog
 * before it is returned.
 */
package com.lanmenix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Command
{
    private static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";

    /**
     * A null key array gives a request that holds only Time and Sign, for example Time=<14
     * digits>&Sign=<signature>.
     */
    public static String getRandomNumberCommand() {
        return creator(null);
    }

    public static String loginCommand(String usrNumber, String loginType, String password,
                                      String msgCode, String deviceModel, String appVersion, String netType,
                                      String osVersion, String imei) {
        // Names and values are matched by index. The literal "0" therefore fills DeviceNum and "1"
        // fills OSType, while deviceModel sits between them. The name and value lists both hold
        // eleven entries, and they must stay the same length, because generateReq reads values[i]
        // for every key.
        return creator(new String[]{"UsrNumber", "LoginType", "Password", "MsgCode", "DeviceNum", "DeviceModel",
                        "OSType", "APPVersion", "NetType", "OSVersion", "IMEI"}, usrNumber, loginType,
                password, msgCode, "0", deviceModel, "1", appVersion, netType, osVersion, imei);
    }

    public static String getCardPackageInfoCommand(String accNum) {
        return creator(new String[]{"AccNum"}, accNum);
    }

    public static String getAccPicCommand(String accNum) {
        return creator(new String[]{"AccNum"}, accNum);
    }

    public static String logoutCommand(String accNum, String imei) {
        return creator(new String[]{"AccNum", "IMEI"}, accNum, imei);
    }

    public static String getAccPhoneNum(String usrNumber) {
        return creator(new String[]{"UsrNumber"}, usrNumber);
    }

    public static String sendMsgCodeCommand(String phoneNum) {
        return creator(new String[]{"PhoneNum"}, phoneNum);
    }

    public static String getAccInfoCommand(String account) {
        return creator(new String[]{"AccNum"}, account);
    }

    public static String getAccCardInfoCommand(String accNum) {
        return creator(new String[]{"AccNum"}, accNum);
    }

    public static String getCardPicCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String getSysParamsCommand() {
        return creator(null);
    }

    /**
     * This method is package-private, so only classes in com.lanmenix.util can build this request.
     */
    static String getWalletMoneyCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String reportLostCommand(String lostAccNum, String lostEpId, String lostType,
                                           String password, String passwordIv) {
        // The second parameter of desEncrypt is its key, so passwordIv acts as the key here. No
        // third argument is given, so desEncrypt uses its built-in default IV.
        String passwordEnc = Encrypt.desEncrypt(password, passwordIv);
        return creator(new String[]{"CardAccNum", "EPID", "OptType", "Password"},
                lostAccNum, lostEpId, lostType, passwordEnc);
    }

    public static String resetAccPasswordCommand(String usrNumber, String newPassword, String questionId,
                                                 String answer, String passwordIv) {
        // Only the new password is encrypted; questionId and answer are sent as passed in.
        return creator(new String[]{"UsrNumber", "NewPassword", "QuestionID", "Answer"}, usrNumber,
                Encrypt.desEncrypt(newPassword, passwordIv), questionId, answer);
    }

    public static String getOtherPayUrlCommand(String accNum, String cardAccNum, String EPID, String inEWalletNum,
                                               String monTrans, String url) {
        return creator(new String[]{"AccNum", "CardAccNum", "EPID", "InEWalletNum", "MonTrans", "Url"},
                accNum, cardAccNum, EPID, inEWalletNum, monTrans, url);
    }

    public static String resetPasswordBySMSCommand(String usrNumber, String newPassword, String smsCode,
                                                   String passwordIv) {
        return creator(new String[]{"UsrNumber", "NewPassword", "SMSCode"}, usrNumber,
                Encrypt.desEncrypt(newPassword, passwordIv), smsCode);
    }

    public static String modifyAccPasswordCommand(String accNum, String oldPassword, String newPassword,
                                                  String passwordIv) {
        // The old and new passwords are encrypted separately, with the same passwordIv, in two
        // native calls.
        return creator(new String[]{"AccNum", "OldPassword", "NewPassword"}, accNum,
                Encrypt.desEncrypt(oldPassword, passwordIv), Encrypt.desEncrypt(newPassword, passwordIv));
    }

    public static String getPasswordQuestionCommand() {
        return creator(null);
    }

    public static String passwordProtectCommand(String accNum, String questionId, String questionContent,
                                                String answer, String password, String passwordIv) {
        return creator(new String[]{"AccNum", "QuestionID", "QuestionContent", "Answer", "Password"}, accNum,
                questionId, questionContent, answer, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String checkPwdAnswerCommand(String usrNumber, String questionId, String answer) {
        return creator(new String[]{"UsrNumber", "QuestionID", "Answer"}, usrNumber, questionId, answer);
    }

    public static String uploadAccPhotoCommand(String accNum, String photo) {
        return creator(new String[]{"AccNum", "Photo"}, accNum, photo);
    }

    public static String checkPasswordCommand(String accNum, String password, String passwordIv) {
        String passwordEnc = Encrypt.desEncrypt(password, passwordIv);
        return creator(new String[]{"AccNum", "Password"}, accNum, passwordEnc);
    }

    public static String getNoticeCommand(String accNum, String beginRecNum, String count) {
        return creator(new String[]{"AccNum", "BeginRecNum", "Count"}, accNum, beginRecNum, count);
    }

    public static String getBroadcastAffixCommand(String broadcastNum) {
        return creator(new String[]{"BroadcastNum"}, broadcastNum);
    }

    public static String downloadFileCommand(String fileId) {
        return creator(new String[]{"FileID"}, fileId);
    }

    public static String getAdviceCommand(String accNum, String beginRecNum, String count) {
        return creator(new String[]{"AccNum", "BeginRecNum", "Count"}, accNum, beginRecNum, count);
    }

    public static String getNewsPicCommand(String accNum, String newsNum) {
        return creator(new String[]{"AccNum", "NewsNum"}, accNum, newsNum);
    }

    public static String getAccInfoById(String mainSweptIdType, String mainSweptIdNo, String beSweptIdNo) {
        return creator(new String[]{"MainSweptIdType", "MainSweptIdNo", "BeSweptIdNo"},
                mainSweptIdType, mainSweptIdNo, beSweptIdNo);
    }

    public static String getCardPickNoticeCommand(String accNum) {
        return creator(new String[]{"AccNum"}, accNum);
    }

    public static String commitAdviceCommand(String accNum, String title, String summary, String photo) {
        // The parameter names don't match the field names: summary is sent as Content and photo as
        // Pic, following the order of the name array.
        return creator(new String[]{"AccNum", "Title", "Content", "Pic"}, accNum, title, summary, photo);
    }

    public static String setDefaultCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String getDealRec(String accNum, String cardAccNum, String epId, String walletNum,
                                    String typeNum, String beginRecNum, String count) {
        // Seven names are paired with seven values. Reordering either list alone would send each
        // value under the wrong name.
        return creator(new String[]{"AccNum", "CardAccNum", "EPID", "WalletNum", "TypeNum", "BeginRecNum", "Count"},
                accNum, cardAccNum, epId, walletNum, typeNum, beginRecNum, count);
    }

    public static String getDealDetailCommand(String recNum) {
        return creator(new String[]{"PayRecNum"}, recNum);
    }

    public static String getDealSumCommand(String accNum, String sumMonth, String epId) {
        // sumMonth is sent under the field name Month.
        return creator(new String[]{"AccNum", "Month", "EPID"}, accNum, sumMonth, epId);
    }

    public static String censusCtWalletCommand(String accNum, String month, String epId) {
        return creator(new String[]{"AccNum", "Month", "EPID"}, accNum, month, epId);
    }

    static String getTransferOutWalletCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    static String getOtherPayTypesCommand(String epId) {
        // PayOrigin is always "2", the same value that getOtherPayTypeParam sends.
        return creator(new String[]{"EPID", "PayOrigin"}, epId, "2");
    }

    public static String getOtherPayTypeParam(String accNum, String epId, String cardAccNum,
                                              String inWalletNum, String monTrans, String payChannelId,
                                              String childChannelId) {
        return creator(new String[]{"AccNum", "EPID", "CardAccNum", "InEWalletNum", "MonTrans",
                        "PayChannelId", "ChildChannelId", "PayOrigin", "Url"},
                accNum, epId, cardAccNum, inWalletNum, monTrans, payChannelId, childChannelId, "2",
                "callback://lanmenixPayCallBack");
    }

    public static String getQRTransferWalletCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String getH5UrlCommand(String type, String params) {
        return creator(new String[]{"Type", "Params"}, type, params);
    }

    public static String getTransferInWalletCommand(String accNum, String epId, String outWalletNum) {
        return creator(new String[]{"AccNum", "EPID", "WalletNum"}, accNum, epId, outWalletNum);
    }

    public static String walletTransferCommand(String outAccNum, String outEPID, String outCardAccNum,
                                               String inCardAccNum, String outWalletNum, String inWalletNum,
                                               String monTrans, String password, String passwordIv) {
        String passwordEnc = Encrypt.desEncrypt(password, passwordIv);
        return creator(new String[]{"AccNum", "EPID", "OutCardAccNum", "InCardAccNum", "OutEWalletNum",
                        "InEWalletNum", "MonTrans", "Password"}, outAccNum, outEPID, outCardAccNum,
                inCardAccNum, outWalletNum, inWalletNum, monTrans, passwordEnc);
    }

    public static String getBindedBankCardCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String getHistoryBankCardCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String getCardAuthorityCommand(String accNum, String epId, String beginRecNum, String count) {
        return creator(new String[]{"AccNum", "EPID", "BeginRecNum", "Count"}, accNum, epId, beginRecNum, count);
    }

    public static String getBusinessPhotoCommand(String businessNum) {
        return creator(new String[]{"BusinessNum"}, businessNum);
    }

    static String getBankTransferWalletCommand(String accNum, String epId) {
        // CardAccNum is always "0" for this request; only accNum and epId come from the caller.
        return creator(new String[]{"AccNum", "CardAccNum", "EPID"}, accNum, "0", epId);
    }

    public static String bankTransferCommand(String accNum, String cardAccNum, String epId, String bankCardNum,
                                             String inWalletNum, String monTrans, String password, String passwordIv) {
        // TransInterfaceType is fixed at "2". The encrypted password is the eighth value, lining
        // up with the eighth name, Password.
        return creator(new String[]{"AccNum", "CardAccNum", "EPID", "BankCardNum", "InEWalletNum",
                        "MonTrans", "TransInterfaceType", "Password"},
                accNum, cardAccNum, epId, bankCardNum, inWalletNum, monTrans, "2",
                Encrypt.desEncrypt(password, passwordIv));
    }

    public static String getOptRecCommand(String accNum, String beginRecNum, String endRecNum, String allRecSum) {
        return creator(new String[]{"AccNum", "BeginRecNum", "EndRecNum", "AllRecSum"},
                accNum, beginRecNum, endRecNum, allRecSum);
    }

    public static String getSignableBankCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String getVersionInfoCommand() {
        return creator(null);
    }

    public static String getLoginStatusCommand(String accNum) {
        return creator(new String[]{"AccNum"}, accNum);
    }

    public static String signBankCardCommand(String accNum, String epId, String bankNum, String bankCardNum,
                                             String bankCardType, String password, String passwordIv) {
        return creator(new String[]{"AccNum", "EPID", "BankNum", "BankCardNum", "BankCardType", "Password"},
                accNum, epId, bankNum, bankCardNum, bankCardType, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String unsignBankCardCommand(String accNum, String epId, String bankCardNum,
                                               String password, String passwordIv) {
        return creator(new String[]{"AccNum", "EPID", "BankCardNum", "Password"},
                accNum, epId, bankCardNum, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String applyForCardCommand(String accNum, String cardAccNum, String epId, String opt) {
        return creator(new String[]{"AccNum", "CardAccNum", "EPID", "Opt"}, accNum, cardAccNum, epId, opt);
    }

    public static String getEPsCommand(String accNum, String cardAccNum, String beginRecNum, String count) {
        return creator(new String[]{"AccNum", "CardAccNum", "BeginRecNum", "Count"},
                accNum, cardAccNum, beginRecNum, count);
    }

    public static String searchEPsCommand(String accNum, String cardAccnum, String keywords,
                                          String beginRecNum, String count) {
        return creator(new String[]{"AccNum", "CardAccNum", "Keywords", "BeginRecNum", "Count"},
                accNum, cardAccnum, keywords, beginRecNum, count);
    }

    public static String getAuditingRecordCommand(String accNum, String cardAccNum,
                                                  String beginRecNum, String count) {
        return creator(new String[]{"AccNum", "CardAccNum", "BeginRecNum", "Count"},
                accNum, cardAccNum, beginRecNum, count);
    }

    public static String getQRCodeCommand(String accNum, String cardAccNum) {
        return creator(new String[]{"AccNum", "CardAccNum"}, accNum, cardAccNum);
    }

    public static String getDeviceInfoCommand(String accNum, String businessId, String deviceId,
                                              String cardAccNum) {
        // deviceId is sent under the field name DeviceNum.
        return creator(new String[]{"AccNum", "BusinessId", "DeviceNum", "CardAccNum"},
                accNum, businessId, deviceId, cardAccNum);
    }

    public static String getOrderByNumCommand(String accNum, String orderNum, String cardAccNum) {
        return creator(new String[]{"AccNum", "OrderNum", "CardAccNum"}, accNum, orderNum, cardAccNum);
    }

    public static String getOrderByCodeCommand(String accNum, String authCode, String cardAccNum) {
        return creator(new String[]{"AccNum", "AuthCode", "CardAccNum"}, accNum, authCode, cardAccNum);
    }

    public static String qrPayCommand(String accNum, String orderNum, String cardAccNum, String password,
                                      String passwordIv) {
        return creator(new String[]{"AccNum", "OrderNum", "CardAccNum", "Password"}, accNum, orderNum,
                cardAccNum, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String offlineQRPayCommand(String cardAccNum, String deviceNum, String money, String walletNum,
                                             String optNum, String businessId, String durationId,
                                             String password, String passwordIv) {
        // There are eight names and eight values, and the encrypted password comes last to match
        // Password.
        return creator(new String[]{"CardAccNum", "DeviceNum", "Money", "WalletNum", "OptNum", "BusinessId",
                "DurationID", "Password"}, cardAccNum, deviceNum, money, walletNum, optNum, businessId, durationId,
                Encrypt.desEncrypt(password, passwordIv));
    }

    public static String deductMoneyCommand(String accNum, String businessId, String cardAccnum,
                                            String deviceNum, String money, String durationId,
                                            String password, String passwordIv, String optNum) {
        // The name array decides the order of fields in the query, so Password comes before OptNum
        // even though optNum is the method's last parameter.
        return creator(new String[]{"AccNum", "BusinessId", "CardAccNum", "DeviceNum", "Money", "DurationId",
                "Password", "OptNum"}, accNum, businessId, cardAccnum, deviceNum, money, durationId,
                Encrypt.desEncrypt(password, passwordIv), optNum);
    }

    public static String QRTransferCommand(String outAccNum, String outCardAccNum, String outWalletNum,
                                           String inAccNum, String inCardAccNum, String password, String money,
                                           String passwordIv) {
        // The signature takes password before money, but the values list money before password so
        // that each lands on its Money or Password name.
        return creator(new String[]{"OutAccNum", "OutCardAccNum", "OutWalletNum", "InAccNum", "InCardAccNum",
                        "Money", "Password"}, outAccNum, outCardAccNum, outWalletNum, inAccNum, inCardAccNum,
                money, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String QREventCommand(String accNum, String type, String cardNum, String deviceNum,
                                        String readerNum, String qrTime) {
        return creator(new String[]{"AccNum", "Type", "CardNum", "DeviceNum", "ReaderNum", "QRTime"},
                accNum, type, cardNum, deviceNum, readerNum, qrTime);
    }

    /**
     * Puts Time at index 0 of both arrays, so every request starts with the current timestamp and
     * the caller's pairs shift up by one. The keys and values arrays must be the same length. A
     * shorter values array makes generateReq read past its end, and extra values appear only in
     * the signature input.
     */
    private static String creator(String[] keys, String... values) {
        String[] timedKeys;
        // A call with a single null argument, such as creator(null), leaves keys null and values
        // empty. Only the Time slot is allocated.
        if (keys == null) {
            timedKeys = new String[1];
        } else {
            timedKeys = new String[keys.length + 1];
            // Copies the caller's names into slots 1 onward, leaving slot 0 for Time.
            System.arraycopy(keys, 0, timedKeys, 1, keys.length);
        }
        timedKeys[0] = "Time";

        // Two values give a three-slot array: the time at index 0 and the values at 1 and 2.
        String[] timedValues = new String[values.length + 1];
        timedValues[0] = getTime();
        int i = 1;
        // The check passes only when at least one value was given. timedValues.length is
        // values.length + 1, so for an empty varargs array it is 1 and nothing is copied.
        if (i < timedValues.length) {
            System.arraycopy(values, 0, timedValues, i, values.length);
        }
        String req = generateReq(timedKeys, timedValues);
        Utility.printLog(req);
        return req;
    }

    /**
     * Each pair is followed by '&', so the text ends ready for the Sign field. For example, keys
     * {Time, AccNum} with values {t, "a b"} give "Time=t&AccNum=a+b&Sign=...", because URLEncoder
     * turns a space into '+'.
     */
    private static String generateReq(String[] keys, String[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            try {
                builder.append(keys[i]).append("=").append(URLEncoder.encode(values[i], "UTF-8"))
                        .append("&");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform supports, so this branch is not expected
                // to run. If it did, that pair would be left out of the query but still included
                // in the signature.
                e.printStackTrace();
            }
        }
        // The signature is computed over the raw, unencoded values and the full arrays, including
        // Time. The Sign value itself is appended without URL encoding.
        builder.append("Sign").append("=").append(Encrypt.getReqSign(keys, values));
        return builder.toString();
    }

    /**
     * Produces 14 digits (year, month, day, hour, minute, second) in the device's default time
     * zone. A new formatter is made on each call, so no SimpleDateFormat instance is shared
     * between threads.
     */
    private static String getTime() {
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        return format.format(new Date());
    }
}
