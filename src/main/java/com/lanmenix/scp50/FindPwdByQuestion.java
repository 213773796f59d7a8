/*
 * Checks a security-question answer for an account before the password can be reset, and can
 * switch to SMS verification instead. The first tap on the question field loads the question list
 * from the server, and the list is shown in a ChooseDialog; picking a row stores its QuestionID
 * and text. onClick hands one of three request codes to utility.startThread, and onCommunication
 * turns that code into the matching server request. onSucceed then acts on the result: it opens
 * the SMS screen, shows the loaded list, or opens FindPassword3 with the checked answer.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.popwindow.ChooseDialog;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 安全问题修改密码界面
 */
public class FindPwdByQuestion extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, Observer, OnCommunicationListener {
    private static final int CHECK_CODE = 1;
    private static final int QUESTION_CODE = 2;
    /**
     * Request codes passed to startThread and back into onCommunication, onSucceed and onFailed,
     * so the three requests can be told apart.
     */
    private static final int PHONE_NUM_CODE = 3;

    private ArrayList<HashMap<String, String>> listData;
    private TextView question;
    private EditText answerET;
    private ChooseDialog questionList;
    /**
     * id is the account ID from the "IDNo" extra. questionID stays null until a question is chosen
     * in the dialog, and answer is set only when the submit button passes its checks.
     */
    private String id, answer, questionID;
    private Utility utility;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_protect);

        utility = new Utility(this);
        setTitleParams(getString(R.string.security_question));

        question = (TextView) findViewById(R.id.password_protect_question);
        answerET = (EditText) findViewById(R.id.password_protect_answer);

        listData = new ArrayList<HashMap<String, String>>();

        Intent intent = getIntent();
        id = intent.getStringExtra("IDNo");
        String isSMSEnable = utility.getBasicField("GetSysParams", "IsSMSEnable");
        boolean isFromFirstLogin = intent.getBooleanExtra("IsSMSEnable", true);
        // The switch area shows only if the server parameter IsSMSEnable is exactly "1" and the
        // caller did not pass false for the "IsSMSEnable" extra. A missing extra counts as true,
        // as when FindPwdBySMS opens this screen.
        if (isSMSEnable != null && isSMSEnable.equals("1") && isFromFirstLogin) {
            // 短信验证可用时才显示出更换验证方式
            findViewById(R.id.password_protect_change_area).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_protect_question:
                // An empty list means the questions were never loaded or the server returned none,
                // so the request is sent again; otherwise the cached list is shown without a new
                // request.
                if (listData.size() == 0) {
                    utility.showProgressDialog();
                    // 获取问题列表
                    utility.startThread(this, QUESTION_CODE);
                } else {
                    showQuestionList();
                }
                break;
            case R.id.password_protect_btn:
                if (questionID == null) {
                    utility.showToast(getString(R.string.choose_question));
                } else {
                    answer = answerET.getText().toString().trim();
                    if (answer.equals("")) {
                        utility.showToast(getString(R.string.please_input_answer));
                    } else {
                        utility.showProgressDialog();
                        utility.startThread(this, CHECK_CODE);
                    }
                }
                break;
            case R.id.password_protect_change:
                utility.showProgressDialog();
                utility.startThread(this, PHONE_NUM_CODE);
                break;
        }
    }

    /**
     * 展示问题列表
     */
    private void showQuestionList() {
        questionList = new ChooseDialog(this, getString(R.string.choose_question), R.layout.question_item,
                listData, new String[]{"QuestionContent"}, new int[]{R.id.pop_window_item_text}, this);
        questionList.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Here id is the row-ID parameter, which hides the account-ID field; only position is
        // used, as an index into listData.
        String questionContent = listData.get(position).get("QuestionContent");
        questionID = listData.get(position).get("QuestionID");
        question.setText(questionContent);
        questionList.dismiss();
    }

    @Override
    public boolean onCommunication(int requestCode) {
        boolean result = false;
        String sendStr;
        switch (requestCode) {
            case PHONE_NUM_CODE:
                sendStr = Command.getAccPhoneNum(id);
                result = utility.request("GetAccPhoneNum", sendStr);
                break;
            case QUESTION_CODE:
                sendStr = Command.getPasswordQuestionCommand();
                result = utility.request("GetPasswordQuestion", sendStr);
                break;
            case CHECK_CODE:
                sendStr = Command.checkPwdAnswerCommand(id, questionID, answer);
                result = utility.request("CheckPwdAnswer", sendStr);
                break;
        }
        return result;
    }

    @Override
    public void onSucceed(int requestCode) {
        utility.dismissProgressDialog();
        Intent intent;
        switch (requestCode) {
            // FindPwdBySMS reads the phone number from the GetAccPhoneNum reply, so it is opened
            // only after that request succeeds; this screen then finishes instead of staying
            // underneath.
            case PHONE_NUM_CODE:
                intent = new Intent(this, FindPwdBySMS.class);
                intent.putExtra("IDNo", id);
                startActivity(intent);
                finish();
                break;
            case QUESTION_CODE:
                utility.getMultiterm("GetPasswordQuestion", listData);
                showQuestionList();
                break;
            case CHECK_CODE:
                // Registered before FindPassword3 starts, so a notification from
                // ActivityObservable closes this screen too. No "Type" extra is put, so
                // FindPassword3 uses its TYPE_QUESTION default and reads QuestionID and Answer.
                ActivityObservable.getInstance().addObserver(this);
                intent = new Intent(this, FindPassword3.class);
                intent.putExtra("IDNo", id);
                intent.putExtra("QuestionID", questionID);
                intent.putExtra("Answer", answer);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onFailed(int requestCode) {
        utility.dismissProgressDialog();
        utility.showErrorMsg();
    }

    @Override
    public void update(Observable o, Object arg) {
        finish();
    }
}
