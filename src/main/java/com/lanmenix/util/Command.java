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

    public static String getRandomNumberCommand() {
        return creator(null);
    }

    public static String loginCommand(String usrNumber, String pwdEncryptByUser, String pwdEncryptByDevice,
                                      String randomCode, String deviceNum, String appVersion, String wanLanHeader,
                                      String randomNumber, String imei) {
        return creator(new String[]{"UsrNumber", "LoginType", "Password", "MsgCode", "DeviceNum", "DeviceModel",
                        "OSType", "APPVersion", "NetType", "OSVersion", "IMEI"}, usrNumber, pwdEncryptByUser,
                pwdEncryptByDevice, randomCode, "0", deviceNum, "1", appVersion, wanLanHeader, randomNumber, imei);
    }

    public static String getCardPackageInfoCommand(String password) {
        return creator(new String[]{"AccNum"}, password);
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

    static String getWalletMoneyCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String reportLostCommand(String lostAccNum, String lostEpId, String lostType,
                                           String replacedPassword, String password) {
        String replacedPasswordEnc = Encrypt.desEncrypt(replacedPassword, password);
        return creator(new String[]{"CardAccNum", "EPID", "OptType", "Password"},
                lostAccNum, lostEpId, lostType, replacedPasswordEnc);
    }

    public static String resetAccPasswordCommand(String usrNumber, String newPassword, String questionId,
                                                 String questionContent, String password) {
        return creator(new String[]{"UsrNumber", "NewPassword", "QuestionID", "Answer"}, usrNumber,
                Encrypt.desEncrypt(newPassword, password), questionId, questionContent);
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
                                                  String password) {
        return creator(new String[]{"AccNum", "OldPassword", "NewPassword"}, accNum,
                Encrypt.desEncrypt(oldPassword, password), Encrypt.desEncrypt(newPassword, password));
    }

    public static String getPasswordQuestionCommand() {
        return creator(null);
    }

    public static String passwordProtectCommand(String accNum, String questionId, String questionContent,
                                                String answer, String password, String passwordIv) {
        return creator(new String[]{"AccNum", "QuestionID", "QuestionContent", "Answer", "Password"}, accNum,
                questionId, questionContent, answer, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String checkPwdAnswerCommand(String usrNumber, String questionId, String questionContent) {
        return creator(new String[]{"UsrNumber", "QuestionID", "Answer"}, usrNumber, questionId, questionContent);
    }

    public static String uploadAccPhotoCommand(String accNum, String photo) {
        return creator(new String[]{"AccNum", "Photo"}, accNum, photo);
    }

    public static String checkPasswordCommand(String accNum, String newPassword, String password) {
        String newPasswordEnc = Encrypt.desEncrypt(newPassword, password);
        return creator(new String[]{"AccNum", "Password"}, accNum, newPasswordEnc);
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

    public static String getNewsPicCommand(String accNum, String picId) {
        return creator(new String[]{"AccNum", "NewsNum"}, accNum, picId);
    }

    public static String getAccInfoById(String mainSweptIdType, String mainSweptIdNo, String beSweptIdNo) {
        return creator(new String[]{"MainSweptIdType", "MainSweptIdNo", "BeSweptIdNo"},
                mainSweptIdType, mainSweptIdNo, beSweptIdNo);
    }

    public static String getCardPickNoticeCommand(String accNum) {
        return creator(new String[]{"AccNum"}, accNum);
    }

    public static String commitAdviceCommand(String accNum, String title, String summary, String photo) {
        return creator(new String[]{"AccNum", "Title", "Content", "Pic"}, accNum, title, summary, photo);
    }

    public static String setDefaultCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    public static String getDealRec(String accNum, String cardAccNum, String epId, String walletNum,
                                    String typeNum, String beginRecNum, String count) {
        return creator(new String[]{"AccNum", "CardAccNum", "EPID", "WalletNum", "TypeNum", "BeginRecNum", "Count"},
                accNum, cardAccNum, epId, walletNum, typeNum, beginRecNum, count);
    }

    public static String getDealDetailCommand(String recNum) {
        return creator(new String[]{"PayRecNum"}, recNum);
    }

    public static String getDealSumCommand(String accNum, String sumMonth, String epId) {
        return creator(new String[]{"AccNum", "Month", "EPID"}, accNum, sumMonth, epId);
    }

    public static String censusCtWalletCommand(String accNum, String month, String epId) {
        return creator(new String[]{"AccNum", "Month", "EPID"}, accNum, month, epId);
    }

    static String getTransferOutWalletCommand(String accNum, String epId) {
        return creator(new String[]{"AccNum", "EPID"}, accNum, epId);
    }

    static String getOtherPayTypesCommand(String epId) {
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
        return creator(new String[]{"AccNum", "CardAccNum", "EPID"}, accNum, "0", epId);
    }

    public static String bankTransferCommand(String accNum, String cardAccNum, String epId, String bankCardNum,
                                             String inWalletNum, String monTrans, String password, String passwordIv) {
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

    public static String signBankCardCommand(String accNum, String epId, String bankName, String bankCardNum,
                                             String bankCardType, String password, String passwordIv) {
        return creator(new String[]{"AccNum", "EPID", "BankNum", "BankCardNum", "BankCardType", "Password"},
                accNum, epId, bankName, bankCardNum, bankCardType, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String unsignBankCardCommand(String accNum, String epId, String bankCardNum,
                                               String password, String passwordIv) {
        return creator(new String[]{"AccNum", "EPID", "BankCardNum", "Password"},
                accNum, epId, bankCardNum, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String applyForCardCommand(String accNum, String cardAccNum, String epId, String cardNo) {
        return creator(new String[]{"AccNum", "CardAccNum", "EPID", "Opt"}, accNum, cardAccNum, epId, cardNo);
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

    public static String getDeviceInfoCommand(String accNum, String businsessId, String deviceId,
                                              String cardAccNum) {
        return creator(new String[]{"AccNum", "BusinessId", "DeviceNum", "CardAccNum"},
                accNum, businsessId, deviceId, cardAccNum);
    }

    public static String getOrderByNumCommand(String accNum, String orderNum, String cardAccNum) {
        return creator(new String[]{"AccNum", "OrderNum", "CardAccNum"}, accNum, orderNum, cardAccNum);
    }

    public static String getOrderByCodeCommand(String accNum, String authCode, String cardAccNum) {
        return creator(new String[]{"AccNum", "AuthCode", "CardAccNum"}, accNum, authCode, cardAccNum);
    }

    public static String qrPayCommand(String accNum, String authCode, String cardAccNum, String password,
                                      String passwordIv) {
        return creator(new String[]{"AccNum", "OrderNum", "CardAccNum", "Password"}, accNum, authCode,
                cardAccNum, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String offlineQRPayCommand(String cardAccNum, String deviceNum, String money, String epId,
                                             String optNum, String businessId, String durationId,
                                             String password, String passwordIv) {
        return creator(new String[]{"CardAccNum", "DeviceNum", "Money", "WalletNum", "OptNum", "BusinessId",
                "DurationID", "Password"}, cardAccNum, deviceNum, money, epId, optNum, businessId, durationId,
                Encrypt.desEncrypt(password, passwordIv));
    }

    public static String deductMoneyCommand(String accNum, String businessId, String cardAccnum,
                                            String deviceNum, String money, String durationId,
                                            String password, String passwordIv, String optNum) {
        return creator(new String[]{"AccNum", "BusinessId", "CardAccNum", "DeviceNum", "Money", "DurationId",
                "Password", "OptNum"}, accNum, businessId, cardAccnum, deviceNum, money, durationId,
                Encrypt.desEncrypt(password, passwordIv), optNum);
    }

    public static String QRTransferCommand(String outAccNum, String outCardAccNum, String outWalletNum,
                                           String inAccNum, String inCardAccNum, String password, String money,
                                           String passwordIv) {
        return creator(new String[]{"OutAccNum", "OutCardAccNum", "OutWalletNum", "InAccNum", "InCardAccNum",
                        "Money", "Password"}, outAccNum, outCardAccNum, outWalletNum, inAccNum, inCardAccNum,
                money, Encrypt.desEncrypt(password, passwordIv));
    }

    public static String QREventCommand(String accNum, String type, String cardNum, String deviceNum,
                                        String readerNum, String qrTime) {
        return creator(new String[]{"AccNum", "Type", "CardNum", "DeviceNum", "ReaderNum", "QRTime"},
                accNum, type, cardNum, deviceNum, readerNum, qrTime);
    }

    private static String creator(String[] keys, String... values) {
        String[] temp;
        if (keys == null) {
            temp = new String[1];
        } else {
            temp = new String[keys.length + 1];
            System.arraycopy(keys, 0, temp, 1, keys.length);
        }
        temp[0] = "Time";

        String[] temp2 = new String[values.length + 1];
        temp2[0] = getTime();
        int i = 1;
        if (i < temp2.length) {
            System.arraycopy(values, 0, temp2, i, values.length);
        }
        String req = generateReq(temp, temp2);
        Utility.printLog(req);
        return req;
    }

    private static String generateReq(String[] keys, String[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            try {
                builder.append(keys[i]).append("=").append(URLEncoder.encode(values[i], "UTF-8"))
                        .append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        builder.append("Sign").append("=").append(Encrypt.getReqSign(keys, values));
        return builder.toString();
    }

    private static String getTime() {
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        return format.format(new Date());
    }
}
