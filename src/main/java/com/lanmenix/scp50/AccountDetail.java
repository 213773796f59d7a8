/*
 * Shows an account's details as three tables, personal, contact and identity, built in code from
 * fields read through Utility.getBasicField under a reply key. onCreate takes that key and the
 * account number from the Intent, falling back to "GetAccInfo" and the stored account number, then
 * fills each table in turn. Each get*Data method returns rows as maps with a label under "Title"
 * and a value under "Content"; the init methods turn each map into a two-column TableRow and place
 * a divider row between rows, but not after the last. The personal table's first row carries the
 * avatar bitmap instead of text.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountDetail extends BaseActivity {
    /**
     * Reply key passed to every getBasicField call, naming which stored reply the fields are read
     * from.
     */
    private String address;
    private Utility utility;
    /**
     * Account whose stored photo path is looked up for the avatar.
     */
    private String accNum;
    private TableLayout perArea, contactArea, idArea;
    /**
     * Map keys for the label and value; index j of this array is also the column index each key
     * fills.
     */
    private String[] keys;
    private final int WC = LayoutParams.WRAP_CONTENT;
    private final int MP = LayoutParams.MATCH_PARENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_detail);
        utility = new Utility(this);
        setTitleParams(getString(R.string.account_detail));
        perArea = (TableLayout) findViewById(R.id.account_detail_per_area);
        contactArea = (TableLayout) findViewById(R.id.account_detail_contact_area);
        idArea = (TableLayout) findViewById(R.id.account_detail_id_area);
        keys = new String[]{"Title", "Content"};
        Intent intent = getIntent();
        address = intent.getStringExtra("address");
        accNum = intent.getStringExtra("AccNum");
        // Both extras are optional; a caller that passes neither gets the current account's basic
        // info.
        if (address == null) {
            address = "GetAccInfo";
        }
        if (accNum == null) {
            accNum = DataAccess.getAccNum();
        }
        // keys, address and accNum must be set before these calls, since the data builders read
        // all three.
        initPerArea();
        initContactArea();
        initIDArea();
    }

    private void initPerArea() {
        // Values are Object because row 0 holds a Bitmap and the others hold Strings; the casts
        // below depend on getPersonalData putting the photo first.
        ArrayList<HashMap<String, Object>> data = getPersonalData();
        for (int i = 0; i < data.size(); i++) {
            TableRow tableRow = new TableRow(this);
            for (int j = 0; j < 2; j++) {
                if (j == 0) {
                    TextView textView = generateTextView(j);
                    textView.setText((String) data.get(i).get(keys[j]));
                    tableRow.addView(textView);
                    continue;
                }
                // Column 1 of row 0 is the avatar: an ImageView filling the cell and scaled to its
                // end edge, so the picture sits right-aligned and vertically centred.
                if (i == 0) {
                    ImageView imageView = new ImageView(this);
                    imageView.setPadding(0, Utility.dp2px(this, 5), Utility.dp2px(this, 25), Utility.dp2px(this, 5));
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(MP, MP);
                    layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    imageView.setScaleType(ImageView.ScaleType.FIT_END);
                    imageView.setImageBitmap((Bitmap) data.get(i).get(keys[j]));
                    tableRow.setId(View.generateViewId());
                    tableRow.addView(imageView, layoutParams);
                } else {
                    TextView textView = generateTextView(j);
                    textView.setText((String) data.get(i).get(keys[j]));
                    tableRow.addView(textView);
                }
            }
            perArea.addView(tableRow, new TableLayout.LayoutParams(MP, WC));
            // A divider goes between rows only, so a list of n rows gets n-1 dividers; an empty
            // list adds nothing.
            if (i != data.size() - 1) {
                addSplitLine(perArea);
            }
        }

    }

    private void initContactArea() {
        ArrayList<HashMap<String, String>> data = getContactData();
        for (int i = 0; i < data.size(); i++) {
            TableRow tableRow = new TableRow(this);
            for (int j = 0; j < 2; j++) {
                TextView textView = generateTextView(j);
                textView.setText(data.get(i).get(keys[j]));
                tableRow.addView(textView);
            }
            contactArea.addView(tableRow, new TableLayout.LayoutParams(MP, WC));
            if (i != data.size() - 1) {
                addSplitLine(contactArea);
            }
        }
    }

    private void initIDArea() {
        ArrayList<HashMap<String, String>> data = getIdentifyData();
        for (int i = 0; i < data.size(); i++) {
            TableRow tableRow = new TableRow(this);
            for (int j = 0; j < 2; j++) {
                TextView textView = generateTextView(j);
                textView.setText(data.get(i).get(keys[j]));
                tableRow.addView(textView);
            }
            idArea.addView(tableRow, new TableLayout.LayoutParams(MP, WC));
            if (i != data.size() - 1) {
                addSplitLine(idArea);
            }
        }
    }

    /**
     * position is the column: 0 gives a darker 15sp label aligned to the start, anything else a
     * lighter 14sp value aligned to the end, both with 25dp side and 10dp vertical padding.
     */
    private TextView generateTextView(int position) {
        TextView textView = new TextView(this);
        textView.setPadding(Utility.dp2px(this, 25), Utility.dp2px(this, 10), Utility.dp2px(this, 25), Utility.dp2px(this, 10));
        if (position == 0) {
            textView.setTextColor(Color.rgb(51, 51, 51));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setGravity(Gravity.START);
        } else {
            textView.setTextColor(Color.rgb(102, 102, 102));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setGravity(Gravity.END);
        }
        return textView;
    }


    /**
     * The divider is its own TableRow with two stretched images, one per column, so the line spans
     * the row; the 25dp left padding indents it to line up with the label text.
     */
    private void addSplitLine(TableLayout tableLayout) {
        TableRow tableRow = new TableRow(this);
        tableRow.setPadding(Utility.dp2px(this, 25), 0, 0, 0);
        for (int i = 0; i < 2; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.split_horizontal);
            imageView.setLayoutParams(new TableRow.LayoutParams(MP, WC));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            tableRow.addView(imageView);
        }
        tableLayout.addView(tableRow);
    }

    private ArrayList<HashMap<String, Object>> getPersonalData() {
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        HashMap<String, Object> photo = new HashMap<>();
        photo.put(keys[0], getString(R.string.avatar));
        // The avatar falls back to the bundled login_photo both when no path is stored and when
        // the stored file cannot be decoded, so the row always gets a bitmap.
        String photoPath = DataAccess.getUserPhoto(accNum);
        Bitmap photoBmp;
        if (photoPath == null) {
            photoBmp = BitmapFactory.decodeResource(getResources(), R.drawable.login_photo);
        } else {
            photoBmp = BitmapManager.getBitmapByCompress(photoPath);
            if (photoBmp == null) {
                photoBmp = BitmapFactory.decodeResource(getResources(), R.drawable.login_photo);
            }
        }
        photo.put(keys[1], photoBmp);
        data.add(photo);
        HashMap<String, Object> name = new HashMap<>();
        name.put(keys[0], getString(R.string.name));
        // Each value is whatever getBasicField returns for that field name under address, stored
        // unchanged.
        String nameStr = utility.getBasicField(address, "AccName");
        name.put(keys[1], nameStr);
        data.add(name);
        HashMap<String, Object> dep = new HashMap<>();
        dep.put(keys[0], getString(R.string.department));
        String depStr = utility.getBasicField(address, "AccDepName");
        dep.put(keys[1], depStr);
        data.add(dep);
        HashMap<String, Object> sex = new HashMap<>();
        sex.put(keys[0], getString(R.string.sex));
        sex.put(keys[1], utility.getBasicField(address, "Sex"));
        data.add(sex);
        HashMap<String, Object> perID = new HashMap<>();
        perID.put(keys[0], getString(R.string.person_id));
        perID.put(keys[1], utility.getBasicField(address, "PersonID"));
        data.add(perID);
        HashMap<String, Object> accType = new HashMap<>();
        accType.put(keys[0], getString(R.string.person_type));
        accType.put(keys[1], utility.getBasicField(address, "AccType"));
        data.add(accType);
        HashMap<String, Object> openDate = new HashMap<>();
        openDate.put(keys[0], getString(R.string.open_date));
        openDate.put(keys[1], utility.getBasicField(address, "OpenDate"));
        data.add(openDate);
        HashMap<String, Object> disableDate = new HashMap<>();
        disableDate.put(keys[0], getString(R.string.expiry_date));
        disableDate.put(keys[1], utility.getBasicField(address, "DisableDate"));
        data.add(disableDate);
        return data;
    }


    private ArrayList<HashMap<String, String>> getContactData() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        HashMap<String, String> cellPhone = new HashMap<>();
        cellPhone.put(keys[0], getString(R.string.phone));
        String cellPhoneStr = utility.getBasicField(address, "Phone");
        cellPhone.put(keys[1], cellPhoneStr);
        data.add(cellPhone);
        HashMap<String, String> email = new HashMap<>();
        email.put(keys[0], getString(R.string.email));
        String emailStr = utility.getBasicField(address, "Email");
        email.put(keys[1], emailStr);
        data.add(email);
        HashMap<String, String> qq = new HashMap<>();
        // The QQ label is a literal rather than a string resource.
        qq.put(keys[0], "QQ");
        String qqStr = utility.getBasicField(address, "QQ");
        qq.put(keys[1], qqStr);
        data.add(qq);
        return data;
    }

    private ArrayList<HashMap<String, String>> getIdentifyData() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        HashMap<String, String> idType = new HashMap<>();
        idType.put(keys[0], getString(R.string.id_type));
        String idTypeStr = utility.getBasicField(address, "IDType");
        idType.put(keys[1], idTypeStr);
        data.add(idType);
        HashMap<String, String> idNum = new HashMap<>();
        idNum.put(keys[0], getString(R.string.id_num));
        // The result must be non-null here, because length() is called on it directly.
        String idNumStr = utility.getBasicField(address, "IDNo");
        // The ID number is masked by length: up to 3 characters show in full; 4 to 6 keep the
        // first 3 plus eight asterisks; longer values keep the first 3 and last 3 around eleven
        // asterisks, so "ABCDEFGHIJ" becomes "ABC***********HIJ". The fixed asterisk counts also
        // hide the true length.
        if (idNumStr.length() > 3 && idNumStr.length() <= 6) {
            idNumStr = idNumStr.substring(0, 3) + "********";
        } else if (idNumStr.length() > 6) {
            idNumStr = idNumStr.substring(0, 3) + "***********" +
                    idNumStr.substring(idNumStr.length() - 3);
        }
        idNum.put(keys[1], idNumStr);
        data.add(idNum);
        return data;
    }
}
