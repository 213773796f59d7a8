/*
 * Sets the account's password-protection question and answer. Tapping the question field shows a
 * question list, and fetches it with QUESTION_CODE if none is stored yet. Picking an item records
 * its ID and text. The confirm button needs a question and a non-empty answer, then asks for the
 * trade password. Completing the password runs the SET_CODE request, which finishes the screen on
 * success. The address field, fixed in onCreate by server version, names both the request and the
 * stored response the list is read from.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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

public class PwdQuestionSet extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, OnCommunicationListener, OnPasswordCompleteListener {

    /**
     * These request codes go to startThread and come back in onCommunication, onSucceed and
     * onFailed, so the two requests can be told apart.
     */
    private static final int SET_CODE = 1;
    private static final int QUESTION_CODE = 2;

    private EditText answerET;
    private TextView question;

    private String address;
    private ChooseDialog questionList;
    private ArrayList<HashMap<String, String>> listData;

    private String questionID;
    private String questionContent;
    private String dealPassword;

    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_protect);

        utility = new Utility(this);

        setTitleParams(getString(R.string.security_setting));

        dealPassword = DataAccess.getPassword();

        question = (TextView) findViewById(R.id.password_protect_question);
        Button confirm = (Button) findViewById(R.id.password_protect_btn);
        answerET = (EditText) findViewById(R.id.password_protect_answer);

        question.setOnClickListener(this);
        confirm.setOnClickListener(this);

        String version = utility.getBasicField("GetSysParams", "Version");
        // Versions are compared part by part as numbers. For example, "5.1.3.0000" sorts before
        // "5.1.20.0115" because 3 < 20. A missing version uses the older request.
        if (version != null && UpdateManager.compareVersion(version, "5.1.20.0115") >= 0) {
            address = "GetQuestionNew";
        } else {
            address = "GetPasswordQuestion";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_protect_question:
                // The field toggles: a second tap while the list is open only closes it.
                if (questionList != null && questionList.isShowing()) {
                    questionList.dismiss();
                } else {
                    showQuestionList();
                }
                break;
            case R.id.password_protect_btn:
                // questionID stays null until onItemClick runs. The answer is only checked for
                // being empty, so an answer of spaces passes.
                if (questionID == null) {
                    utility.showToast(getString(R.string.choose_question));
                } else if (answerET.getText().toString().equals("")) {
                    utility.showToast(getString(R.string.please_input_answer));
                } else {
                    showPasswordDialog(this);
                }
                break;
            default:
        }
    }

    /**
     * Each call starts from a new list, so entries from an earlier call are not kept. The list is
     * then filled from the stored response named by address.
     */
    private void getData() {
        listData = new ArrayList<>();
        utility.getMultiterm(address, listData);
    }

    private void showQuestionList() {
        getData();
        // If nothing is stored yet, the list is fetched first. onSucceed then calls this method
        // again to show the fetched list, if it holds any questions.
        if (listData.size() > 0) {
            questionList = new ChooseDialog(this, getString(R.string.choose_question), R.layout.question_item,
                    listData, new String[]{"QuestionContent"}, new int[]{R.id.pop_window_item_text}, this);
            questionList.show();
        } else {
            utility.startThread(this, QUESTION_CODE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes listData, which matches the open dialog because showQuestionList
        // reloads the data just before it builds the dialog.
        questionContent = listData.get(position).get("QuestionContent");
        question.setText(questionContent);
        questionID = listData.get(position).get("QuestionID");
        questionList.dismiss();
    }

    @Override
    public boolean onCommunication(int what) {
        boolean success;
        String content;

        switch (what) {
            // Sends two requests in order: a random number, then PasswordProtect. PasswordProtect
            // carries the account number, the chosen question ID and text, the typed answer, the
            // trade password and that random number. The second request is skipped if the first
            // fails.
            case SET_CODE:
                content = Command.getRandomNumberCommand();
                success = utility.request("GetRandomNumber", content);
                if (success) {
                    String randomNumber = utility.getRandomNum();
                    content = Command.passwordProtectCommand(DataAccess.getAccNum(), questionID, questionContent,
                            answerET.getText().toString(), dealPassword, randomNumber);
                    success = utility.request("PasswordProtect", content);
                }
                break;
            case QUESTION_CODE:
                // Sends the request named by address, the same name getData later uses as its key.
                content = Command.getPasswordQuestionCommand();
                success = utility.request(address, content);
                break;
            default:
                success = false;
        }

        return success;
    }

    @Override
    public void onSucceed(int what) {
        dismissPasswordDialog();
        utility.dismissProgressDialog();
        switch (what) {
            case SET_CODE:
                finish();
                break;
            // showQuestionList reloads the data itself. The size check here stops an empty reply
            // from starting another fetch, which would then repeat without end.
            case QUESTION_CODE:
                getData();
                if (listData.size() > 0) {
                    showQuestionList();
                }
                break;
            default:
        }
    }

    @Override
    public void onFailed(int what) {
        dismissPasswordDialog();
        utility.showErrorMsg();
        utility.dismissProgressDialog();
    }

    @Override
    public void onPasswordComplete(String password) {
        // The typed password replaces the one read in onCreate, and it is the password sent with
        // SET_CODE.
        dealPassword = password;
        utility.startThread(this, SET_CODE);
    }
}
