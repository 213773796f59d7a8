/*
 * Lets the user submit feedback with a title, a body and optional photos. Photos come from the
 * camera or the gallery via PictureTypeSelector and BitmapManager. They are kept in the bitmaps
 * list that AddPicsAdapter displays and are removed through onPicDeleted. On submit, once title
 * and content pass validation, onCommunication Base64-encodes each bitmap into a JSON array and
 * sends a CommitAdvice request. After success the activity registers with ActivityObservable and
 * finishes on the next notification.
 */
package com.lanmenix.scp50;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.lanmenix.adapter.AddPicsAdapter;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.OnPicDeletedListener;
import com.lanmenix.interfaces.PictureSelectTypeListener;
import com.lanmenix.popwindow.PictureTypeSelector;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.ScrollGridView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeAdvice extends BaseActivity implements View.OnClickListener,
        OnCommunicationListener, PictureSelectTypeListener,
        OnPicDeletedListener, Observer,AdapterView.OnItemClickListener{
    private Utility utility;
    private EditText theme;
    private EditText content;
    private String title;
    private String contentStr;

    /**
     * Shared with the adapter, so every add or remove is followed by notifyDataSetChanged.
     */
    private ArrayList<Bitmap> bitmaps;
    private AddPicsAdapter adapter;
    /**
     * Rebuilt on every send, so a retry doesn't append the pictures twice.
     */
    private JSONArray picData;
    /**
     * Keeps the URI returned by takePic, because the TYPE_CAPTURE result is read from here and not
     * from the result intent.
     */
    private Uri cameraPicUri;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.make_advice);
        theme=(EditText)findViewById(R.id.make_advice_theme);
        content=(EditText)findViewById(R.id.make_advice_content);
        ScrollGridView pics=(ScrollGridView)findViewById(R.id.make_advice_pics);
        Button submit=(Button)findViewById(R.id.make_advice_commit);
        utility=new Utility(this);
        setTitleParams(getString(R.string.i_have_advice));
        submit.setOnClickListener(this);
        bitmaps=new ArrayList<>();
        adapter=new AddPicsAdapter(this,bitmaps,this);
        pics.setAdapter(adapter);
        pics.setOnItemClickListener(this);
        picData=new JSONArray();
    }

    @Override
    public void onClick(View v){
        // Only the submit button has this listener, so every click is a submit attempt.
        title=theme.getText().toString().trim();
        contentStr=content.getText().toString().trim();
        if(title.equals("")){
            utility.showToast(getString(R.string.please_input_title));
        }else if(contentStr.equals("")){
            utility.showToast(getString(R.string.please_input_content));
        }else{
            utility.showProgressDialog();
            utility.startThread(this);
        }
    }

    /**
     * Each bitmap, in list order, becomes an object with a "Pic" key holding its Base64 data, so
     * two photos give a two-element array. The array is sent as a JSON string in the command.
     */
    private boolean sendNewsRequest() throws JSONException{
        picData=new JSONArray();
        for(Bitmap bitmap:bitmaps){
            byte[] array=BitmapManager.bitmapToArray(bitmap);
            String pic=Base64.encodeToString(array,Base64.DEFAULT);
            JSONObject object=new JSONObject();
            object.put("Pic",pic);
            picData.put(object);
        }
        String requestCmd=Command.commitAdviceCommand(DataAccess.getAccNum(),
                title,contentStr,picData.toString());
        return utility.request("CommitAdvice",requestCmd);
    }

    @Override
    public boolean onCommunication(int requestCode){
        try{
            return sendNewsRequest();
        }catch(JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onSucceed(int requestCode){
        utility.dismissProgressDialog();
        // Registers as an observer only after success; update then finishes the activity on the
        // next notification.
        ActivityObservable.getInstance().addObserver(this);
        utility.optSuccess(getString(R.string.my_advice),
                getString(R.string.advice_submitted));
    }

    @Override
    public void onFailed(int requestCode){
        utility.dismissProgressDialog();
        utility.showErrorMsg();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The position equal to bitmaps.size() is the cell after the last picture. With two
        // pictures, position 2 opens the selector.
        if(position==bitmaps.size()){
            PictureTypeSelector typeSelector=new PictureTypeSelector(this,this);
            typeSelector.show();
        }
    }

    @Override
    public void onTypeChosen(int type){
        // 1: take a new photo with the camera; otherwise pick from the gallery
        if(type==1){
            // Without camera permission the permission is requested, and
            // onRequestPermissionsResult takes the photo if it is granted.
            if(checkPermission())
                cameraPicUri=BitmapManager.takePic(this);
        }else
            BitmapManager.choosePic(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            // A capture uses the saved cameraPicUri and a gallery pick uses the result's data URI.
            Uri uri=null;
            switch(requestCode){
                case BitmapManager.TYPE_CAPTURE:
                    uri=cameraPicUri;
                    break;
                case BitmapManager.TYPE_IMAGE:
                    uri=data.getData();
                    break;
            }
            Bitmap bitmap=BitmapManager.getBitmapBySample(this,uri);
            bitmaps.add(bitmap);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPicDeleted(int position){
        bitmaps.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Below Android M, permissions are granted at install time, so no runtime check is needed.
     */
    private boolean checkPermission(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if(checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.CAMERA},1);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the camera if the first result is a grant; otherwise it shows the
        // camera-permission toast.
        if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            cameraPicUri=BitmapManager.takePic(this);
        }else{
            utility.showToast(getString(R.string.camera_permission));
        }
    }

    @Override
    public void update(Observable o, Object arg){
        finish();
    }
}
