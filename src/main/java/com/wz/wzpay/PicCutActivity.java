/*
 * Lets the user pick an image, optionally crop it, preview it on the image button, and upload it
 * to the server as a multipart POST. A click on the image button asks for storage permission and
 * then opens the gallery. onActivityResult routes the chosen or captured picture either to the
 * system crop screen or straight to a scaled preview. Whichever path runs stores the preview in
 * bitmap and may repoint imageUri. The upload button needs that bitmap. A worker thread then sends
 * the file that imageUri resolves to, stores the reply in resultStr and signals the main-thread
 * handler. The handler parses the JSON and finishes with RESULT_OK when the server's Code is "0".
 */
package com.wz.wzpay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.wz.wzpay.util.PhotoUtils;
import com.wz.wzpay.util.ToastUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PicCutActivity extends Activity implements View.OnClickListener {
    /**
     * Initial value of imageUri, so a crop started from the gallery path writes its output to this
     * location unless imageUri was replaced earlier.
     */
    private final static String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
    /*拍照*/
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
    /**
     * Request codes given to startActivityForResult; onActivityResult switches on them to decide
     * how the returned picture is handled.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;// 裁剪结果

    /**
     * Permission request codes; onRequestPermissionsResult matches them to resume either the
     * camera flow or the gallery flow.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 0x03;
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 0x04;

    private Context mContext;
    private ImageButton img_btn;
    private Button btn;
    private Button btnCancel;

    /**
     * Rebuilt on every upload from the ServiceUrl resource plus the owner parameters.
     */
    String ServerURL;
    /**
     * Set by UploadFile to a random UUID plus ".jpg" before the worker starts; the runnable only
     * checks that it is non-empty.
     */
    String imgUrl;
    /**
     * Scaled picture currently previewed; UploadFile refuses to start while it is null.
     */
    Bitmap bitmap;
    /**
     * Static so the handler can dismiss the dialog that UploadFile opened.
     */
    private static ProgressDialog pd;
    /**
     * Written by the worker thread and read by the handler only after message 0 arrives, so the
     * message send orders the two accesses.
     */
    private String resultStr = "";
    /**
     * Replaced in onCreate by intent extras. onActivityResult calls equals on ownerType, so the
     * launching intent must supply it.
     */
    private String ownerId = "1";
    private String ownerType = "UserInfo";
    /**
     * Shared target of the camera output, the crop output and, for uncropped gallery picks, the
     * picked image; the upload sends whatever file this resolves to.
     */
    Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
    Boolean isFromCamera = false;    //区分拍照旋转
    Boolean isFromCut = false;    //来自裁切
    /**
     * The name is computed once when the activity object is constructed. It is "IMG_" followed by
     * the date and the time to the second, plus ".jpg", and every save in this activity overwrites
     * the same file.
     */
    File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());

    /**
     * Runs on a background thread started by UploadFile. It ends by sending message 0 after the
     * request whether it succeeded or threw.
     */
    Runnable uploadImageRunnable = new Runnable() {

        @Override
        public void run() {
            if (TextUtils.isEmpty(imgUrl)) {
                Toast.makeText(mContext, "还没有设置上传服务器的路径！", Toast.LENGTH_SHORT).show();
                return;
            }

            Map<String, String> textParams = new HashMap<>();

            // ownerId and ownerType come from the launching intent and tell the server what the
            // image belongs to.
            ServerURL = mContext.getString(R.string.ServiceUrl) + "/DataHandler.ashx?Type=Image&ownerId=" + ownerId + "&ownerType=" + ownerType;
            // The file sent is the one behind imageUri, not the in-memory bitmap, so the preview
            // and the upload can differ in size.
            String tempPath = PictureHelper.getPath(mContext, imageUri);
            File uploadFile = new File(tempPath);
            // Cleared so a reply from an earlier upload cannot be parsed as this one's.
            resultStr = "";

            Map<String, File> fileparams = new HashMap<>();
            try {
                URL url = new URL(ServerURL);

                fileparams.put("image", uploadFile);

                // 创建一个URL连接
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A connect that takes longer than 5000 ms throws, lands in the catch below and
                // leaves resultStr empty.
                conn.setConnectTimeout(5000);
                conn.setDoOutput(true);// 允许对外输出数据
                conn.setRequestMethod("POST"); // 请求方式
                conn.setUseCaches(false);

                conn.setRequestProperty("ser-Agent", "Fiddler");
                // Multipart body; NetUtil writes its parts with the boundary declared here.
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + NetUtil.BOUNDARY);
                // Body order matters: the file parts are written first, then paramsEnd writes the
                // closing boundary; the stream is closed before the response code is read.
                OutputStream os = conn.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);
                // dataOutputStream 负责将要上传的字写入到流中
                NetUtil.writeFileParams(fileparams, ds);
                NetUtil.paramsEnd(ds);
                // 关闭流
                os.close();
                // 从返回的输入流读取响应信息
                int code = conn.getResponseCode();
                // Only a 200 response replaces resultStr. Otherwise it stays "", and org.json throws
                // JSONException on it, which the handler reports as a failed upload.
                if (code == 200) {
                    InputStream is = conn.getInputStream();
                    resultStr = NetUtil.readString(is);
                }
            } catch (Exception e) {
                // Every failure is swallowed here, so the handler still receives message 0 and
                // reports the empty result.
                e.printStackTrace();
            }

            // The handler was built during construction on the main thread, so the parse and the
            // toasts below run on the UI thread.
            handler.sendEmptyMessage(0);
        }
    };

    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Only message 0 is handled; the dialog is dismissed first so it closes on success and
            // on failure alike.
            if (msg.what == 0) {
                pd.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    String Code = jsonObject.optString("Code");
                    // A Code of "0" means success: the returned image URL is toasted and the
                    // activity returns RESULT_OK to its caller.
                    if (Code.equals("0")) {
                        String imageUrl = jsonObject.optString("imageUrl");
                        Toast.makeText(mContext, imageUrl, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.setClass(mContext, MainActivity.class);

                        Toast.makeText(mContext, "上传成功", Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        // Any other Code keeps the activity open and shows the server's Message,
                        // so the user can retry.
                        String message = jsonObject.optString("Message");
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "上传失败", Toast.LENGTH_SHORT).show();
                }
            }

            // Returning false lets the Handler's own handleMessage run afterwards; the base
            // implementation does nothing.
            return false;
        }
    });

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_piccut);
        mContext = this;
        Intent intent = getIntent();
        // getStringExtra returns null when an extra is absent, which replaces the defaults above.
        ownerId = intent.getStringExtra("ownerId");
        ownerType = intent.getStringExtra("ownerType");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        init();

    }

    //初始化控件
    private void init() {
        img_btn = findViewById(R.id.imgBtn);
        btn = findViewById(R.id.btnUpload);
        btnCancel = findViewById(R.id.btnCancel);
        //添加点击监听
        img_btn.setOnClickListener(this);
        btn.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three buttons wired in init; other views are ignored.
        switch (v.getId()) {
            case R.id.btnUpload:
                UploadFile();
                break;
            case R.id.btnCancel:

                Intent intent = new Intent();
                intent.setClass(mContext, MainActivity.class);

                // Cancel hands RESULT_CANCELED back with no image data.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.imgBtn:
                // The image button goes straight to the gallery flow; the camera flow is reached
                // only through autoObtainCameraPermission.
                autoObtainStoragePermission();
                isFromCamera = false;
                break;
            default:
                break;

        }
    }

    /**
     * Starts the camera only when both CAMERA and READ_EXTERNAL_STORAGE are already granted;
     * otherwise it requests both, and the capture resumes in onRequestPermissionsResult.
     */
    private void autoObtainCameraPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            //有调起相机拍照。
            if (hasSdcard()) {
                imageUri = Uri.fromFile(tempFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //通过FileProvider创建一个content类型的Uri
                    imageUri = FileProvider.getUriForFile(PicCutActivity.this, "com.wz.wzpay.fileprovider", tempFile);
                }

                PhotoUtils.takePicture(PicCutActivity.this, imageUri, PHOTO_REQUEST_TAKEPHOTO);
            } else {
                ToastUtils.showShort(this, "设备没有SD卡！");
            }
        } else {

            // True only after the user has denied once without choosing "don't ask again"; the
            // request below is made either way.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ToastUtils.showShort(mContext,"您已经拒绝过一次");
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);

        }
    }

    /**
     * 检查设备是否存在SDCard的工具方法
     */
    public static boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts; a read-only or unmounted card returns false.
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST_CODE:
                // Only the first result, which belongs to CAMERA, is checked before the camera
                // opens. An empty array, as after a cancelled dialog, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //调用相机拍照。
                    if (hasSdcard()) {
                        imageUri = Uri.fromFile(tempFile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            //通过FileProvider创建一个content类型的Uri
                            imageUri = FileProvider.getUriForFile(PicCutActivity.this, "com.wz.wzpay.fileprovider", tempFile);
                        }
                        PhotoUtils.takePicture(PicCutActivity.this, imageUri, PHOTO_REQUEST_TAKEPHOTO);
                    } else {
                        ToastUtils.showShort(this, "设备没有SD卡！");
                    }
                } else {
                    ToastUtils.showShort(this, "请允许打开相机！！");
                }
                break;

            case STORAGE_PERMISSIONS_REQUEST_CODE:
                // A grant resumes the gallery pick the user asked for before the permission prompt
                // appeared.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //跳转到调用系统相册
                    Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                    albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(albumIntent, PHOTO_REQUEST_GALLERY);

                } else {
                    ToastUtils.showShort(this, "请允许打操作SDCard！！");
                }
                break;
        }
    }

    //动态权限2
    private void autoObtainStoragePermission() {
        // If READ_EXTERNAL_STORAGE is already held the gallery opens at once; otherwise it opens
        // from onRequestPermissionsResult once the grant arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST_CODE);
        } else {

            Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
            albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(albumIntent, PHOTO_REQUEST_GALLERY);
        }
    }

    //选择拍照或相册
    private void showDialog() {

        // Clearing bitmap forces a fresh pick before UploadFile will run again.
        bitmap = null;
        new AlertDialog.Builder(this)
                .setTitle("选择图片")
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        autoObtainCameraPermission();
                        isFromCamera = true;
                    }
                })
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //跳转到调用系统相册
                        Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                        albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(albumIntent, PHOTO_REQUEST_GALLERY);
                        isFromCamera = false;
                    }
                }).show();
    }

    /****
     * 处理拍照、相册和裁剪的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Routes by request code alone; resultCode is not consulted in any branch.
        switch (requestCode) {
            // 如果是直接从相册获取
            case PHOTO_REQUEST_GALLERY:
                if (data != null) {

                    //对图片进行裁切
                    isFromCut = false;
                    // Only UserInfo and BankAccount owners get the square crop; other owner types
                    // load the picked image directly.
                    if (ownerType.equals("UserInfo") || ownerType.equals("BankAccount")) {
                        startPhotoZoom(data.getData(),720);
                    }
                    else {
                        setImageToView(data,720);
                    }
                }
                break;
            // 如果是调用相机拍照时
            case PHOTO_REQUEST_TAKEPHOTO:
                // For a capture only UserInfo is cropped. The picture is read back from imageUri,
                // where the camera wrote it, since this request code carries no image data.
                if (ownerType.equals("UserInfo"))
                    startPhotoZoom(imageUri,720);
                else
                    setImageToView(imageUri,720);
                break;
            // 取得裁剪后的图片
            case PHOTO_REQUEST_CUT:
                // The crop writes to imageUri rather than returning data, so data only signals
                // that the crop screen returned.
                if (data != null) {
                    setPicToView(data);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /****
     * 剪切图片
     * @param uri 要裁剪的图片
     * @param px 未使用
     */
    private void startPhotoZoom(Uri uri,int px) {
        // Asks the system crop activity for a 1:1 crop scaled to 360x360. The result is written as
        // JPEG into imageUri. With return-data false nothing comes back in the intent, and the
        // read and write grants let the crop app use content Uris.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//访问内容提供者
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // aspectX aspectY 是宽高的比例
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        // outputX,outputY 是剪裁图片的宽高
        cropIntent.putExtra("outputX", 360);
        cropIntent.putExtra("outputY", 360);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//指定输出的文件
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("return-data", false);
        startActivityForResult(cropIntent, PHOTO_REQUEST_CUT);
    }

    /**
     * 读取裁剪结果，压缩后显示并保存到本地
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        // Reads the crop output from imageUri. decodeUriAsBitmap returns null when the Uri cannot
        // be opened or decoded, and then the shown picture is left as it was.
        if (imageUri != null) {
            // The crop output is 360 px wide, so the scale branch below normally does not run; it
            // only matters if the crop app ignored outputX.
            Bitmap mBitMap = decodeUriAsBitmap(imageUri);//decode bitmap
            if (mBitMap == null) {
                return;
            }
            //等比例压缩
            int w = mBitMap.getWidth(); // 得到图片的宽，高
            int h = mBitMap.getHeight();
            // Scales proportionally to 720 px wide. For example, w=1080 and h=1440 give a rate of
            // 0.667 and a 720x960 result.
            if (w > 720) {
                //缩放比例
                double scaleRate = 720.0 / w;
                Matrix matrix = new Matrix();
                matrix.postScale((float) scaleRate, (float) scaleRate);
                bitmap = Bitmap.createBitmap(mBitMap, 0, 0, w, h, matrix, true);
                // With a non-identity matrix createBitmap returns a new bitmap, so the decoded
                // original can be recycled.
                mBitMap.recycle();
            } else {
                bitmap = mBitMap;
            }
            Drawable drawable = new BitmapDrawable(bitmap);
            //直接将裁切好的bitmap保存在本地
            FileOutputStream fos = null;
            try {
                // Writes PNG data into tempFile despite its .jpg name; PNG is lossless, so the
                // quality value 90 has no effect.
                fos = new FileOutputStream(tempFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();

                // The preview changes only after the save succeeds; an IOException leaves the
                // previous picture shown.
                isFromCut = true;
                img_btn.setBackgroundDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //从Uri解码图片
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        // try-with-resources closes the stream. A missing Uri throws FileNotFoundException, an
        // IOException, and yields null, and decodeStream itself returns null for undecodable data.
        try (InputStream is = getContentResolver().openInputStream(uri)) {

            bitmap = BitmapFactory.decodeStream(is);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }


    //读取拍照的图片，压缩后显示并保存到本地
    private void setImageToView(Uri mImageCaptureUri,int px) {

        // From API 24 imageUri is a FileProvider Uri over tempFile, so the file is read directly
        // instead.
        if (mImageCaptureUri != null) {
            Bitmap photo;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(tempFile));
                }
                else {
                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);
                }

                //图片像素大于720时进等比例压缩
                int w = photo.getWidth(); // 得到图片的宽，高
                int h = photo.getHeight();
                // Only images wider than 720 px are scaled. Landscape ones are also rotated 90
                // degrees first and scaled with the sides swapped: 4000x3000 gives a rate of 0.18,
                // turns into 3000x4000 and ends at 540x720. A portrait 3000x4000 gets a rate of
                // 0.24 and ends at 720x960.
                if (w > 720) {
                    //缩放比例
                    double scaleRate = 720.0 / w;
                    Matrix matrix = new Matrix();
                    if (w > h) {
                        matrix.setRotate(90, photo.getWidth() / 2, photo
                                .getHeight() / 2);
                        photo = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);

                        bitmap = Bitmap.createScaledBitmap(photo, (int) (h * scaleRate), (int) (w * scaleRate), false);
                    }
                    else {
                        bitmap = Bitmap.createScaledBitmap(photo, (int) (w * scaleRate), (int) (h * scaleRate), false);
                    }
                    // bitmap holds a new scaled copy, so the source can be released.
                    photo.recycle();

                } else {
                    bitmap = photo;
                }
                Drawable drawable = new BitmapDrawable(bitmap);
                // Overwrites tempFile with the processed picture as PNG before it is shown; any
                // failure, including a null photo, is printed and leaves the preview unchanged.
                FileOutputStream fos = new FileOutputStream(tempFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();

                img_btn.setBackgroundDrawable(drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //读取相册选择的图片，压缩后显示
    private void setImageToView(Intent data,int px) {

        // Handles an uncropped gallery pick, scaling and rotating it with the same 720 px rule as
        // the camera path.
        if(data==null){
            return;
        }
        Bitmap photo;
        Uri pickedUri = data.getData();
        if(pickedUri != null){

            try {
                //通过Uri读取bitmap
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), pickedUri);

                //图片像素大于720时进等比例压缩
                int w = photo.getWidth(); // 得到图片的宽，高
                int h = photo.getHeight();
                if (w > 720) {
                    //缩放比例
                    double scaleRate = 720.0 / w;
                    Matrix matrix = new Matrix();
                    if (w > h) {
                        matrix.setRotate(90, photo.getWidth() / 2, photo
                                .getHeight() / 2);
                        photo = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);

                        bitmap = Bitmap.createScaledBitmap(photo, (int) (h * scaleRate), (int) (w * scaleRate), false);
                    }
                    else {
                        bitmap = Bitmap.createScaledBitmap(photo, (int) (w * scaleRate), (int) (h * scaleRate), false);
                    }
                    photo.recycle();

                } else {
                    bitmap = photo;
                }
                Drawable drawable = new BitmapDrawable(bitmap);
                img_btn.setBackgroundDrawable(drawable);
                // Repointing imageUri makes the upload send the originally picked file rather than
                // tempFile.
                imageUri = pickedUri;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // With no Uri, the fallback is the small "data" bitmap some pickers return. It is
            // scaled uniformly without rotation and kept only in bitmap; imageUri and the preview
            // stay as they were.
            Bundle extras = data.getExtras();
            if (extras != null) {
                photo = extras.getParcelable("data");
                if(photo == null){
                    return;
                }

                int w = photo.getWidth(); // 得到图片的宽，高
                int h = photo.getHeight();
                if (w > 720) {
                    //缩放比例
                    float scaleRate = 720F / w;

                    Matrix matrix = new Matrix();
                    //缩放系数，系数小于1为缩小，如0.5f
                    matrix.postScale(scaleRate,scaleRate);
                    //压缩后图片的宽和高以及kB大小均会变化
                    bitmap = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
                    photo.recycle();
                } else {
                    bitmap = photo;
                }
            }
        }

    }

    /**
     * The pattern quotes IMG, so it appears literally, followed by the date and the time to the
     * second.
     */
    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * 上传图片到服务器，参数名为image
     *
     * @return 上传到服务器的图片名称
     */
    private String UploadFile() {
        // Refuses to start without a bitmap and returns "" in that case. Otherwise it sets imgUrl,
        // shows the progress dialog the handler later dismisses, and starts the upload thread; the
        // returned name is not what the server reports back.
        UUID gid = UUID.randomUUID();
        if (bitmap == null) {
            Toast.makeText(mContext, "请选择图片！", Toast.LENGTH_SHORT).show();
            return "";
        }
        imgUrl = gid + ".jpg";
        pd = ProgressDialog.show(mContext, null, "正在上传图片，请稍候...");
        new Thread(uploadImageRunnable).start();
        return imgUrl;
    }

}
