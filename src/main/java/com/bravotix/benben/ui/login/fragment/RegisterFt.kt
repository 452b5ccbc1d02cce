/*
 * A fragment that collects a nickname, sex, birthday and avatar and submits them through
 * LoginModel.regist, filling the fields first from application.userEntry when it exists. Three
 * wheel pickers keep the year, month and day fields in step, and the Next button joins them into
 * the birthday string. An avatar comes from one of two paths: a gallery or camera pick stores a
 * local path in head, while an AI face uploads a camera shot and sets setHead instead. The dialogs
 * are lateinit and are created in initView, so initView has to run before initEvent, which
 * attaches their listeners. On a successful registration the user is saved to the application and
 * to storage, and LoginActivity.setAim is called.
 */
package com.bravotix.benben.ui.login.fragment

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.aigestudio.wheelpicker.WheelPicker
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.PostRequest
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.entry.AIFaceEntry
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.LoginModel
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.ui.setting.PersonImageActivity
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import kotlinx.android.synthetic.main.ft_register.*
import java.io.File
import java.util.Calendar
import java.util.HashMap

class RegisterFt : BaseFragment() {
    /**
     * The birthday defaults to 2000-1-1. A stored birth value replaces it, the wheels update it,
     * and it is sent without zero padding, so the default goes out as "2000-1-1".
     */
    var year = 2000
    var month = 1
    var day = 1
    lateinit var emptyheadDlg: EmptyHeadDialog
    lateinit var selHeadDig: SelectHeadDialog
    /**
     * Holds the full URL or local path of the face now shown; it is passed to PersonImageActivity
     * as the "img" extra.
     */
    var currentFace = "" //当前头像
    /**
     * These three request codes tell the results apart in onActivityResult.
     */
    val REQUEST_PERSON_IMG=113
    val REQUEST_SELECT_HEAD=101
    val REQUEST_SELECT_AI=111

    /**
     * Local file path of a gallery or camera pick, sent as the head argument of regist. It is
     * empty when no photo was picked or when an AI face was made.
     */
    var head = "" //头像
    /**
     * Only selSex sets this, to "男" or "女". An empty value blocks the Next button.
     */
    var sex = "" //性别
    var nick = "" // 昵称

    override fun getLayoutId(): Int {
        return R.layout.ft_register
    }

    override fun initView() {
        // Prefilling happens only when the application already holds a user entry; otherwise every
        // field keeps its default.
        if (application.userEntry != null) {
            val sex: String? = application.userEntry!!.sex
            val nick: String? = application.userEntry!!.nick
            val face: String? = application.userEntry!!.face
            val birthday: String? = application.userEntry!!.birth
            if (face != null) {
                // A stored face whose path contains "face/wwh" is neither shown nor counted, so
                // setHead stays false and the empty-head dialog can still appear.
                if (!face.contains("face/wwh")){
                    setHead = true
                    // The stored face is a relative path, so API.PIC_PREFIX is put in front of it
                    // for both loading and currentFace.
                    Glide.with(mContext!!).load(API.PIC_PREFIX + face).into(ft_regist_head)
                    currentFace = (API.PIC_PREFIX + face)
                }
            }
            if (nick != null) {
                if (!nick.isEmpty()) {
                    ft_regist_nick.setText(nick)
                }
            }
            if (sex != null) {
                // Any sex value other than these two leaves both buttons unselected and sex empty.
                if (sex == "男") selSex(1) else if (sex == "女") selSex(0)
            }
            if (birthday != null) {
                // 格式：年-月-日
                if (!birthday.isEmpty()) {
                    val parts: List<String> = birthday.split("-").toList()
                    // Only a value with exactly three parts is used, so "1995-7-23" gives year
                    // 1995, month 7 and day 23. A part that is not a number makes toInt throw a
                    // NumberFormatException.
                    if (parts.isNotEmpty() && parts.size == 3) {
                        year = parts.get(0).toInt()
                        month = parts.get(1).toInt()
                        day = parts.get(2).toInt()

                        Log.i("regist_ft","birth:$birthday year${parts[0]}  month${parts[1]}  day${parts[2]}")
                    }

                }
            }
        }

        // Years run from 1949 to the year before the current one, so the current year is never
        // offered.
        val currentYear = Calendar.getInstance()[Calendar.YEAR]
        val lastYear = currentYear-1
        ft_regist_year.setYearFrame(1949, lastYear)
        // The wheel position is year minus 1949, so the default year 2000 selects position 51.
        ft_regist_year.setSelectedItemPosition(year-1949, false)
        ft_regist_month.selectedMonth = month
        // The day wheel needs both year and month to know how many days to list, for example 29 or
        // 28 for February.
        ft_regist_day.setYearAndMonth(year, month)
        ft_regist_day .selectedDay = day

        // Each dialog reports clicks on its two button ids to the listeners set in initEvent.
        emptyheadDlg = EmptyHeadDialog(mContext!!, intArrayOf(R.id.dlg_emptyhead_add, R.id.dlg_emptyhead_next))
        selHeadDig = SelectHeadDialog(mContext!!, intArrayOf(R.id.dlg_selhead_ai, R.id.dlg_selhead_pt))
    }

    override fun initEvent() {
        // Tapping the background group closes the soft keyboard.
        ft_regist_gp.setOnClickListener { ScreenUtil.hideSoftKeyboard(activity); }
        ft_regist_return.setOnClickListener { (activity as LoginActivity).setLogin() }
        // 弹窗默认选择事件
        emptyheadDlg.setOnBaseDialogItemClickListener { dialog, view ->
            when (view.id) {
                // "Add" runs the head click handler, which opens PersonImageActivity.
                R.id.dlg_emptyhead_add -> {
                    ft_regist_head.callOnClick()
                }
                // This dialog is shown only after the Next button has checked nick and sex, so the
                // user registers here with an empty head.
                R.id.dlg_emptyhead_next -> {
                    reigst(head, nick, sex, "${year}-${month}-" + "${day}"
                    )
                }
            }
            // The dialog closes after either button.
            emptyheadDlg.dismiss()
        }
        selHeadDig.setOnBaseDialogItemClickListener { dialog, view ->
            when (view.id) {
                R.id.dlg_selhead_ai -> {
                    selAi()
                }
                R.id.dlg_selhead_pt -> {
                    tokePhoto()
                }
            }
            selHeadDig.dismiss()
        }
        // When PersonImageActivity returns RESULT_OK, onActivityResult shows selHeadDig.
        ft_regist_head.setOnClickListener {
            startActivityForResult(
                Intent(mContext, PersonImageActivity::class.java).putExtra("img", currentFace), REQUEST_PERSON_IMG)
        }
        ft_regist_pt.setOnClickListener {
            tokePhoto()
        }

        ft_regist_ai.setOnClickListener {
            selAi()
        }

        ft_regist_boy_gp.setOnClickListener { selSex(1) }

        ft_regist_girl_gp.setOnClickListener { selSex(0) }
        ft_regist_next.setOnClickListener {
            // trimEnd drops only trailing whitespace, so an all-space nickname becomes empty and
            // is rejected, while leading spaces are kept.
            nick = ft_regist_nick.text.toString().trimEnd()
            if (nick.isNullOrEmpty()) {
                TipsUtil.showToast(mContext, "请填写昵称")
                return@setOnClickListener
            }
            if (sex.isEmpty()) {
                TipsUtil.showToast(mContext, "请选择性别")
                return@setOnClickListener
            }
            // An avatar counts as present if a photo path exists or setHead was set by a prefilled
            // or AI face.
            if (head.isEmpty() && !setHead) {
                emptyheadDlg.show();
                return@setOnClickListener
            }
            reigst(head, nick, sex, "${year}-${month}-" + "${day}")}
        ft_regist_year.setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener{
            override fun onWheelScrolled(offset: Int) {
            }
            override fun onWheelSelected(position: Int) {
                // The year wheel's position 0 is 1949, so position n is the year 1949 + n. The
                // day wheel gets the new year first so it can rebuild its days.
                ft_regist_day.setYear(position + 1949)
                year=position+1949
                // The day is read back from the wheel because changing the year can move its
                // selection, for example from Feb 29 when the new year is not a leap year.
                day=ft_regist_day.selectedItemPosition+1
            }
            override fun onWheelScrollStateChanged(state: Int) {
            }



        })
        ft_regist_month.setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener{
            override fun onWheelSelected(position: Int) {
                // Position 0 is January, so position 1 sets month 2.
                ft_regist_day.setMonth(position+1)
                month=position+1
                // As for the year: a shorter month pulls the day wheel back to its last day.
                day=ft_regist_day.selectedItemPosition+1
            }

            override fun onWheelScrolled(offset: Int) {
            }

            override fun onWheelScrollStateChanged(state: Int) {
            }


        })
        ft_regist_day.setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener{
            override fun onWheelSelected(position: Int) {
                // Position 0 is day 1.
                day=position+1
            }

            override fun onWheelScrolled(offset: Int) {
            }

            override fun onWheelScrollStateChanged(state: Int) {
            }


        })
    }

    /**
     * Set by a prefilled face or by a successful AI face; no code here sets it back to false.
     */
    var setHead = false

    /**
     * Asks for storage and camera permission, then opens the camera. The shot is cropped to a
     * square under a circular mask, compressed, and returned under REQUEST_SELECT_AI.
     */
    private fun selAi() {
        var granted = true
        // The callback passed to request posts a check 200 ms later, and the permission dialog
        // shows only if the fragment is still attached and no denial has yet been stored in
        // granted.
        RxPsermissionsUtils.request(
                this,
                arrayOf(
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.CAMERA"
                ),

                {
                    ft_regist_day?.postDelayed({
                                               if (!isDetached) {
                                                   // granted starts true and only the subscriber sets
                                                   // it, so a denial that arrives within the delay
                                                   // keeps the dialog from appearing.
                                                   if (granted) (activity as BaseActivity).permissionDialog.show()
                                               }
                                           }, 200)
                })
                .subscribe { aBoolean: Boolean? ->
                    granted = aBoolean!!
                    if (aBoolean!!) {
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
                                .forResult( REQUEST_SELECT_AI);
                    } else {
                        // When the permission is denied, no picker opens and a toast is shown. The
                        // permission dialog is dismissed in both cases.
                        TipsUtil.showToast(
                                activity,
                                "您没有授权该权限，请在设置中打开授权"
                        )
                    }
                    (activity as BaseActivity).permissionDialog.dismiss()
                }
    }

    /**
     * Works like selAi but opens the gallery with a camera option and a limit of one image, and
     * returns under REQUEST_SELECT_HEAD.
     */
    private fun tokePhoto() {
        var granted = true
        RxPsermissionsUtils.request(
                this,
                arrayOf(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA"
            ),
                {
                    // The safe call skips posting when the synthetic view is null.
                    ft_regist_day?.postDelayed({
                                               if (!isDetached) {
                                                   if (granted) (activity as BaseActivity).permissionDialog.show()
                                               }
                                           }, 200)
                })
                .subscribe { aBoolean: Boolean? ->
                    granted = aBoolean!!
                    if (aBoolean!!) {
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
                                .forResult( REQUEST_SELECT_HEAD);
                    } else {
                        TipsUtil.showToast(
                                activity,
                                "您没有授权该权限，请在设置中打开授权"
                        )
                    }
                    (activity as BaseActivity).permissionDialog.dismiss()
                }
    }

    /**
     * Sends the profile through LoginModel.regist. Only an HTTP success whose body has stat "ok"
     * changes state; any other stat does nothing here.
     */
    private  fun reigst(head: String?, nick: String?, sex: String?, birthday: String?) {

        LoginModel.regist(this, sex, nick, birthday, head, object : JsonCallback<BaseEntry<UserEntry>>() {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {
                if (response!!.isSuccessful) {
                    if (TextUtils.equals(response.body().stat, "ok")) {
                        val entry: UserEntry? = response.body().userinfor
                        // Keeps the login entry's userinfor consistent with the new user when a
                        // login entry exists.
                        if ( application.loginEntry != null){
                            application.loginEntry!!.userinfor = entry
                        }
                        application.userEntry = entry
                        var map:HashMap<String,Any> = HashMap<String,Any>()
                        // entry!! throws if the response has no userinfor.
                        map.put("nick",entry!!.nick)
                        map.put("birth",entry.birth)
                        map.put("sex",entry.sex)
                        map.put("face",entry.face)
                        // nick, birth, sex and face are stored under the "userEntry" key for later
                        // reads.
                        StorageUtil.SPSave(context, "userEntry",map)
                        (activity as LoginActivity).setAim()
                    }
                }
            }
        })

    }

    /**
     * type 0 selects the girl button and stores "女"; any other value selects the boy button and
     * stores "男". Each branch restyles both buttons so only one looks selected.
     */
    private  fun selSex(type: Int) {
        if (type == 0) {

            ft_regist_boy.setTextColor(ContextCompat.getColor(mContext!!,R.color.tv_333))
            ft_regist_boy_gp.background=ContextCompat.getDrawable(mContext!!,R.drawable.regist_sex_unselect)
            ft_regist_boy.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_regist_boy_black,0,0,0)

            ft_regist_girl.setTextColor(ContextCompat.getColor(mContext!!,R.color.white))
            ft_regist_girl_gp.background=ContextCompat.getDrawable(mContext!!,R.drawable.regist_sex_select)
            ft_regist_girl.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_regist_girl_white,0,0,0)
            sex="女"
        } else {
            ft_regist_girl.setTextColor(ContextCompat.getColor(mContext!!,R.color.tv_333))
            ft_regist_girl_gp.background=ContextCompat.getDrawable(mContext!!,R.drawable.regist_sex_unselect)
            ft_regist_girl.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_regist_girl_black,0,0,0)

            ft_regist_boy.setTextColor(ContextCompat.getColor(mContext!!,R.color.white))
            ft_regist_boy_gp.background=ContextCompat.getDrawable(mContext!!,R.drawable.regist_sex_select)
            ft_regist_boy.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_regist_boy_white,0,0,0)
            sex="男"
        }

    }

    override fun initData() {
    }

    /**
     * Results other than RESULT_OK are ignored, so a cancelled pick leaves head and the shown face
     * unchanged.
     */
    override  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //图片、视频、音频选择结果回调
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode==REQUEST_SELECT_HEAD){
                // Any successful pick hides the AI group and shows the head image and its hint.
                ft_regist_ai_gp .visibility= View.GONE
                ft_regist_head.visibility=View.VISIBLE
                ft_regist_head_hint.visibility=View.VISIBLE

                val selectList = PictureSelector.obtainMultipleResult(data)
                if (selectList != null) {
                    // Only the first item is read; an empty list would throw
                    // IndexOutOfBoundsException.
                    val media = selectList[0]
                    //选择或裁剪后一定要获取最终的地址
                    var path = media.androidQToPath
                    // androidQToPath is preferred, and media.path is used when it is null or
                    // empty.
                    if (path.isNullOrEmpty()) {
                        path = media.path
                    }
                    // The local path is sent at registration and also shown in the head view.
                    this.head = path
                    Glide.with(mContext!!).load(this.head).into(ft_regist_head)
                    currentFace=head
                }
            }else if(requestCode==REQUEST_SELECT_AI){
                ft_regist_ai_gp.visibility=View.GONE
                ft_regist_head.visibility=View.VISIBLE
                ft_regist_head_hint.visibility=View.VISIBLE
                val selectList = PictureSelector.obtainMultipleResult(data)
                if (selectList != null) {
                    val media = selectList[0]
                    var path = media.androidQToPath
                    if (path.isNullOrEmpty()) {
                        path = media.path
                    }
                    // On the AI path the photo is not used as head; it is only uploaded to create
                    // the face.
                    createAiFace(path)
                }
            }else if(requestCode==REQUEST_PERSON_IMG){
                // Returning from PersonImageActivity lets the user choose between an AI face and a
                // photo.
                selHeadDig.show()
            }
        }
    }

    /**
     * Uploads the photo as the "file[]" multipart field to API.CREATE_AI_IMG. DialogCallback shows
     * a progress message while the request runs.
     */
    private fun createAiFace(path: String) {
        // The request is tagged with this fragment so OkGo can cancel it by that tag.
        val postRequest: PostRequest<AIFaceEntry> = OkGo.post<AIFaceEntry>(API.CREATE_AI_IMG).tag(this)
        postRequest.params("file[]", File(path))
        postRequest
                .execute(object : DialogCallback<AIFaceEntry>(activity, "AI头像制作中...") {
                    override fun onSuccess(response: Response<AIFaceEntry>?) {
                        if (response!!.isSuccessful) {
                            if (response.body().stat == "ok") {
                                // An AI face leaves head empty. setHead marks that a face exists,
                                // so registering skips emptyheadDlg; a failed request changes
                                // neither.
                                head = ""
                                setHead = true
                                Glide.with(mContext!!).load(response.body().face).into(ft_regist_head)
                                // The response face is loaded as is, without API.PIC_PREFIX,
                                // unlike the prefilled face in initView.
                                currentFace=response.body().face
                            } else {
                                // When stat is not "ok", the server's msg is shown as a toast and
                                // the current face stays.
                                TipsUtil.showToast(mContext,response.body().msg)
                            }
                        }
                    }
                })
    }

}
