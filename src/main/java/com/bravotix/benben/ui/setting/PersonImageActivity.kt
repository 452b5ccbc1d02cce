/*
 * Shows a full-screen avatar that Glide loads from the "img" extra, and closes at once if that
 * extra is null or empty. Close simply finishes. The photo button returns RESULT_OK to the caller.
 * Save renders perimg_imggp into a bitmap and hands it to FileUtils for the system album.
 */
package com.bravotix.benben.ui.setting

import android.app.Activity
import android.content.Intent
import com.bumptech.glide.Glide
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.utils.BitmapUtils
import com.bravotix.benben.utils.FileUtils
import kotlinx.android.synthetic.main.acitivty_person_img.*

/**
 * 头像详情
 */
class PersonImageActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.acitivty_person_img

    override fun initData() {
    }

    override fun initEvent() {
        perimg_close.setOnClickListener {
            finish()
        }

        perimg_takephoto.setOnClickListener {
            // The returned Intent is empty; only the result code tells the caller what was chosen.
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }

        perimg_save.setOnClickListener {
            // Saves whatever the container view currently shows, not the file behind the URL.
            FileUtils.saveImageToSystemAlbum(BitmapUtils.createBitmap(perimg_imggp), mContext)
        }
    }

    override fun initView() {
        val url = intent.getStringExtra("img")
        if (url != null && url.isNotEmpty()) {
            Glide.with(mContext).load(url).into(perimg_img)
        } else {
            finish()
        }
    }
}
