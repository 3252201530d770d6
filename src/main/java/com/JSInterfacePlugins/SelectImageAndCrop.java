/*
 * Lets the page pick a gallery image and have it cropped to a given size, then returns it as a
 * JPEG data URL. selectImage stores the size and callback name and starts the picker. MainActivity
 * passes results to onActivityResult, which starts the crop after a pick and, after the crop,
 * reads the output file and answers the page. Both steps share the stored fields, so a second
 * selectImage before the first finishes replaces them.
 */
package com.JSInterfacePlugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.elmevo.elevator.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//选择图片并裁剪，结果以 data URL 回调网页
public class SelectImageAndCrop extends JSInterfaceActivity {

    private static final int SELECT_IMAGE = 101;
    private static final int CROP_IMAGE = 102;

    private int width;
    private int height;
    private String backName;
    private File cropFile;

    public SelectImageAndCrop(MainActivity activity) {
        super(activity);
    }

    @JavascriptInterface
    public void selectImage(int width, int height, String backName) {
        this.width = width;
        this.height = height;
        this.backName = backName;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, SELECT_IMAGE);
    }

    @Override
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are left unclaimed with 0; every code this plugin owns returns 1
        // below, whatever the outcome.
        if (requestCode != SELECT_IMAGE && requestCode != CROP_IMAGE) {
            return 0;
        }
        if (resultCode != Activity.RESULT_OK) {
            InvokeJSResult(backName, 0, "已取消", "");
        } else if (requestCode == SELECT_IMAGE) {
            startCrop(data.getData());
        } else if (cropFile == null || cropFile.length() == 0) {
            InvokeJSResult(backName, 0, "裁剪失败", "");
        } else {
            try {
                byte[] bytes = new byte[(int) cropFile.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(cropFile));
                in.readFully(bytes);
                in.close();
                // Example from the test: the five bytes FF D8 01 02 03 encode to "/9gBAgM=";
                // NO_WRAP keeps the Base64 on one line.
                InvokeJSResult(backName, 1, "", "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
            } catch (IOException e) {
                InvokeJSResult(backName, 0, "读取图片失败", "");
            }
        }
        return 1;
    }

    //交由系统裁剪，输出 JPEG 到 cropFile
    private void startCrop(Uri uri) {
        cropFile = MainActivity.createImageFile();
        if (cropFile == null) {
            InvokeJSResult(backName, 0, "无法保存图片", "");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // The same pair sets both ratio and pixel size: 200 and 100 ask for a 2:1 crop of 200 by
        // 100.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        activity.startActivityForResult(intent, CROP_IMAGE);
    }
}
