/*
 * Runs the main screen's server requests on a worker thread and opens the matching screen from the
 * results. beginOperation or request shows a progress dialog and passes an operation code, with
 * this object as the listener, to Utility.startThread. onCommunication sends the requests for that
 * code; onSucceed and onFailed close the dialog and start an activity or show the error. epID is
 * set by the two-argument beginOperation and shared by later commands and intents. outWallet and
 * inWallet are filled during onCommunication for transfers and read back in onSucceed.
 */
package com.lanmenix.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.scp50.Balance;
import com.lanmenix.scp50.BankTransfer;
import com.lanmenix.scp50.PickCard;
import com.lanmenix.scp50.RechargeCashier;
import com.lanmenix.scp50.ReportLost;
import com.lanmenix.scp50.VirtualCard;
import com.lanmenix.scp50.WalletTransfer;
import com.lanmenix.scp50.WaterController;
import com.lanmenix.scp50.Web;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主界面的相关操作
 */
public class MainOperation implements OnCommunicationListener {
	private Activity activity;
	private Utility utility;
	/**
	 * Kept between calls, so the one-argument beginOperation reuses whatever was set last, or
	 * null.
	 */
	private String epID;
	/**
	 * Set only when checkInWallet finds a matching pair; goWalletTransfer reads both.
	 */
	private HashMap<String, String> outWallet, inWallet;
	/**
	 * Operation codes passed through startThread into the callbacks; the literals 100001 and
	 * 100002 are handled the same way.
	 */
	public static final int BALANCE_CODE = 1;
	public static final int BANK_CARD_CODE = 2;
	public static final int LOST_CODE = 3;
	public static final int PICK_CARD_CODE = 4;
	public static final int QR_CODE = 5;
	public static final int TRANSFER_CODE = 6;
	public static final int PAY_URL_CODE = 7;
	public static final int CHECK_EVENT = 8;

	public MainOperation(Activity activity) {
		this.activity = activity;
		utility = new Utility(activity);
	}

	/**
	 * 开始操作
	 * 
	 * @param operate
	 *            操作码
	 */
	public void beginOperation(int operate) {
		utility.showProgressDialog();
		utility.startThread(this, operate);
	}

	/**
	 * 开始操作
	 * 
	 * @param operate
	 *            操作码
	 */
	public void beginOperation(int operate, String epID) {
		// Stored before the thread starts so that onCommunication and onSucceed see it.
		this.epID = epID;
		beginOperation(operate);
	}

	@Override
	public boolean onCommunication(int operate) {
		boolean isSuccess;
		String cmd, actionPath;
		switch (operate) {
		case BALANCE_CODE:
			actionPath = "GetWalletMoney";
			cmd = Command.getWalletMoneyCommand(DataAccess.getAccNum(), epID);
			isSuccess = utility.request(actionPath, cmd);
			break;
		case BANK_CARD_CODE:
			actionPath = "getPayTypeFromAggregate";
			cmd = Command.getOtherPayTypesCommand(epID);
			// The results of the first two requests are not checked; only the third decides
			// isSuccess.
			utility.request(actionPath, cmd);
			actionPath = "GetBindedBankCard";
			cmd = Command.getBindedBankCardCommand(DataAccess.getAccNum(), epID);
			utility.request(actionPath, cmd);
			actionPath = "GetBankTransferWallet";
			cmd = Command.getBankTransferWalletCommand(DataAccess.getAccNum(), epID);
			isSuccess = utility.request(actionPath, cmd);
			break;
		case LOST_CODE:
			actionPath = "GetAccCardInfo";
			cmd = Command.getAccCardInfoCommand(DataAccess.getAccNum());
			isSuccess = utility.request(actionPath, cmd);
			break;
		case PICK_CARD_CODE:
			actionPath = "GetCardPickNotice";
			cmd = Command.getCardPickNoticeCommand(DataAccess.getAccNum());
			isSuccess = utility.request(actionPath, cmd);
			break;
		case QR_CODE:
			actionPath = "GetQRCode";
			// This command uses the card account number from Utility and no epID.
			cmd = Command.getQRCodeCommand(DataAccess.getAccNum(), utility.getCardAccNum());
			isSuccess = utility.request(actionPath, cmd);
			break;
		case TRANSFER_CODE:
			actionPath = "GetTransferOutWallet";
			cmd = Command.getTransferOutWalletCommand(DataAccess.getAccNum(), epID);
			isSuccess = utility.request(actionPath, cmd);
			// The inner-wallet lookup runs only when the out-wallet list was fetched.
			if (isSuccess) isSuccess = checkInWallet();
			break;
		// 根据类型获取跳转的H5链接地址
		case PAY_URL_CODE:
			// The four H5 cases differ only in the type string and the parameter source. Each
			// result is read back in onSucceed under GetH5Url.
			cmd = Command.getH5UrlCommand("1" , Utility.getUrlParams());
			isSuccess = utility.request("GetH5Url" , cmd);
			break;
		case CHECK_EVENT:
			cmd = Command.getH5UrlCommand("2" , Utility.getUrlParams());
			isSuccess = utility.request("GetH5Url" , cmd);
			break;
		case 100001:
			cmd = Command.getH5UrlCommand("3" , Utility.getUrlParams());
			isSuccess = utility.request("GetH5Url" , cmd);
			break;
		case 100002:
			cmd = Command.getH5UrlCommand("5" , Utility.getUmcParams());
			isSuccess = utility.request("GetH5Url" , cmd);
			break;
		default:
			// Unknown codes report failure without sending any request.
			isSuccess = false;
			break;
		}
		return isSuccess;
	}

	@Override
	public void onSucceed(int operate) {
		utility.dismissProgressDialog();
		Intent intent;
		switch (operate) {
		case BALANCE_CODE:
			intent = new Intent(activity, Balance.class);
			activity.startActivity(intent);
			break;
		case BANK_CARD_CODE:
			String useCashier = utility.getBasicField("GetBankTransferWallet", "UseCashier");
			// A missing UseCashier field or "0" opens BankTransfer; any other value opens
			// RechargeCashier.
			if (useCashier == null || useCashier.equals("0")) {
				intent = new Intent(activity, BankTransfer.class);
			} else {
				intent = new Intent(activity, RechargeCashier.class);
			}
			intent.putExtra(Keys.EP_ID, epID);
			activity.startActivity(intent);
			break;
		case LOST_CODE:
			intent = new Intent(activity, ReportLost.class);
			activity.startActivity(intent);
			break;
		case PICK_CARD_CODE:
			intent = new Intent(activity, PickCard.class);
			activity.startActivity(intent);
			break;
		case QR_CODE:
			intent = new Intent(activity, VirtualCard.class);
			intent.putExtra(Keys.STATUS, true); // status为true，请求成功
			intent.putExtra(Keys.EP_ID, epID);
			activity.startActivity(intent);
			break;
		case TRANSFER_CODE:
			// Relies on outWallet and inWallet having been set by checkInWallet in
			// onCommunication.
			goWalletTransfer();
			break;
		// 显示支付页面
		case PAY_URL_CODE:
			intent = new Intent(activity , Web.class);
			intent.putExtra(Keys.URL, utility.getBasicField("GetH5Url", Keys.URL));
			activity.startActivity(intent);
			break;
		case CHECK_EVENT:
			intent = new Intent(activity, Web.class);
			intent.putExtra(Keys.URL, utility.getBasicField("GetH5Url", Keys.URL));
			activity.startActivity(intent);
			break;
		case 100001:
		case 100002:
			intent = new Intent(activity, WaterController.class);
			// The code 100001 or 100002 itself is passed as the type extra.
			intent.putExtra(Keys.TYPE , operate);
			intent.putExtra(Keys.URL, utility.getBasicField("GetH5Url", Keys.URL));
			activity.startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailed(int operate) {
		utility.dismissProgressDialog();
		// A QR failure still opens VirtualCard, with status false; every other failure shows
		// Utility's error message.
		if (operate == QR_CODE) {
			Intent intent = new Intent(activity, VirtualCard.class);
			intent.putExtra(Keys.STATUS, false); // status为false，请求失败
			intent.putExtra(Keys.EP_ID, epID);

			activity.startActivity(intent);
		} else {
			utility.showErrorMsg();
		}
	}

	/**
	 * Does the same as the one-argument beginOperation, but leaves epID as it is.
	 */
	public void request(int requestID) {
		utility.showProgressDialog();
		utility.startThread(this, requestID);
	}


	/**
	 * 检查是否有内圈钱包
	 * @return true为成功，false为失败
	 */
	private boolean checkInWallet() {
		// Tries each out-wallet in list order and stops at the first one whose in-wallet request
		// succeeds. If none succeeds or the list is empty, it returns false and the wallet fields
		// keep their earlier values.
		boolean result = false;
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		utility.getMultiterm("GetTransferOutWallet", list);
		for (HashMap<String, String> map : list) {
			String cmd = Command.getTransferInWalletCommand(DataAccess.getAccNum(), epID,
					map.get(Keys.WALLET_NUM));

			result = utility.request("GetTransferInWallet", cmd);
			if (result) {
				outWallet = map;
				ArrayList<HashMap<String, String>> list2 = new ArrayList<>();
				utility.getMultiterm("GetTransferInWallet", list2);
				// Only the first in-wallet entry is used; an empty list here throws
				// IndexOutOfBoundsException.
				inWallet = list2.get(0);
				break;
			}
		}
		return result;
	}

	/**
	 * 跳转到钱包互转
	 */
	private void goWalletTransfer() {
		Intent intent = new Intent(activity, WalletTransfer.class);
		intent.putExtra(Keys.EP_ID, epID);
		Bundle bundle = new Bundle();
		// Each map is copied into its own Bundle one entry at a time, with the keys unchanged.
		for (String key : outWallet.keySet()) {
			bundle.putString(key, outWallet.get(key));
		}
		intent.putExtra(Keys.OUT_WALLET, bundle);
		Bundle bundle2 = new Bundle();
		for (String key : inWallet.keySet()) {
			bundle2.putString(key, inWallet.get(key));
		}
		intent.putExtra(Keys.IN_WALLET, bundle2);
		activity.startActivity(intent);
	}

}
