/*
 * Changes the account password after checking the three input fields. onClick validates and starts
 * the exchange; onCommunication first requests a random number, then sends ModifyAccPassword with
 * the account number, both passwords and that number. On success the new password is saved through
 * DataAccess and the screen registers with ActivityObservable, whose update closes it.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;

import java.util.Observable;
import java.util.Observer;

public class ModifyPassword extends BaseActivity implements View.OnClickListener,
		OnCommunicationListener, Observer {

	private EditText oldText;
	private EditText newText;
	private EditText confirmText;

	private String oldPassword;
	private String newPassword;

	private Utility utility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		utility = new Utility(this);
		setTitleParams(getString(R.string.modify_password));
		oldText = (EditText) findViewById(R.id.modify_password_old);
		newText = (EditText) findViewById(R.id.modify_password_new);
		confirmText = (EditText) findViewById(R.id.modify_password_confirm);

		Button btn = (Button) findViewById(R.id.modify_password_complete);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		oldPassword = oldText.getText().toString().trim();
		newPassword = newText.getText().toString().trim();
		// Only the old and new passwords are trimmed, so a confirmation with extra spaces, such as
		// "abc " against "abc", fails the match.
		String confirm = confirmText.getText().toString();

		if(oldPassword.equals("")){
			utility.showToast(getString(R.string.empty_original_pwd));
			return;
		}
		if(newPassword.equals("")){
			utility.showToast(getString(R.string.empty_new_pwd));
			return;
		}
		if (!newPassword.equals(confirm)) {
			Toast.makeText(this, getString(R.string.different_password), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		utility.startThread(this);
	}

	@Override
	public boolean onCommunication(int communicationId) {
		String command = Command.getRandomNumberCommand();
		// The second request needs utility.getRandomNum() from this reply, so it is sent only when
		// this one succeeded; otherwise its false result is returned.
		boolean result = utility.request("GetRandomNumber", command);

		if (result == true) {
			command = Command.modifyAccPasswordCommand(DataAccess.getAccNum(), oldPassword,
					newPassword, utility.getRandomNum());
			result = utility.request("ModifyAccPassword", command);
		}
		return result;
	}

	@Override
	public void onSucceed(int communicationId) {
		DataAccess.savePassword(newPassword);
		// Registering with the shared ActivityObservable lets update() close this screen when that
		// observable notifies.
		ActivityObservable.getInstance().addObserver(this);
		utility.optSuccess(getString(R.string.modify_result),
				getString(R.string.modify_password_success));
	}

	@Override
	public void onFailed(int communicationId) {
		utility.showErrorMsg();
	}

	@Override
	public void update(Observable observable, Object data) {
		finish();
	}
}
