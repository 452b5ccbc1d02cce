/*
 * Shows the signed-in user's profile for editing, sends each field to its own editor screen, and
 * lets the user add photos or a video. initData and refreshInfo render application.userEntry
 * through setinfo and rebuild emptyList, the keys of unfilled attributes that every attribute
 * editor receives. Media flows from taokePhoto (permission, then gallery) to onActivityResult:
 * images go straight to uploadMedia, while a video is checked for length, optionally cut in
 * VideoCutActivity, and passed through compressVideo. On an "ok" reply, uploadMedia stores the
 * returned user in the application, re-renders the screen and posts RefreshPicEvent.
 */
package com.bravotix.benben.ui.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.RefreshInfoEvent
import com.bravotix.benben.event.RefreshPicEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.ui.main.OtherSpaceActivity
import com.bravotix.benben.ui.video.VideoCutActivity
import com.bravotix.benben.utils.DateUtils
import com.bravotix.benben.utils.FileSizeUtil
import com.bravotix.benben.utils.FileUtils
import com.bravotix.benben.utils.GlideEngine
import com.bravotix.benben.utils.MediaUtils
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.image.RoundRectImageView
import com.bravotix.benben.widget.qz.QzTextView
import com.vincent.videocompressor.VideoCompress
import java.io.File
import kotlinx.android.synthetic.main.activity_setinfo.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SetinfoActivity : BaseActivity() {

    /**
     * Spacing for the hobby tags in pixels, filled in initView from 10, 4 and 7 dp so tags look
     * the same at any screen density.
     */
    var px10: Int = 0
    var px4: Int = 0
    var px7: Int = 0
    /**
     * Request codes that tell onActivityResult whether a result came from the gallery picker or
     * from VideoCutActivity.
     */
    val REQUEST_TAKE_PHOTO = 101
    val REQUEST_CUT_VIDEO = 102

    override fun getLayoutId(): Int {
        return R.layout.activity_setinfo
    }
    override fun initView() {

        // setinfo picks a tag background with index % lablesBg.size, so this list must be filled
        // before setinfo first runs. The four drawables repeat in order for longer tag lists.
        lablesBg.add(R.drawable.label1_select_bg)
        lablesBg.add(R.drawable.label2_select_bg)
        lablesBg.add(R.drawable.label3_select_bg)
        lablesBg.add(R.drawable.label4_select_bg)
        px10 = ScreenUtil.dip2px(mContext,10)
        px7 = ScreenUtil.dip2px(mContext,7)
        px4 = ScreenUtil.dip2px(mContext,4)
    }
    override fun initData() {
        // The tag container reports whether its tags need more than one line. The expand button is
        // shown only in that case, and the change is posted so it applies after the current layout
        // pass.
        setinfo_hobby?.setMultLineListener {
            setinfo_hobby_more.post {
                if (it) setinfo_hobby_more?.visibility = View.VISIBLE else setinfo_hobby_more?.visibility = View.GONE
            }
        }

        // Nothing is rendered and emptyList stays empty while no user is stored in the
        // application.
        application.userEntry?.let {
            setinfo(it)
            resetEmtpyList()
        }
    }

    /**
     * Tag backgrounds cycled by position, so tag 0 and tag 4 share the first drawable.
     */
    private val lablesBg = ArrayList<Int>()
    /**
     * Keys of profile attributes that have no value yet. The list goes as an extra to the height,
     * attribute and hobby editors.
     */
    var emptyList= ArrayList<String>()

    /**
     * Rebuilds emptyList from the current user in a fixed order: height, child, drink, relation,
     * constellation, smoke, sexorientation, pet, education, character. The keys match the "from"
     * extras sent to SelectInfoActivity. The !! requires a stored user; both callers run it only
     * inside a non-null userEntry block. For example, a user with only height and drink set gives
     * eight keys, starting with "child".
     */
    private fun resetEmtpyList(){
        emptyList.clear()
        application.userEntry!!.let {
            if (it.height.isNullOrEmpty()){
                emptyList.add("height")
            }
            if (it.child.isNullOrEmpty()){
                emptyList.add("child")
            }
            if (it.drink.isNullOrEmpty()){
                emptyList.add("drink")
            }
            if (it.relation.isNullOrEmpty()){
                emptyList.add("relation")
            }
            if (it.constellation.isNullOrEmpty()){
                emptyList.add("constellation")
            }
            if (it.smoke.isNullOrEmpty()){
                emptyList.add("smoke")
            }
            if (it.sexorientation.isNullOrEmpty()){
                emptyList.add("sexorientation")
            }
            if (it.pet.isNullOrEmpty()){
                emptyList.add("pet")
            }
            if (it.education.isNullOrEmpty()){
                emptyList.add("education")
            }
            if (it.character.isNullOrEmpty()){
                emptyList.add("character")
            }
        }
    }

    /**
     * Writes every field of the given user into the views. Empty attributes are shown as blank
     * text. Empty school and introduction show a prompt in the main colour instead of grey text.
     * Each call clears and rebuilds the hobby tags, so it can run again whenever the user changes.
     */
    fun setinfo(it: UserEntry) {

        Glide.with(mContext)
            .load(API.PIC_PREFIX+it.face)
            .into(setinfo_head)
        // The age is derived from the birth field and joined to the nick with a full-width comma.
        setinfo_nick.text = "${it.nick}，${DateUtils.dataToAge(it.birth)}"

        // The city is appended only when it is non-null and non-empty; otherwise only the sex is
        // shown.
        if (it.city != null) {
            if (it.city!!.isNotEmpty()) {
                setinfo_sex.text = "${it.sex}，${it.city}"
            } else {
                setinfo_sex.text = "${it.sex}"
            }
        } else {
            setinfo_sex.text = "${it.sex}"
        }
        // Joins company and position with a full-width comma only when both are present. For
        // example, company "A" with position "B" gives "A，B", and position "B" alone gives "B".
        var companyStr = if (!it.company.isNullOrEmpty()) {
            it.company
        } else {
            ""
        }

        if (!it.position.isNullOrEmpty()) {
            if (companyStr?.isNotEmpty() == true) {
                companyStr += "，"
            }
            companyStr += it.position
        }

        // When both are empty the work view is not written, so it keeps whatever text it already
        // had.
        if (companyStr.isNotEmpty()) {
            setinfo_wrok.text = companyStr
        }
        if (!it.school.isNullOrEmpty()) {
            setinfo_college.text = it.school
            setinfo_college.setTextColor(ContextCompat.getColor(mContext, R.color.tv_666))
        } else {
            setinfo_college.text = "填写您的工作及教育背景"
            setinfo_college.setTextColor(ContextCompat.getColor(mContext, R.color.mian_color))
        }
        if (!it.`object`.isNullOrEmpty()) {
            setinfo_aim.text = it.`object`
        } else {
            setinfo_aim.text = ""
        }

        if (!it.introduction.isNullOrEmpty()) {
            setinfo_introduce.text = it.introduction
            setinfo_introduce.setTextColor(ContextCompat.getColor(mContext, R.color.tv_666))
        } else {
            setinfo_introduce.text = "添加自我介绍"
            setinfo_introduce.setTextColor(ContextCompat.getColor(mContext, R.color.mian_color))
        }
        if (!it.height.isNullOrEmpty()) {
            setinfo_height_txt.text = "${it.height}cm"
        } else {
            setinfo_height_txt.text = ""
        }

        if (!it.child.isNullOrEmpty()) {
            setinfo_nzqk_txt.text = "${it.child}"
        } else {
            setinfo_nzqk_txt.text = ""
        }

        if (!it.drink.isNullOrEmpty()) {
            setinfo_yj_txt.text = "${it.drink}"
        } else {
            setinfo_yj_txt.text = ""
        }

        if (!it.relation.isNullOrEmpty()) {
            setinfo_lazt_txt.text = "${it.relation}"
        } else {
            setinfo_lazt_txt.text = ""
        }

        if (!it.sexorientation.isNullOrEmpty()) {
            setinfo_xqx_txt.text = "${it.sexorientation}"
        } else {
            setinfo_xqx_txt.text = ""
        }

        if (!it.smoke.isNullOrEmpty()) {
            setinfo_xyyf_txt.text = "${it.smoke}"
        } else {
            setinfo_xyyf_txt.text = ""
        }

        if (!it.constellation.isNullOrEmpty()) {
            setinfo_xz_txt.text = "${it.constellation}"
        } else {
            setinfo_xz_txt.text = ""
        }

        if (!it.pet.isNullOrEmpty()) {
            setinfo_cw_txt.text = "${it.pet}"
        } else {
            setinfo_cw_txt.text = ""
        }
        if (!it.education.isNullOrEmpty()) {
            setinfo_jycd_txt.text = "${it.education}"
        } else {
            setinfo_jycd_txt.text = ""
        }

        if (!it.character.isNullOrEmpty()) {
            setinfo_xg_txt.text = "${it.character}"
        } else {
            setinfo_xg_txt.text = ""
        }

        // Tags are removed first so repeated renders do not append duplicates.
        setinfo_hobby.removeAllViews()
        // With no labels, a taller empty area, the add button and its shadow are shown with three
        // sample tags, and the edit button is hidden.
        if (it.label == null || it.label!!.isEmpty()){
            setinfo_hobby_empty_gp.minimumHeight = activity.resources.getDimension(R.dimen.qb_px_160).toInt()
            setinfo_hobby_add.visibility = View.VISIBLE
            setinfo_hobby_shadown.visibility = View.VISIBLE
            setinfo_hobby_edit.visibility = View.GONE

            val hobbys = arrayListOf<String>("听音乐","烹饪","电影")
            hobbys.forEachIndexed { index, str ->
                val view = QzTextView(mContext)
                val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.setMargins(0, 0,px4,px10)
                view.text = "#${str}"
                view.setTextColor(ContextCompat.getColor(mContext,R.color.tv_333))
                view.setPadding(px10, px7, px10, px7)
                view.textSize = 12f
                view.background = ContextCompat.getDrawable(mContext,lablesBg[index%lablesBg.size])
                view.layoutParams = lp
                setinfo_hobby.addView(view)
            }
            setinfo_imgs_view.setData(it.pic)
        }else{
            setinfo_hobby_empty_gp.minimumHeight = 0
            setinfo_hobby_add.visibility = View.GONE
            setinfo_hobby_shadown.visibility = View.GONE
            setinfo_hobby_edit.visibility = View.VISIBLE
            // Labels are stored as one string separated by "^". For example, "a^b^c" becomes three
            // tags "#a", "#b", "#c", using backgrounds 0, 1 and 2.
            it.label!!.split("^").forEachIndexed { index, str ->
                val view = QzTextView(mContext)
                val lp = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(0, 0, px4, px10)
                view.text = "#${str}"
                view.setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
                view.setPadding(px10, px7, px10, px7)
                view.textSize = 12f
                view.background =
                    ContextCompat.getDrawable(mContext, lablesBg[index % lablesBg.size])
                view.layoutParams = lp
                setinfo_hobby.addView(view)
            }
            setinfo_imgs_view.setData(it.pic)
        }

    }
    override fun initEvent() {
        // The close button and every other exit go through the overridden finish, so they share
        // its exit animation.
        setinfo_close.setOnClickListener {
            finish()
        }

        // Opens the user's own space as others would see it, flagged with from=mine.
        setinfo_prev.setOnClickListener {
            startActivity(Intent(mContext,OtherSpaceActivity::class.java).putExtra("from","mine"))
            activity.overridePendingTransition(R.anim.start_anim_enter,R.anim.start_anim_exit)
        }

        // Toggles the tag container between one line and all lines. The label and arrow are chosen
        // from the state before the toggle: leaving multi-line shows the down arrow and "展开", and
        // leaving single-line shows the up arrow "收起".
        setinfo_hobby_more.setOnClickListener {
            if (!setinfo_hobby.isSingleLine){
                setinfo_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_arrow_down,0)
                setinfo_hobby_more.text = "展开"
            }else{
                setinfo_hobby_more.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.ic_arrow_up,0)
                setinfo_hobby_more.text = "收起"
            }
            setinfo_hobby.isSingleLine = !setinfo_hobby.isSingleLine
        }

        // Each of the six slots in the media grid opens the same picker, whichever slot was
        // tapped.
        setinfo_imgs_view.findViewById<FrameLayout>(R.id.martrix_block1).setOnClickListener {
            taokePhoto()
        }
        setinfo_imgs_view.findViewById<FrameLayout>(R.id.martrix_block2).setOnClickListener {
            taokePhoto()
        }
        setinfo_imgs_view.findViewById<FrameLayout>(R.id.martrix_block3).setOnClickListener {
            taokePhoto()
        }
        setinfo_imgs_view.findViewById<FrameLayout>(R.id.martrix_block4).setOnClickListener {
            taokePhoto()
        }
        setinfo_imgs_view.findViewById<FrameLayout>(R.id.martrix_block5).setOnClickListener {
            taokePhoto()
        }
        setinfo_imgs_view.findViewById<FrameLayout>(R.id.martrix_block6).setOnClickListener {
            taokePhoto()
        }

        // Each grid image opens the preview screen at its zero-based position, so image1 passes 0
        // and image6 passes 5.
        setinfo_imgs_view.findViewById<RoundRectImageView>(R.id.martrix_image1).setOnClickListener {
            startActivity(Intent(mContext,MediaPreviewActivity::class.java).putExtra("index",0))
        }
        setinfo_imgs_view.findViewById<RoundRectImageView>(R.id.martrix_image2).setOnClickListener {
            startActivity(Intent(mContext,MediaPreviewActivity::class.java).putExtra("index",1))
        }
        setinfo_imgs_view.findViewById<RoundRectImageView>(R.id.martrix_image3).setOnClickListener {
            startActivity(Intent(mContext,MediaPreviewActivity::class.java).putExtra("index",2))
        }

        setinfo_imgs_view.findViewById<RoundRectImageView>(R.id.martrix_image4).setOnClickListener {
            startActivity(Intent(mContext,MediaPreviewActivity::class.java).putExtra("index",3))
        }
        setinfo_imgs_view.findViewById<RoundRectImageView>(R.id.martrix_image5).setOnClickListener {
            startActivity(Intent(mContext,MediaPreviewActivity::class.java).putExtra("index",4))
        }
        setinfo_imgs_view.findViewById<RoundRectImageView>(R.id.martrix_image6).setOnClickListener {
            startActivity(Intent(mContext,MediaPreviewActivity::class.java).putExtra("index",5))
        }


        setinfo_takephoto.setOnClickListener {
            taokePhoto()
        }

        setinfo_personal_data.setOnClickListener {
            startActivity(Intent(mContext,PersionalDataActivity::class.java))
        }

        setinfo_work_gp.setOnClickListener {
            startActivity(Intent(mContext,RefineWorkInfoActivity::class.java))
        }

        setinfo_introduce_gp.setOnClickListener {
            startActivity(Intent(mContext,IntroduceSelfActivity::class.java))
        }
        setinfo_aim_gp.setOnClickListener {
            startActivity(Intent(mContext,SetAimActivity::class.java))
            overridePendingTransition(R.anim.start_anim_enter,R.anim.start_anim_exit)
        }
        // Each attribute row opens an editor keyed by its field name, together with the current
        // emptyList.
        setinfo_height.setOnClickListener {
            startActivity(Intent(mContext,ModifyHeightActivity::class.java).putExtra("firstFrom","height").putExtra("emptyList",emptyList))
        }
        setinfo_nzqk.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "child").putExtra("emptyList", emptyList)
            )
        }

        setinfo_yj.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "drink").putExtra("emptyList", emptyList)
            )
        }

        setinfo_lazt.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "relation").putExtra("emptyList", emptyList)
            )
        }


        setinfo_xqx.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "sexorientation").putExtra("emptyList", emptyList)
            )
        }

        setinfo_xyyf.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "smoke").putExtra("emptyList", emptyList)
            )
        }

        setinfo_xz.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "constellation").putExtra("emptyList", emptyList)
            )
        }

        setinfo_cw.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "pet").putExtra("emptyList", emptyList)
            )
        }

        setinfo_jycd.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "education").putExtra("emptyList", emptyList)
            )
        }

        setinfo_xg.setOnClickListener {
            startActivity(
                Intent(
                    mContext,
                    SelectInfoActivity::class.java
                ).putExtra("from", "character").putExtra("emptyList", emptyList)
            )
        }

        // The edit and add buttons open the same hobby selector, marked as coming from this
        // screen.
        setinfo_hobby_edit.setOnClickListener {
            startActivity(Intent(mContext,SelectHobbyActivity::class.java).putExtra("from","setinfo").putExtra("emptyList",emptyList))
            overridePendingTransition(R.anim.start_anim_enter,R.anim.start_anim_exit)

        }

        setinfo_hobby_add.setOnClickListener {
            startActivity(Intent(mContext,SelectHobbyActivity::class.java).putExtra("from","setinfo").putExtra("emptyList",emptyList))
            overridePendingTransition(R.anim.start_anim_enter,R.anim.start_anim_exit)

        }
    }

    /**
     * Asks for storage write permission, then opens a gallery that allows camera capture and
     * compression, with up to six images or one video. A hint dialog is scheduled while the
     * request is pending. A refusal shows a toast. The dialog is dismissed after either answer.
     */
    private fun taokePhoto(){
        // Stays false while the request is pending, so the delayed hint can show. Any answer sets
        // it, so a hint still pending from the 200 ms delay is skipped.
        var answered = false
        RxPsermissionsUtils.request(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // show the permission hint shortly after the request, unless it was already answered
            setinfo_hobby_add?.postDelayed({
                if (!activity.isFinishing&&!answered){
                    permissionDialog.show()
                }
            },200)
        }.subscribe {
            answered = true
            if (it){
                // Results come back to onActivityResult under REQUEST_TAKE_PHOTO.
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofAll())
                    .loadImageEngine(GlideEngine.createGlideEngine())
                    .isCamera(true)
                    .compress(true)
                    .maxSelectNum(6)
                    .maxVideoSelectNum(1)
                    .isWithVideoImage(false)
                    .forResult(REQUEST_TAKE_PHOTO)
            }else{
                TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
            }
            permissionDialog.dismiss()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                val selectList = PictureSelector.obtainMultipleResult(data)
                var listSelectImage = ArrayList<String>()

                selectList?.let {
                    for (media in selectList){
                        // The Android Q copy path is used when the picker supplies one; otherwise
                        // the original path is used.
                        var path = if (!media.androidQToPath.isNullOrEmpty()){
                            media.androidQToPath
                        }else{
                            media.path
                        }
                        // The first video in the selection decides the outcome and the method
                        // returns, so images in the same selection are not uploaded. For example,
                        // a 125-second video exceeds 120 and goes to VideoCutActivity, a
                        // 700-second one exceeds 600 and is refused, and a 90-second one goes
                        // straight to compressVideo.
                        if (media.mimeType.contains("video/")){
                            //选择视频
                            var dura = getVideoDura(path)
                            Log.i("videoCut","---dura:${dura}")
                            if (dura>10*60){
                                TipsUtil.showToast(mContext,"所选视频总时长不能超过10分钟")
                                return
                            }else if(dura>2*60){
                                startActivityForResult(Intent(mContext,VideoCutActivity::class.java).putExtra("path",path),REQUEST_CUT_VIDEO)
                            }else{
                                compressVideo(path,false)
                            }
                            return
                        }else if (media.mimeType.contains("image/")){
                            //选择图片
                            listSelectImage.add(path)
                        }else{
                            Log.i("selectFile"," file is other  "+media.mimeType)
                        }
                    }
                    // Only images were selected by this point, and they go up together in one
                    // request. Other file types were just logged and skipped.
                    if (selectList.isNotEmpty()){
                        uploadMedia(listSelectImage,false)
                    }
                }
            } else if (requestCode == REQUEST_CUT_VIDEO) {
                // VideoCutActivity returns the cut file under result_path. It is passed with true,
                // so compressVideo uploads it without compressing.
                var path = data!!.getStringExtra("result_path")
                compressVideo(path!!,true)
            }
        }

    }

    /**
     * Reads the duration metadata, which Android reports in milliseconds, and returns whole
     * seconds by integer division. For example, 125999 ms gives 125.
     */
    private fun getVideoDura(videoPath: String): Int {
        // The retriever is released whether or not the duration can be read.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return duration!!.toInt() / 1000
        } finally {
            retriever.release()
        }
    }

    /**
     * Builds the upload list as the video file followed by the cover image derived from the source
     * path. Uncompressed upload happens when the size reported for the path is below 10 or the
     * flag is set. Otherwise the file is compressed into a new timestamped .mp4 under the chat
     * file directory, and progress is shown meanwhile.
     */
    private fun compressVideo(path: String,selectFromSystemAlumb:Boolean){
        var listSelectVideo = ArrayList<String>()

        var comPress = ""
        var newPath =  "${FileUtils.getChatFilePath(mContext)}${System.currentTimeMillis()}.mp4"
        var coverPath = MediaUtils.getVideoAlbmPath(mContext,path)
        if (FileSizeUtil.getFileOrFilesSize(path, 3) < 10||selectFromSystemAlumb) {
            listSelectVideo.add(path)
            // The server receives the video file first and the derived coverPath second, both under
            // the same field.
            listSelectVideo.add(coverPath)
            uploadMedia(listSelectVideo, true)
        }else{
            comPress = path
            // Compression runs through a callback, so uploadMedia is called from onSuccess or
            // onFail rather than after this call returns.
            VideoCompress.compressVideoMedium(comPress, newPath, object : VideoCompress.CompressListener {
                override fun onStart() { //Start Compress
                    setinfo_circle_progress_gp.visibility = View.VISIBLE
                }

                override fun onSuccess() { //Finish successfully
                    setinfo_circle_progress_gp.visibility = View.GONE
                    // The compressed file at newPath is uploaded in place of the original.
                    listSelectVideo.add(newPath)
                    listSelectVideo.add(coverPath)

                    uploadMedia(listSelectVideo, true)
                    Log.i("setinfo","----${newPath}"+"-----"+coverPath)
                }

                override fun onFail() { //Failed
                    setinfo_circle_progress_gp.visibility = View.GONE
                    // The video is uploaded as it was picked, uncompressed.
                    listSelectVideo.add(comPress)
                    listSelectVideo.add(coverPath)
                    uploadMedia(listSelectVideo, true)
                }

                override fun onProgress(percent: Float) { //Progress
                    // The fractional percent is truncated to a whole number for the progress view.
                    setinfo_circle_progress.SetCurrent(percent.toInt())

                }
            })
        }
    }

    /**
     * Posts every path as a File under the same field "file[]", in list order, showing a dialog
     * while uploading. The server message is toasted for any successful HTTP reply. The stored
     * user is replaced only when stat is "ok"; isvideo is not read here.
     */
    private fun uploadMedia(media:ArrayList<String>,isvideo:Boolean){
        var request = OkGo.post<BaseEntry<UserEntry>>(API.ADD_PIC)
            .tag(this)
        media.forEach {
            request.params("file[]", File(it))
        }
        request.execute(object : DialogCallback<BaseEntry<UserEntry>>(activity,"正在上传...") {
            override fun onSuccess(response: Response<BaseEntry<UserEntry>>) {
                if (response.isSuccessful) {
                    TipsUtil.showToast(mContext,response.body().msg!!)
                    if (response.body().stat=="ok"){
                        // The returned user replaces both the login record's copy and the
                        // application copy, so other screens read the new photos. setinfo then
                        // re-renders this screen, and RefreshPicEvent notifies subscribers.
                        application.loginEntry?.userinfor = response.body().userinfor
                        application.userEntry = response.body().userinfor
                        setinfo(response.body().userinfor!!)
                        EventBus.getDefault().post(RefreshPicEvent())
                    }
                }
            }
        })
    }

    /**
     * Runs on the main thread when a RefreshInfoEvent is posted. It re-renders from the stored
     * user and rebuilds emptyList, so editors opened later get the current set of empty fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshInfo(event: RefreshInfoEvent){
        application.userEntry?.let {
            setinfo(it)
            resetEmtpyList()
        }
    }
    /**
     * Applies the closing animation on every finish, including the close button and the system
     * back action if it ends in finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.finish_anim_enter,R.anim.finish_anim_exit)
    }
}
