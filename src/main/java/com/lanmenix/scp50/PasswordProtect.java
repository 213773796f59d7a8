/*
 * Sets a security question and answer for the account. The question list is fetched on the first
 * tap of the question field and cached in listData; choosing an item fills questionID and
 * questionContent. Submitting needs both a question and an answer, then asks for the transaction
 * password through showPasswordDialog. onPasswordComplete then starts a two-step exchange: a
 * random number, then the PasswordProtect request. The address used for the question list depends
 * on the server version read in onCreate.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.popwindow.ChooseDialog;
import com.lanmenix.util.Command;
import com.lanmenix.util.UpdateManager;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class PasswordProtect extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		OnCommunicationListener, OnPasswordCompleteListener {

	private TextView question;
	private EditText answerET;

	private String questionID;
	private String questionContent;
	private String answer;

	private ChooseDialog questionList;
	private ArrayList<HashMap<String, String>> listData;

	private Utility utility;

	private String dealPassword;
	private String address;

	private static final int SET_CODE = 1;
	private static final int QUESTION_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_protect);
		utility = new Utility(this);
		setTitleParams(getString(R.string.security_setting));
		question = (TextView) findViewById(R.id.password_protect_question);
		answerET = (EditText) findViewById(R.id.password_protect_answer);
		listData = new ArrayList<HashMap<String, String>>();
		
		// Version parts are compared numerically, so "5.1.3.0101" sorts before "5.1.20.0115".
		// A null version selects the older
		// GetPasswordQuestion address.
		String version = utility.getBasicField("GetSysParams", "Version");
		if(version != null && UpdateManager.compareVersion(version, "5.1.20.0115") >= 0){
			address = "GetQuestionNew";
		}else{
			address = "GetPasswordQuestion";
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.password_protect_btn:
			if (questionID == null) {
				utility.showToast(getString(R.string.choose_question));
				return;
			}
			answer = answerET.getText().toString().trim();
			if (answer.equals("")) {
				utility.showToast(getString(R.string.please_input_answer));
				return;
			}
			showPasswordDialog(this);
			break;
		case R.id.password_protect_question:
			// An empty list means nothing has been fetched yet, or the last fetch returned no
			// items, so the request is sent again.
			if (listData.size() == 0) {
				utility.showProgressDialog();
				utility.startThread(this, QUESTION_CODE);
			} else {
				showQuestionList();
			}
			break;
		}
	}

	/**
	 * 显示问题列表
	 */
	private void showQuestionList() {
		questionList = new ChooseDialog(this, getString(R.string.choose_question), R.layout.question_item, listData,
				new String[] { "QuestionContent" }, new int[] { R.id.pop_window_item_text }, this);
		questionList.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
		questionContent = listData.get(location).get("QuestionContent");
		questionID = listData.get(location).get("QuestionID");
		question.setText(questionContent);
		questionList.dismiss();
	}

	/**
	 * 处理通讯过程
	 */
	@Override
	public boolean onCommunication(int communicationId) {
		boolean result = false;
		switch (communicationId) {
		case SET_CODE:
			String command = Command.getRandomNumberCommand();
			result = utility.request("GetRandomNumber", command);
			if (result == true) {
				// passwordProtectCommand needs utility.getRandomNum() from the first reply, so it
				// runs only after that request succeeded.
				command = Command.passwordProtectCommand(DataAccess.getAccNum(), questionID, questionContent, answer,
						dealPassword, utility.getRandomNum());
				result = utility.request("PasswordProtect", command);
			}
			break;
		case QUESTION_CODE:
			// command was declared in the SET_CODE case but its scope is the whole switch block,
			// so it is assigned here without a new declaration.
			command = Command.getPasswordQuestionCommand();
			result = utility.request(address, command);
			break;
		}
		return result;
	}

	/**
	 * 操作成功显示成功信息
	 */
	@Override
	public void onSucceed(int communicationId) {
		utility.dismissProgressDialog();
		switch (communicationId) {
		case SET_CODE:
			dismissPasswordDialog();
			utility.optSuccess(getString(R.string.security_setting), getString(R.string.security_setting_success));
			finish();
			break;
		case QUESTION_CODE:
			// listData is filled here once; later taps reuse it through showQuestionList without a
			// new request.
			utility.getMultiterm(address, listData);
			showQuestionList();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailed(int communicationId) {
		utility.dismissProgressDialog();
		utility.showErrorMsg();
		// Failure also closes the password dialog, so a retry starts from the submit button with a
		// fresh password prompt.
		dismissPasswordDialog();
	}

	@Override
	public void onPasswordComplete(String dealPassword) {
		this.dealPassword = dealPassword;
		utility.startThread(this, SET_CODE);
	}
}
