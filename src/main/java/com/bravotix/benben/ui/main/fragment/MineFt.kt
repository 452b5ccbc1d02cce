/*
 * Shows the signed-in user's own profile page: avatar, sex, age, VIP state, dating goal, up to
 * three photo thumbnails, a popularity level and a redeem-code box. initData fills it from the
 * user object cached on `application` and from two OkGo posts. Click handlers open other screens
 * or start permission-gated photo picking and QR scanning. Results come back through
 * onActivityResult, which uploads picked images or copies the scanned text into the code field.
 * Successful uploads and code redemptions write new user data back to `application` and redraw
 * through initInfo, and the EventBus handlers redraw when refresh events arrive.
 */
package com.bravotix.benben.ui.main.fragment

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.zxing.activity.CaptureActivity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.base.BasePermissionDialog
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.HeatEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.event.RefreshPicEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.buy.BuyVipFIlterActivity
import com.bravotix.benben.ui.main.HeatActivity
import com.bravotix.benben.ui.main.VisitorActivity
import com.bravotix.benben.ui.setting.HelpActivity
import com.bravotix.benben.ui.setting.InvisibleActivity
import com.bravotix.benben.ui.setting.PersionalDataActivity
import com.bravotix.benben.ui.setting.SetinfoActivity
import com.bravotix.benben.utils.DateUtils
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import java.io.File
import java.util.ArrayList
import kotlinx.android.synthetic.main.ft_mine.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import sj.keyboard.utils.EmoticonsKeyboardUtils
import sj.keyboard.widget.SoftKeyboardSizeWatchLayout

/**
 * Instances are normally obtained through the companion getInstance, which hands back one shared
 * fragment.
 */
class MineFt : BaseFragment() {

    /**
     * Filled in initView and only read by the keyboard log line below.
     */
    private var screenHeight: Int = 0
    /**
     * Request code for the picture selector; onActivityResult pairs it with RESULT_OK.
     */
    val REQUEST_TAKE_PHOTO = 101
    /**
     * The two tab values for selectBtmModel; any value other than MODEL_SAFE shows the redeem-code
     * tab.
     */
    val MODEL_SUB = 1
    val MODEL_SAFE = 0

    override fun getLayoutId(): Int {
        return R.layout.ft_mine
    }

    override fun initView() {
        screenHeight = ScreenUtil.getSceenHeight(activity)
    }

    override fun initEvent() {
        // Tapping the page background closes the soft keyboard opened for the code field.
        ft_mine_content.setOnClickListener {
            EmoticonsKeyboardUtils.closeSoftKeyboard(activity)
        }
        ft_mine_gp.setOnClickListener { EmoticonsKeyboardUtils.closeSoftKeyboard(activity) }

        ft_mine_head.setOnClickListener { startActivity(Intent(mContext, PersionalDataActivity::class.java)) }
        // The two tab headers switch the lower panel between the safety group and the redeem-code
        // group.
        ft_mine_safe.setOnClickListener { selectBtmModel(MODEL_SAFE) }
        ft_mine_sub.setOnClickListener { selectBtmModel(MODEL_SUB) }
        ft_mine_help_gp.setOnClickListener { startActivity(Intent(mContext, HelpActivity::class.java)) }
        ft_mine_private_gp.setOnClickListener { startActivity(Intent(mContext, InvisibleActivity::class.java)) }
        ft_mine_sub_gp.setOnClickListener { startActivity(Intent(mContext, HeatActivity::class.java)) }
        ft_mine_heat.setOnClickListener { startActivity(Intent(mContext, HeatActivity::class.java)) }
        ft_mine_vip_gp.setOnClickListener { startActivity(Intent(mContext, BuyVipFIlterActivity::class.java)) }
        ft_mine_add_photo.setOnClickListener { taokePhoto() }
        ft_mine_visitor.setOnClickListener { startActivity(Intent(mContext, VisitorActivity::class.java)) }
        ft_mine_setinfo.setOnClickListener {
            startActivity(Intent(mContext, SetinfoActivity::class.java))
            activity?.overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
        }
        ft_mine_buy_vip.setOnClickListener { startActivity(Intent(mContext, BuyVipFIlterActivity::class.java)) }
        // Scanning needs camera permission, and toScan runs only once the permission result is
        // true.
        ft_mine_scan.setOnClickListener {
            // Shared by the two lambdas below: the subscriber stores each result here, so the
            // delayed dialog in the request block is skipped once a denial has been recorded.
            var hasPermission = true
            RxPsermissionsUtils.request(
                this, arrayOf(Manifest.permission.CAMERA)
            ) {
                // The explanation dialog is shown after 200 ms, and only if the fragment is not
                // detached. ft_mine_heat_hint serves only as a handler for postDelayed, and the
                // safe call skips posting when the view is gone.
                ft_mine_heat_hint?.postDelayed({
                    if (!this.isDetached && hasPermission) {
                        (activity as BaseActivity).permissionDialog.show(BasePermissionDialog.MODEL_AV)
                    }
                }, 200)
            }.subscribe {
                // Whatever the outcome, the permission dialog is dismissed at the end of this
                // block.
                hasPermission = it
                if (it) {
                    toScan()
                } else {
                    TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
                }
                (activity as BaseActivity).permissionDialog.dismiss()
            }
        }
        // Redemption only rejects an empty field; any other text is sent to the server as it is.
        ft_mine_setcode.setOnClickListener {
            val code = "${ft_mine_edit.text}"
            if (code.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入正确的兑换码")
                return@setOnClickListener
            }
            cardPay(code)
        }
        // Lifts the content when the keyboard opens so that the code group stays above it.
        ft_mine_keyboard_watch.addOnResizeListener(object : SoftKeyboardSizeWatchLayout.OnResizeListener {
            override fun OnSoftPop(height: Int) {
                // Keyboard height minus the gap between the code group's bottom and the scroll
                // view's bottom. For example, a 700 px keyboard with the group ending 300 px above
                // the scroll view's bottom gives 400, so the content animates up by 400 px.
                var offset = height - (ft_mine_scrollview.bottom - ft_mine_code_gp.bottom)
                translationY(ft_mine_content, 0f, -offset.toFloat())
                Log.i(
                    "buyvipfilter",
                    "-------------OnSoftPop---$offset----$height----$screenHeight---${ft_mine_code_gp.bottom}---${ft_mine_scrollview.bottom}"
                )
            }

            override fun OnSoftClose() {
                Log.i("buyvipfilter", "-------------OnSoftClose")
                // Starts from the current translation, so closing the keyboard during the pop
                // animation returns the content smoothly instead of jumping.
                translationY(ft_mine_content, ft_mine_content.translationY, 0f)
            }
        })
    }

    /**
     * Runs the local redraw first, then two independent requests whose replies may arrive in
     * either order.
     */
    override fun initData() {
        initInfo()
        getMyHeatData()
        getVipData()
    }

    private fun getMyHeatData() {
        OkGo.post<BaseEntry<List<HeatEntry>>>(API.GET_MY_HEAT)
            .tag(this)
            .execute(object : JsonCallback<BaseEntry<List<HeatEntry>>>() {
                override fun onSuccess(response: Response<BaseEntry<List<HeatEntry>>>) {
                    if (response.isSuccessful) {
                        val list = response.body().infor
                        list?.apply {
                            // Only the fourth entry (index 3) drives the popularity display, and
                            // only when the list has at least four entries; a shorter or null list
                            // leaves the view unchanged.
                            if (size >= 4) {
                                var heatEntry = this[3]
                                setHeatData(heatEntry)
                            }
                        }
                    }
                }

            })
    }

    private fun setHeatData(heatEntry: HeatEntry) {
        // Only the exact value "low" shows the low icon and text; any other value, null included,
        // shows the high state.
        when (heatEntry.pop) {
            "low" -> {
                ft_mine_heat_img.setImageResource(R.mipmap.ic_heat_low)
                ft_mine_heat_hint.setText("您目前的人气指数：非常低")
            }
            else -> {
                ft_mine_heat_img.setImageResource(R.mipmap.ic_heat_height)
                ft_mine_heat_hint.setText("您目前的人气指数：很高")
            }
        }
    }

    private fun getVipData() {
        OkGo.post<BaseEntry<Any>>(API.GET_VIP_DATA)
            .tag(activity)
            .execute(object : JsonCallback<BaseEntry<Any>>() {
                override fun onSuccess(response: Response<BaseEntry<Any>>) {
                    if (response.isSuccessful) {
                        // The hint and button change only when stat is "ok". A non-empty member
                        // string is shown as the expiry date and the button offers renewal;
                        // otherwise the subscribe prompt is shown.
                        if (response.body().stat == "ok") {
                            if (!response.body().member.isNullOrEmpty()) {
                                ft_mine_vip_hint.setText("有效期至：${response.body().member}")
                                ft_mine_buy_vip.setText("去续费")
                            } else {
                                ft_mine_vip_hint.setText("开通后可按照您的条件设置精准筛选")
                                ft_mine_buy_vip.setText("去开通")
                            }
                        }
                    }
                }

            })
    }

    /**
     * Follows the same permission pattern as the scan button, but asks for storage and camera and
     * shows the dialog in its default mode.
     */
    private fun taokePhoto() {
        var hasPermission = true
        RxPsermissionsUtils.request(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
        ) {
            ft_mine_heat_hint?.postDelayed({
                if (!this.isDetached && hasPermission) {
                    (activity as BaseActivity).permissionDialog.show()
                }
            }, 200)

        }.subscribe {
            hasPermission = it
            if (it) {
                // Opens a gallery limited to images, with a camera entry and compression, allowing
                // up to six picks; the result arrives in onActivityResult under
                // REQUEST_TAKE_PHOTO.
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .loadImageEngine(GlideEngine.createGlideEngine())
                    .isCamera(true)
                    .compress(true)
                    .maxSelectNum(6)
                    .maxVideoSelectNum(1)
                    .videoMaxSecond(120)
                    .isWithVideoImage(false)
                    .forResult(REQUEST_TAKE_PHOTO)
            } else {
                TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
            }
            (activity as BaseActivity).permissionDialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both request codes are 101, so the result code separates the two branches: RESULT_OK
        // goes to the picker branch and 161 to the scanner branch.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_PHOTO) {
            val mimeList = PictureSelector.obtainMultipleResult(data)
            var pathList = ArrayList<String>()
            mimeList?.apply {
                for (m in this) {
                    // Uses androidQToPath when it is non-null and non-empty, and falls back to
                    // path otherwise.
                    var path = m.androidQToPath?.let {
                        if (it.isEmpty()) m.path else it
                    } ?: m.path
                    when {
                        m.mimeType.contains("video/") -> {
                            return@onActivityResult
                        }
                        // Only image paths are collected; other mime types are logged and skipped.
                        m.mimeType.contains("image/") -> {
                            pathList.add(path)
                        }
                        else -> Log.i("selectFile", " file is other  ${m.mimeType}")
                    }
                }
                if (size > 0) {
                    // 上传图片
                    uploadMedia(pathList)
                }
            }
        }
        // The scanner's text arrives in the "qr_scan_result" extra and replaces the code field's
        // content; a null intent leaves the field unchanged.
        if (resultCode == 161 && requestCode == REQUEST_CAPTURE) {
            val intent = data
            //返回扫描结果
            if (intent != null) {
                //有返回结果
                val bundle = intent.getStringExtra("qr_scan_result")
                ft_mine_edit.setText(bundle)
            }
        }
    }

    /**
     * Sends the code as the "cn" parameter, and the server's msg is toasted whatever the outcome.
     */
    private fun cardPay(card: String) {
        OkGo.post<BaseEntry<Any>>(API.CARD_PAY)
            .tag(activity)
            .params("cn", card)
            .execute(object : JsonCallback<BaseEntry<Any>>() {
                override fun onSuccess(response: Response<BaseEntry<Any>>) {
                    if (response.isSuccessful) {
                        TipsUtil.showToast(mContext, "${response.body().msg}")
                        if (response.body().stat == "ok") {
                            // On "ok" with a non-empty member string, the expiry is shown and VIP
                            // is set on both cached user objects, so later redraws show the badge.
                            response.body().member?.apply {
                                if (this.isNotEmpty()) {
                                    ft_mine_vip_hint.setText("有效期至：${response.body().member}")
                                    application.loginEntry?.userinfor?.vip = true
                                    application.userEntry?.vip = true
                                    // Subscribers such as refreshPic react to this by reloading
                                    // the profile, heat and VIP data.
                                    EventBus.getDefault().post(RefreshPicEvent())
                                }
                            }
                        }
                    }
                }

            })
    }

    private fun uploadMedia(media: ArrayList<String>) {
        // All selected images travel in one request, each added under the repeated "file[]" key.
        val request = OkGo.post<BaseEntry<UserEntry>>(API.ADD_PIC)
            .tag(this)
        for (file in media) {
            request.params("file[]", File(file))
        }
        // DialogCallback shows a progress dialog while the upload runs.
        request.execute(object : DialogCallback<BaseEntry<UserEntry>>(activity, "正在上传...") {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    // 编辑好的数据返回
                    TipsUtil.showToast(mContext, response.body().msg!!)
                    if (response.body().stat == "ok") {
                        // The returned user replaces both cached copies before initInfo redraws,
                        // so the new thumbnails appear.
                        application.loginEntry?.userinfor = response.body().userinfor
                        application.userEntry = response.body().userinfor
                        initInfo()
                    }
                }
            }
        })
    }

    /**
     * Redraws the header and thumbnails from application.userEntry; with no cached user, it only
     * hides the three thumbnail views.
     */
    private fun initInfo() {
        var userEntry = application.userEntry
        // Hidden first so that a slot with no matching picture does not keep an old image.
        ft_mine_img1.visibility = View.GONE
        ft_mine_img2.visibility = View.GONE
        ft_mine_img3.visibility = View.GONE
        userEntry?.apply {
            // The face name from the user object is joined to API.PIC_PREFIX to form the load URL.
            Glide.with(mContext!!).load(API.PIC_PREFIX + userEntry.face).into(ft_mine_head)
            // Any value other than "男", null included, shows the other icon.
            if (userEntry.sex == "男") {
                ft_mine_sex.setImageResource(R.mipmap.ic_boy_mine)
            } else {
                ft_mine_sex.setImageResource(R.mipmap.ic_girl_mine)
            }
            ft_mine_nick.setText(userEntry.nick)
            // Age is derived from the birth field by DateUtils.dataToAge.
            ft_mine_age.setText("${DateUtils.dataToAge(userEntry.birth)}岁")
            if (userEntry.vip) {
                ft_mine_nick.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.ic_vip_big, 0)
            } else {
                ft_mine_nick.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            }
            ft_mine_stat.setText(userEntry.`object`)
            // Values outside these six leave whatever drawable the text view had before.
            when (userEntry.`object`) {
                "约会", "想约会" -> {
                    ft_mine_stat.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_yuehui_b, 0, 0, 0)
                }
                "聊天", "想聊天" -> {
                    ft_mine_stat.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_liaotian_b, 0, 0, 0)
                }
                "寻找一段亲密关系", "寻找一段长期关系" -> {
                    ft_mine_stat.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_qinmi_b, 0, 0, 0)
                }
            }
            userEntry.pic?.apply {
                // Only the first three pictures get a slot; indices from 3 upward match no branch
                // and are ignored.
                for (index in indices) {
                    when (index) {
                        0 -> {
                            ft_mine_img1.visibility = View.VISIBLE
                            Glide.with(mContext!!).load(API.PIC_PREFIX + get(index).thum).into(ft_mine_img1)
                        }
                        1 -> {
                            ft_mine_img2.visibility = View.VISIBLE
                            Glide.with(mContext!!).load(API.PIC_PREFIX + get(index).thum).into(ft_mine_img2)
                        }
                        2 -> {
                            ft_mine_img3.visibility = View.VISIBLE
                            Glide.with(mContext!!).load(API.PIC_PREFIX + get(index).thum).into(ft_mine_img3)
                        }
                    }
                }
            }
        }
    }

    private fun selectBtmModel(model: Int) {
        when (model) {
            MODEL_SAFE -> {
                ft_mine_safe_gp.visibility = View.VISIBLE
                ft_mine_keyboard_watch.visibility = View.GONE
                ft_mine_safe_line.visibility = View.VISIBLE
                ft_mine_sub_line.visibility = View.GONE
                ft_mine_safe_txt.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_333))
                ft_mine_sub_txt.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_666))
            }
            else -> {
                ft_mine_safe_gp.visibility = View.GONE
                ft_mine_keyboard_watch.visibility = View.VISIBLE
                ft_mine_safe_line.visibility = View.GONE
                ft_mine_sub_line.visibility = View.VISIBLE
                ft_mine_safe_txt.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_666))
                ft_mine_sub_txt.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_333))
            }
        }
    }

    /**
     * Both handlers do nothing while no user is cached. refreshInfo only redraws, while refreshPic
     * also refetches the heat and VIP data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshInfo(event: RefreshInfoEvent) {
        application.userEntry?.apply {
            initInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPic(event: RefreshPicEvent) {
        application.userEntry?.apply {
            initInfo()
            getMyHeatData()
            getVipData()
        }
    }

    /**
     * Animates translationY linearly from startF to endF over 300 ms.
     */
    private fun translationY(view: View, startF: Float, endF: Float) {
        var animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startF, endF)
        animator.interpolator = LinearInterpolator()
        animator.duration = 300
        animator.start()
    }

    val REQUEST_CAPTURE = 101

    private fun toScan() {
        // The scan result returns to onActivityResult under REQUEST_CAPTURE.
        startActivityForResult(Intent(mContext, CaptureActivity::class.java), REQUEST_CAPTURE)
    }

    // 单例模式
    companion object {
        /**
         * Backing field for the lazily created shared instance, which lives as long as the class
         * stays loaded.
         */
        private var ft: MineFt? = null
        /**
         * Creates the fragment on first access and returns the same object afterwards.
         */
        private val Ft: MineFt
            get() {
                if (ft == null) {
                    ft = MineFt()
                }
                return ft!!
            }

        /**
         * A non-null bundle replaces the shared fragment's arguments, and a null bundle keeps the
         * previous ones.
         */
        fun getInstance(bundle: Bundle?): MineFt {
            bundle?.apply {
                Ft.arguments = this
            }
            return Ft
        }
    }

}
