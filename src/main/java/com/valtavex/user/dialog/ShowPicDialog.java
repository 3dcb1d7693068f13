/*
 * Shows a single image in a dialog, loaded with Picasso from the given URL after passing it
 * through ImageUtil.initUrl; tapping the image closes the dialog.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.valtavex.user.R;
import com.valtavex.user.util.ImageUtil;
import com.squareup.picasso.Picasso;

public class ShowPicDialog extends Dialog{

    private Context mContext;
    private String imgurl="";
    private ImageView imgShow;

    public ShowPicDialog(Context context,String url) {
        super(context, R.style.PinDialog);
        this.mContext=context;
        this.imgurl=url;
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_show_pic_single, null);
        initView(root);
        initListener();
        super.setContentView(root);
    }

    private void initView(View root){
        imgShow=(ImageView)root.findViewById(R.id.imgShow);
        // The load starts during construction, before the dialog is shown, and Picasso fills
        // imgShow asynchronously.
        Picasso.get().load(ImageUtil.initUrl(imgurl)).into(imgShow);
    }

    private void initListener(){
        // initView must run first so that imgShow is set; the image is the only dismiss control
        // wired here.
        imgShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
