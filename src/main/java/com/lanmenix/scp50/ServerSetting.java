/*
 * Edits the server address saved in DataAccess. The field starts with the saved address or a
 * default, and confirming saves the typed value after normalizing it.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.util.Utility;

public class ServerSetting extends BaseActivity implements View.OnClickListener {
    private EditText addressET;
    private Utility utility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_setting);
        utility = new Utility(this);
        setTitleParams("设置");
        addressET = (EditText) findViewById(R.id.server_setting_address);
        Button confirmButton = (Button) findViewById(R.id.server_setting_confirm);
        String serverAddress = DataAccess.getServerAddress();
        // A missing or empty saved address falls back to the default shown below.
        if (serverAddress != null && !serverAddress.equals("")) {
            addressET.setText(serverAddress);
        } else {
            addressET.setText("http://203.0.113.10:8080/easytong_app");
        }
        // Puts the cursor at the end so the user can edit straight away.
        addressET.setSelection(addressET.getText().length());

        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        StringBuilder serverAddressBuilder = new StringBuilder();
        serverAddressBuilder.append(addressET.getText().toString());
        if (serverAddressBuilder.toString().equals("")) {
            utility.showToast("请输入服务地址");
            return;
        }

        if (!serverAddressBuilder.toString().startsWith("http://") && !serverAddressBuilder.toString().startsWith("https://")) {
            serverAddressBuilder.insert(0, "http://");
        }

        // Only one trailing slash is removed: "app/" is saved as "app", while "app//" keeps one
        // slash.
        if (serverAddressBuilder.charAt(serverAddressBuilder.length() - 1) == '/') {
            serverAddressBuilder.deleteCharAt(serverAddressBuilder.length() - 1);
        }

        DataAccess.saveServerAddress(serverAddressBuilder.toString());
        finish();
    }
}
