/*
 * Account page fragment: it shows the user's name and avatar and opens the detail, records,
 * security, about, language, logout and face entry screens. Background work uses int codes with
 * utility.startThread, onCommunication sends the request for a code, and onSucceed or onFailed
 * handle its reply. Changing the avatar is a chain of steps: onTypeChosen opens the camera, after
 * a permission check, or the gallery. onActivityResult then turns the picture into Base64 in
 * photoData and sets isNeedUpload. On the next onResume, the avatar query sees that flag and
 * starts the upload. Each query reply is saved with DataAccess and redrawn by setPic.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.interfaces.PictureSelectTypeListener;
import com.lanmenix.popwindow.PictureTypeSelector;
import com.lanmenix.scp50.About;
import com.lanmenix.scp50.AccountDetail;
import com.lanmenix.scp50.ChangeLanguage;
import com.lanmenix.scp50.Login;
import com.lanmenix.scp50.OptRec;
import com.lanmenix.scp50.R;
import com.lanmenix.scp50.SafeCenter;
import com.lanmenix.scp50.Web;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Command;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.CircleImage;

/**
 * 首页-我的
 */
public class Mine extends Fragment implements View.OnClickListener, PictureSelectTypeListener, OnCommunicationListener
{
    //拍照相关变量
    private Uri cameraPicUri;

    //待上传头像的 Base64 数据
    private String photoData;

    //自定义圆角头像 CircleImage，继承自 ImageView
    private CircleImage pic;

    //上下文环境
    private Context context;

    //页面布局
    private View rootView;

    //实用工具类
    private Utility utility;

    //获取人脸录入页面链接
    private final static int FACE_CODE = 3;
    //退出登录
    private final static int LOGOUT_CODE = 4;
    //获取用户头像
    private final static int QUERY_CODE = 2;
    //上传用户头像
    private final static int UPLOAD_CODE = 1;

    //用于检查是否需要上传用户头像
    private boolean isNeedUpload = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // utility is made again in onResume, so this instance only serves the calls that run
        // before the first resume.
        utility = new Utility(getActivity());
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The inflated view is kept in rootView, so when the fragment's view is recreated, the
        // same view, with its listeners and name already set, is returned instead of inflating
        // again.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.mine, container, false);
            //获得界面中需要的控件
            TextView detail = rootView.findViewById(R.id.mine_detail_btn);
            TextView safe = rootView.findViewById(R.id.mine_safe);
            TextView opt = rootView.findViewById(R.id.mine_opt);
            TextView about = rootView.findViewById(R.id.mine_about);
            TextView language = rootView.findViewById(R.id.mine_language);
            TextView quit = rootView.findViewById(R.id.mine_quit);
            TextView uploadFace = rootView.findViewById(R.id.mine_face);
            pic = rootView.findViewById(R.id.min_photo);
            //显示用户姓名
            String accName = utility.getBasicField("GetAccInfo", "AccName");
            TextView name = rootView.findViewById(R.id.mine_name);
            name.setText(accName);

            //设置头像监听器
            pic.setOnClickListener(this);

            //显示照片
            setPic();

            //给控件设置监听器
            detail.setOnClickListener(this);
            safe.setOnClickListener(this);
            opt.setOnClickListener(this);
            about.setOnClickListener(this);
            quit.setOnClickListener(this);
            uploadFace.setOnClickListener(this);
            pic.setOnClickListener(this);
            language.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //重新初始化
        utility = new Utility(getActivity());
        context = getContext();
        // Each resume queries the avatar; this query is also what starts a pending upload after a
        // picture was picked.
        utility.startThread(this, QUERY_CODE);
    }

    /**
     * 显示头像
     */
    private void setPic()
    {
        //检测用户是否修改过头像，若没有提供默认头像
        String photoString = DataAccess.getUserPhoto(DataAccess.getAccNum());
        // With no stored photo for the account, null or empty, the default login picture is shown.
        if (photoString == null || photoString.equals(""))
        {
            pic.setImageResource(R.drawable.login_photo);
        }
        else
        {
            // A stored string that does not decode into a bitmap also falls back to the default
            // picture.
            Bitmap photo = BitmapManager.getBitmapByCompress(photoString);
            if (photo == null)
                pic.setImageResource(R.drawable.login_photo);
            else
                pic.setImageBitmap(photo);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.mine_detail_btn:
                Intent toDetail = new Intent(context, AccountDetail.class);
                startActivity(toDetail);
                break;
            case R.id.mine_opt:
                Intent toOpt = new Intent(context, OptRec.class);
                startActivity(toOpt);
                break;
            case R.id.mine_about:
                startActivity(new Intent(context, About.class));
                break;
            case R.id.mine_quit:
                // The progress dialog is shown only for logout and face entry; onSucceed and
                // onFailed both dismiss it.
                utility.showProgressDialog();
                utility.startThread(this, LOGOUT_CODE);
                break;
            case R.id.mine_safe:
                Intent toSafe = new Intent(context, SafeCenter.class);
                startActivity(toSafe);
                break;
            case R.id.min_photo:
                //选择拍照或选取头像
                new PictureTypeSelector(context, this).show();
                break;
            case R.id.mine_face:
                utility.showProgressDialog();
                utility.startThread(this, FACE_CODE);
                break;
            case R.id.mine_language:
                // Started through the Activity, so the result for request 100 goes to the
                // Activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(new Intent(context, ChangeLanguage.class), 100);
                break;
        }
    }

    @Override
    public boolean onCommunication(int code)
    {
        // Stays false unless a request sets it; the logout case drops the request's result, so it
        // always returns false, and onSucceed and onFailed both end in quit for logout.
        boolean flag = false;
        switch (code)
        {
            //查询用户头像
            case QUERY_CODE:
                //发送查询头像请求
                String command = Command.getAccPicCommand(DataAccess.getAccNum());
                flag = utility.request("GetAccPhoto", command);
                // The upload is started from inside the query step, and the flag is cleared right
                // away, so one picked picture triggers only one upload. For example, after
                // choosing a gallery photo, the return to this page resumes it, sends GetAccPhoto,
                // then starts UPLOAD_CODE.
                if (isNeedUpload)
                {
                    //发起后台任务，上传用户头像
                    utility.startThread(this, UPLOAD_CODE);
                    isNeedUpload = false;
                }
                break;
                //上传用户头像
            case UPLOAD_CODE:
                //发送上传头像图片请求
                command = Command.uploadAccPhotoCommand(DataAccess.getAccNum(), photoData);
                flag = utility.request("UploadAccPhoto", command);
                break;
                //上传用户人脸信息
            case FACE_CODE:
                //发送获取 H5 页面链接请求
                command = Command.getH5UrlCommand("4", Utility.getUrlParams());
                // The request result becomes flag, and onSucceed for FACE_CODE then opens the
                // returned URL.
                flag = utility.request("GetH5Url", command);
                break;
            case LOGOUT_CODE:
                command = Command.logoutCommand(DataAccess.getAccNum(), utility.getDeviceID());
                utility.request("Logout", command);
                break;
        }
        return flag;
    }

    @Override
    public void onSucceed(int code)
    {
        utility.dismissProgressDialog();
        switch (code)
        {
            case LOGOUT_CODE:
                quit();
                break;
            case UPLOAD_CODE:
                //提示头像已上传，等待审核
                utility.optSuccess(context.getString(R.string.upload_pic), context.getString(R.string.picture_is_pending));
                break;
            case QUERY_CODE:
                //提取查询到的用户头像
                String basic = utility.getBasicField("GetAccPhoto", "Photo");
                //保存用户头像
                DataAccess.saveUserPhoto(DataAccess.getAccNum(), basic);
                setPic();
                break;
            case FACE_CODE:
                uploadFace();
                break;
        }
    }

    @Override
    public void onFailed(int code)
    {
        // Query failures have no case here, so a failed avatar query leaves the current picture in
        // place.
        utility.dismissProgressDialog();
        switch (code)
        {
            case LOGOUT_CODE:
                quit();
                break;
            case UPLOAD_CODE:
            case FACE_CODE:
                utility.showErrorMsg();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Stays null if the request code is neither camera nor gallery, and it is still passed to
        // getBitmapBySample, whose null result ends the method.
        Uri uri = null;

        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // TYPE_CAPTURE is the camera result, whose file URI was saved when the picture was
                // taken. TYPE_IMAGE is the gallery result, whose URI comes with the returned intent.
                case BitmapManager.TYPE_CAPTURE:
                    // Taken from the field set when the camera was launched, since the camera
                    // result is read from that saved URI.
                    uri = cameraPicUri;
                    break;
                case BitmapManager.TYPE_IMAGE:
                    uri = data.getData();
                    break;
            }

            //按采样率读取图片，防止 OOM 异常
            Bitmap bitmapPic = BitmapManager.getBitmapBySample(getContext(), uri);
            // A picture that cannot be read leaves isNeedUpload unchanged, so no upload is
            // started.
            if (bitmapPic == null)
                return;

            //bitmap 数据转换成 base64 编码
            byte[] bytes = BitmapManager.bitmapToArray(bitmapPic);
            // Base64.DEFAULT wraps the output with line breaks, and the string is sent in this
            // form as photoData.
            photoData = Base64.encodeToString(bytes, Base64.DEFAULT);
            //数据已转换完毕，回收 bitmap
            bitmapPic.recycle();

            //设置需要上传图片的标志位
            isNeedUpload = true;

        }
    }

    /**
     * 上传用户人脸信息
     */
    private void uploadFace()
    {
        // The reply can arrive after the fragment has been detached; then no page is opened.
        if (getContext() == null)
            return;
        //打开网页，开始录入人脸信息
        Intent intent = new Intent(context, Web.class);
        // Read from the stored GetH5Url reply written by the FACE_CODE request.
        String url = utility.getBasicField("GetH5Url", "Url");
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    /**
     * 检测是否具备相机权限
     * @return 手机是否具备相机权限
     */
    private boolean checkPermission()
    {
        //检测 SDK 版本是否在 23 之下
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        //检测相机权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            //dynamic applying for Camera permission
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            // The camera is not opened here; after a grant, onRequestPermissionsResult opens it.
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //有且只有一个权限被检查状态
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            //obtain one image_by_camera
            cameraPicUri = BitmapManager.takePic(this);
        }
        else {
            utility.showToast(context.getString(R.string.camera_permission));
        }
    }

    @Override
    public void onTypeChosen(int type)
    {
        // Type 1 means the camera, and any other value opens the gallery picker.
        if (type == 1)
        {
            if (checkPermission())
                cameraPicUri = BitmapManager.takePic(this);
        }
        else
        {
            BitmapManager.choosePic(this);
        }
    }

    /**
     * 退出登录
     */
    private void quit()
    {
        //跳转到登录界面
        Intent intent = new Intent(context, Login.class);
        // The stored login state is cleared before the Login screen starts, so the next launch
        // does not count as logged in.
        DataAccess.setLoginStatus(false);
        context.startActivity(intent);

        // getActivity() is null once the fragment is detached, so the finish call is skipped then.
        if (getActivity() != null)
            getActivity().finish();
    }
}
