/*
 * Shows the signed-in user's profile (avatar, nickname, birth date, city, sex) and lets each field
 * be edited. setData fills the labels from application.userEntry. Edits come from three dialogs, a
 * location picker activity and an avatar chooser. Each edit goes to the server, and on a reply
 * whose stat is "ok" the code replaces the cached userEntry and loginEntry.userinfor, then posts
 * RefreshInfoEvent. Avatar flows return through onActivityResult, keyed by request code. The
 * lateinit dialogs are built in initView and shown from the click handlers wired in initEvent, so
 * initView must run before any of those clicks.
 */
package com.bravotix.benben.ui.setting

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.AIFaceEntry
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.LoginEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.LoginModel
import com.bravotix.benben.model.SetInfoModel
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.login.fragment.SelectHeadDialog
import com.bravotix.benben.ui.setting.dialog.ModifyAgeDialog
import com.bravotix.benben.ui.setting.dialog.ModifyNcikDialog
import com.bravotix.benben.ui.setting.dialog.ModifySexDialog
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.image.CircleImageView
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar
import org.greenrobot.eventbus.EventBus
import java.io.File

class PersionalDataActivity : BaseActivity() {
    /**
     * 请求选择头像
     */
    val REQUEST_SELECT_HEAD: Int = 101
    /**
     * Each request code is matched in onActivityResult, so the four values must stay distinct: 101
     * comes from the gallery in takePhoto, 110 from SelLocaActivity, 111 from the camera in selAi
     * and 114 from PersonImageActivity.
     */
    val REQUEST_SEL_LOCA: Int = 110
    val REQUEST_SELECT_AI: Int = 111
    val REQUEST_PERSON_IMG: Int = 114
    lateinit var nickDialog: ModifyNcikDialog
    lateinit var sexDialog: ModifySexDialog
    lateinit var ageDialog: ModifyAgeDialog
    lateinit var selHeadDig: SelectHeadDialog
    /**
     * Avatar URL handed to PersonImageActivity as the "img" extra. Profile faces get
     * API.PIC_PREFIX prepended, while a face returned by createAiFace is stored exactly as the
     * server sent it.
     */
    var currentFace: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_persional_data;
    }

    override fun initView() {
        // The listener fires for the registered confirm id. Any click that gets past the checks
        // below falls through to dismiss.
        nickDialog = ModifyNcikDialog(mContext, intArrayOf(R.id.dlg_modify_nick_sure))
        nickDialog.setOnBaseDialogItemClickListener { dialog, view ->
            if (view.id == R.id.dlg_modify_nick_sure) {
                var nick = nickDialog.getEidtNick();
                // A null or empty nickname shows a toast and returns before dismiss, so the dialog
                // stays open for another try.
                if (nick == null) {
                    TipsUtil.showToast(mContext, "请输入昵称");
                    return@setOnBaseDialogItemClickListener
                } else if (nick.isEmpty()) {
                    TipsUtil.showToast(mContext, "请输入昵称");
                    return@setOnBaseDialogItemClickListener
                }
                modifyInfo("nick", nick);
                // The label changes at once and does not wait for the reply to modifyInfo.
                findViewById<QzTextView>(R.id.pers_nick).text = nick;
            }
            dialog.dismiss();
        }
        sexDialog = ModifySexDialog(mContext, intArrayOf(R.id.dlg_modify_sex_sure))
        sexDialog.setOnBaseDialogItemClickListener { dialog, view ->
            if (view.id == R.id.dlg_modify_sex_sure) {
                var sex = sexDialog.getSelSex();
                // The selected sex string is sent as is and mirrored into the label without
                // checks.
                modifyInfo("sex", sex);
                findViewById<QzTextView>(R.id.pers_sex).text = sex;
            }
            dialog.dismiss();
        }
        ageDialog = ModifyAgeDialog(mContext, intArrayOf(R.id.dlg_modify_age_sure))
        ageDialog.setOnBaseDialogItemClickListener { dialog, view ->
            if (view.id == R.id.dlg_modify_age_sure) {
                var year = ageDialog.year;
                var month = ageDialog.month;
                var day = ageDialog.day;
                // The parts are joined with hyphens and no padding. If they are the numbers 1990,
                // 3 and 7, the value sent and shown is 1990-3-7.
                modifyInfo("birth", "${year}-${month}-${day}")
                findViewById<QzTextView>(R.id.pers_birth).text = "${year}-${month}-${day}";
            }
            dialog.dismiss();
        }

        // The chooser has two buttons: the AI button leads to a camera shot that feeds
        // createAiFace, and the other opens the gallery for a plain face upload.
        selHeadDig = SelectHeadDialog(mContext!!, intArrayOf(R.id.dlg_selhead_ai, R.id.dlg_selhead_pt))
        selHeadDig.setOnBaseDialogItemClickListener { dialog, view ->
            when (view.id) {
                R.id.dlg_selhead_ai -> {
                    //制作AI头像
                    selAi()
                }
                R.id.dlg_selhead_pt -> {
                    //本地选图
                    takePhoto();
                }
            }
            // The chooser closes after either button, after the permission request has started.
            selHeadDig.dismiss()
        }

    }

    /**
     * Sends one profile field as a type/value pair. The server message is toasted on any HTTP
     * success, even when stat is not "ok". userEntry is replaced first, and loginEntry, if
     * present, gets the same object, so both caches agree before RefreshInfoEvent tells other
     * screens to reread.
     */
    private fun modifyInfo(type: String, value: String) {
        SetInfoModel.setInfo(activity, type, value, object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    TipsUtil.showToast(mContext, "${response.body().msg}")
                    if (response.body().stat.equals("ok")) {
                        var userEntry = response.body().userinfor;
                        application.userEntry = userEntry
                        if (application.loginEntry != null) {
                            application.loginEntry!!.userinfor = userEntry;
                        }
                        EventBus.getDefault().post(RefreshInfoEvent())
                    }
                }
            }
        })
    }

    override fun initData() {
        setData();
    }

    private fun setData() {
        // The !! throws if no user is cached, so this screen must only open after login has filled
        // application.userEntry.
        var userEntry = application.userEntry!!
        Glide.with(mContext).load(API.PIC_PREFIX + userEntry.face)
                .into(findViewById<CircleImageView>(R.id.pers_head));
        currentFace = API.PIC_PREFIX + userEntry.face
        findViewById<QzTextView>(R.id.pers_nick).text = userEntry.nick;
        findViewById<QzTextView>(R.id.pers_birth).text = userEntry.birth;
        findViewById<QzTextView>(R.id.pers_loca).text = userEntry.city;
        findViewById<QzTextView>(R.id.pers_sex).text = userEntry.sex;
    }

    override fun initEvent() {
        // Tapping the avatar row opens the chooser directly. Tapping the image itself goes through
        // PersonImageActivity first, and only its RESULT_OK reopens the chooser.
        findViewById<FrameLayout>(R.id.pers_headgp).setOnClickListener {
            selHeadDig.show()
        }

        findViewById<CircleImageView>(R.id.pers_head).setOnClickListener {
            var intent = Intent(mContext, PersonImageActivity::class.java).putExtra("img", currentFace)
            startActivityForResult(intent, REQUEST_PERSON_IMG);
        }

        findViewById<Topbar>(R.id.pers_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish();
            }
        })

        findViewById<FrameLayout>(R.id.pers_birthgp).setOnClickListener {
            ageDialog.show();
        }

        findViewById<FrameLayout>(R.id.pers_nickgp).setOnClickListener {
            nickDialog.show();
        }

        findViewById<FrameLayout>(R.id.pers_sexgp).setOnClickListener {
            sexDialog.show();
        }

        findViewById<FrameLayout>(R.id.pers_locagp).setOnClickListener {
            // SelLocaActivity is expected to return the chosen city as the "data" string extra.
            startActivityForResult(Intent(mContext, SelLocaActivity::class.java), REQUEST_SEL_LOCA)
        }


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_HEAD) {
                var result = PictureSelector.obtainMultipleResult(data)
                if (result != null) {
                    // Only the first item is used. takePhoto caps the gallery at one pick, and the
                    // camera yields one shot.
                    var media = result.get(0);
                    // The compressed crop comes first, then the crop.
                    // Android Q版本特有地址，但是可以通过api获取绝对地址
                    var path = if (media.isCompressed()) media.getCompressPath() else if (media.isCut()) media.getCutPath() else media.getAndroidQToPath();
                    // If the compressed, cropped or Android Q path is null or empty, the raw media
                    // path is used instead.
                    if (path == null || path.isEmpty()) {
                        path = media.getPath();
                    }
                    // The local file is previewed at once, before the upload finishes.
                    Glide.with(mContext).load(path)
                            .into(findViewById<CircleImageView>(R.id.pers_head));
                    SetInfoModel.modifyFace(activity, path, object : JsonCallback<BaseEntry<UserEntry>>() {
                        override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                            if (response!!.isSuccessful) {
                                TipsUtil.showToast(mContext, response.body().msg!!);
                                if (response.body().stat.equals("ok")) {
                                    if (application.loginEntry != null) {
                                        application.loginEntry!!.userinfor = response.body().userinfor;
                                    }
                                    application.userEntry = response.body().userinfor
                                    // The displayed URL is rebuilt from the server's stored face,
                                    // with the prefix, so PersonImageActivity later opens the
                                    // uploaded copy.
                                    currentFace = API.PIC_PREFIX + application.userEntry!!.face
                                    EventBus.getDefault().post(RefreshInfoEvent())

                                }
                            }
                        }
                    })
                }
            } else if (requestCode == REQUEST_SEL_LOCA) {
                // Both !! assume the picker always sets the extra. The label is updated before the
                // request is sent.
                var loc = data!!.getStringExtra("data");
                findViewById<QzTextView>(R.id.pers_loca).text = loc;
                // This does the same work as modifyInfo for the "city" field, but without the
                // toast message being optional.
                SetInfoModel.setInfo(activity, "city", loc!!,
                        object : JsonCallback<BaseEntry<UserEntry>>() {
                            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                                if (response!!.isSuccessful) {
                                    TipsUtil.showToast(mContext, response.body().msg!!);
                                    if (response.body().stat.equals("ok")) {
                                        if (application.loginEntry != null) {
                                            application.loginEntry!!.userinfor = response.body().userinfor;
                                        }
                                        application.userEntry = response.body().userinfor
                                        EventBus.getDefault().post(RefreshInfoEvent())
                                    }
                                }
                            }
                        })
            } else if (requestCode == REQUEST_SELECT_AI) {
                // The AI flow sends the captured photo to createAiFace instead of saving it as the
                // face directly.
                var result = PictureSelector.obtainMultipleResult(data)
                if (result != null) {
                    var media = result.get(0);
                    // The compressed crop comes first, then the crop.
                    // Android Q版本特有地址，但是可以通过api获取绝对地址
                    var path = if (media.isCompressed()) media.getCompressPath() else if (media.isCut()) media.getCutPath() else media.getAndroidQToPath();
                    if (path == null || path.isEmpty()) {
                        path = media.getPath();
                    }
                    Log.i("persionalact", "-----------------${path}")
                    createAiFace(path);
                }
            } else if (requestCode == REQUEST_PERSON_IMG) {
                selHeadDig.show()
            }
        }
    }

    /**
     * 制作头像
     */
    private fun createAiFace(path: String) {
        // Posts the photo as a multipart file under "file[]". The tag ties the request to this
        // activity in OkGo, and DialogCallback shows a loading message while it runs.
        OkGo.post<AIFaceEntry>(API.CREATE_AI_IMG)
                .tag(this)
                .params("file[]", File(path))
                .execute(object : DialogCallback<AIFaceEntry>(activity, "AI头像制作中...") {
                    override fun onSuccess(response: Response<AIFaceEntry>?) {
                        if (response!!.isSuccessful()) {
                            TipsUtil.showToast(mContext, response.body().msg);
                            if (response.body().stat.equals("ok")) {
                                // The returned face is loaded as given, without API.PIC_PREFIX.
                                Glide.with(mContext).load(response.body().face)
                                        .into(findViewById<CircleImageView>(R.id.pers_head));
                                currentFace = response.body().face
                            }
                            // autoLogin runs on every HTTP success, whatever the stat, so the
                            // cached profile is re-fetched from the server.
                            autoLogin()
                        }

                    }
                })
    }

    /**
     * Logs in again with the "phone" and "token" values from the private "userEntry" preferences;
     * the token goes in as the password argument. Missing keys become empty strings, so the !!
     * never fails. On "ok" it swaps both caches and posts RefreshInfoEvent, without a toast.
     */
    internal fun autoLogin() {
        var loginData = getSharedPreferences("userEntry", Context.MODE_PRIVATE)
        var pwd = loginData.getString("token", "")
        var uname = loginData.getString("phone", "")
        LoginModel.autoLogin(this, uname!!, pwd!!, object : JsonCallback<LoginEntry>() {
            override fun onSuccess(response: Response<LoginEntry>?) {
                if (response!!.isSuccessful) {
                    var loginED = response.body();
                    if (TextUtils.equals(loginED.stat, "ok")) {
                        application.userEntry = loginED.userinfor
                        if (application.loginEntry != null) {
                            application.loginEntry!!.userinfor = loginED.userinfor;
                        }
                        EventBus.getDefault().post(RefreshInfoEvent())
                    }
                }
            }
        })
    }

    /**
     * Asks for storage permission, then opens the camera with a 1:1 crop, a circular dim layer and
     * compression. The result comes back as REQUEST_SELECT_AI. A refusal shows a toast and nothing
     * else.
     */
    private fun selAi() {
        var pending = true
        // pending stays true while the request is pending, so the permission dialog is shown 200 ms
        // after the rationale callback unless the result has already arrived. The subscriber
        // always dismisses that dialog.
        RxPsermissionsUtils.request(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), {
            // The location label serves only as a view to post the delayed check onto the main
            // thread.
            if (findViewById<QzTextView>(R.id.pers_loca) != null) {
                findViewById<QzTextView>(R.id.pers_loca).postDelayed({
                    if (!activity.isFinishing && pending) {
                        permissionDialog.show();
                    }
                }, 200)
            }
        }).subscribe {
            // Cleared first, so a delayed check that runs after the answer does not show the
            // dialog.
            pending = false
            if (it) {
                PictureSelector.create(this)
                        .openCamera(PictureMimeType.ofImage())
                        .loadImageEngine(GlideEngine.createGlideEngine())
                        .enableCrop(true)
                        .withAspectRatio(1, 1)
                        .circleDimmedLayer(true)
                        .showCropFrame(false)
                        .showCropGrid(false)
                        .compress(true)
                        .isCameraAroundState(true)
                        .forResult(REQUEST_SELECT_AI)

            } else {
                TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权");
            }
            permissionDialog.dismiss();
        }
    }

    private fun takePhoto() {
        var pending = true;
        // Asks for storage and camera permissions before the gallery opens, since the gallery also
        // offers an in-app camera.
        RxPsermissionsUtils.request(activity
                , Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, {
            if (findViewById<QzTextView>(R.id.pers_loca) != null) {
                findViewById<QzTextView>(R.id.pers_loca).postDelayed({
                    if (!activity.isFinishing && pending) {
                        permissionDialog.show();
                    }
                }, 200);
            }
        }).subscribe {
            pending = false;
            if (it) {
                // Opens the gallery with a one-item cap, a 1:1 crop and compression. The pick
                // returns as REQUEST_SELECT_HEAD and is uploaded through modifyFace.
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .loadImageEngine(GlideEngine.createGlideEngine())
                        .isCamera(true)
                        .enableCrop(true)
                        .withAspectRatio(1, 1)
                        .circleDimmedLayer(true)
                        .showCropFrame(false)
                        .showCropGrid(false)
                        .compress(true)
                        .maxSelectNum(1)
                        .forResult(REQUEST_SELECT_HEAD);
            } else {
                TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权");
            }
            permissionDialog.dismiss();
        }
    }

}
