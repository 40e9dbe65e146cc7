/*
 * Opens a title-less screen with one PhotoView, enables its zoom and runs its from and to
 * animations using the Info read from the view itself, with an empty end callback.
 */
package com.taltevo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.bm.library.Info;
import com.bm.library.PhotoView;
import com.taltevo.R;
import com.taltevo.activity.base.BaseActivity;

public class TestActivity extends BaseActivity {

    private PhotoView photoView;
    private String TAG="test activity test------";
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
             // Must come before setContentView, as Android rejects a window feature requested
             // after content is added.
             requestWindowFeature(Window.FEATURE_NO_TITLE);
           setContentView(R.layout.test_layout);
        photoView = (PhotoView) findViewById(R.id.test);
        //启用图片缩放功能
        photoView.enable();
        //获取图片信息
        Info info = photoView.getInfo();
        //设置图片动画（从info）
        photoView.animaFrom(info);
        //设置图片消失时的动画
        photoView.animaTo(info, new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
