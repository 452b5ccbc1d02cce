/*
 * Builds one text-submission screen that works in two modes chosen by the "from" intent extra.
 * With "feedback", initView hides the attachment area and relabels the bar and input, and
 * pubHelper sends only the text through SettingModel.pubBack. In any other mode, pubHelper sends
 * the text and any picked image path through SettingModel.pubHelp. Tapping the attachment runs
 * taokePhoto, which asks for storage and camera permission and then opens a single-image picker.
 * onActivityResult stores the chosen path in media and previews it in the same view.
 */
package com.bravotix.benben.ui.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.model.SettingModel
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.image.RoundRectImageView
import com.bravotix.benben.widget.qz.QzEdittext
import com.bravotix.benben.widget.topbar.Topbar

class HelpActivity : BaseActivity() {
    /**
     * Request code passed to the picker's forResult; onActivityResult handles only results
     * carrying this code.
     */
    val REQUEST_TAKE_PHOTO = 101
    /**
     * Local path of the last picked image, or empty if none was picked; only the non-feedback
     * branch of pubHelper sends it.
     */
    var media: String = ""
    var from: String? = null
    override fun initData() {
    }

    override fun initView() {
        from = intent.getStringExtra("from")
        // Any other value, including a missing extra, keeps the layout's default title, hint and
        // visible attachment area.
        when (from) {
            "feedback" -> {
                findViewById<FrameLayout>(R.id.help_annex_gp).visibility = View.GONE
                findViewById<Topbar>(R.id.help_bar).setTitle("意见反馈")
                findViewById<QzEdittext>(R.id.help_edit).hint = "请在此输入您的宝贵意见"
            }
            "young" -> {
                findViewById<FrameLayout>(R.id.help_annex_gp).visibility = View.GONE
                findViewById<Topbar>(R.id.help_bar).setTitle("找回密码")
                findViewById<QzEdittext>(R.id.help_edit).hint =
                    "1.仅限18周岁以上成年人申请找回，未成年人请联系监护人操作\n" +
                        "2.请提供您的昵称以及账号信息"
                // Only this mode focuses the input on open.
                findViewById<QzEdittext>(R.id.help_edit).requestFocus()
            }
        }

    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.help_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }

            override fun onTxtClick() {
                val content = findViewById<QzEdittext>(R.id.help_edit).text.toString()
                // The text is not trimmed, so whitespace-only input passes this check and is
                // submitted.
                if (content.isEmpty()) {
                    TipsUtil.showToast(mContext, "请输入")
                    return
                }
                pubHelper(content)
            }

        })
        findViewById<RoundRectImageView>(R.id.help_annex).setOnClickListener {
            taokePhoto()
        }


    }

    private fun pubHelper(txt: String) {

        // Only a successful HTTP response with stat equal to "ok" closes the screen; other replies
        // show the server's msg and leave the input for a retry.
        val callback = object : JsonCallback<BaseEntry<*>>() {
            override fun onSuccess(response: Response<BaseEntry<*>>) {
                if (response.isSuccessful) {
                    TipsUtil.showToast(mContext, response.body().msg.toString())
                    if (response.body().stat == "ok") {
                        finish()
                    }
                }
            }
        }
        if (from == "feedback") {

            SettingModel.pubBack(activity, txt, callback)
        } else {

            SettingModel.pubHelp(activity, txt, media, callback)
        }

    }

    private fun taokePhoto() {
        // This stays false while the request is pending, so the delayed hint can show. If the
        // answer arrives within 200 ms, the hint is skipped.
        var answered = false
        // The lambda runs when the request starts and the subscribe block runs with the answer;
        // the shared answered flag lets the delayed runnable see whether the answer has already
        // come.
        RxPsermissionsUtils.request(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        ) {
            // Show the permission hint shortly after the request starts, unless already answered
            findViewById<RoundRectImageView>(R.id.help_annex)?.postDelayed(
                Runnable {
                    if (!activity.isFinishing && !answered) {
                        permissionDialog.show()
                    }
                },
                200
            )
        }.subscribe {
            answered = true
            // it is true only when the permissions were granted; the picker allows one image and
            // can also take a camera shot.
            if (it) {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .loadImageEngine(GlideEngine.createGlideEngine())
                    .isCamera(true)
                    .compress(true)
                    .maxSelectNum(1)
                    .maxVideoSelectNum(1) // 视频最大可选数
                    .forResult(REQUEST_TAKE_PHOTO)
            } else {
                TipsUtil.showToast(
                    activity, "您没有授权该权限，请在设置中打开授权"
                )
            }

            // Dismissed on both outcomes, in case the delayed hint was shown before the answer
            // came.
            permissionDialog.dismiss()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_help
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns a result other than RESULT_OK, so media and the preview keep
        // their previous values.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_TAKE_PHOTO -> {
                    val selectImageList: List<LocalMedia>? =
                        PictureSelector.obtainMultipleResult(data)
                    if (selectImageList != null) {
                        for (media : LocalMedia in selectImageList) {
                            // Prefers androidQToPath and falls back to path when that is null or
                            // empty; for example, a null androidQToPath with path "/a.jpg" gives
                            // "/a.jpg".
                            var fileName = media.androidQToPath

                            if (fileName.isNullOrEmpty()) {
                                fileName = media.path
                            }
                            if (media.mimeType.contains("image/")) {
                                // The loop variable shadows the field, so this. is needed to
                                // update the stored path; with several images the last one would
                                // win.
                                this.media = fileName
                                Glide.with(mContext).load(fileName)
                                    .into(findViewById<RoundRectImageView>(R.id.help_annex))
                            } else {
                                Log.i("selectFile", " file is other  " + media.mimeType)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Hides the soft keyboard before the view is torn down, using the attachment view as the
        // window-token source.
        ScreenUtil.hideSoftKeyboard(activity, findViewById<RoundRectImageView>(R.id.help_annex))
        super.onDestroy()
    }
}
