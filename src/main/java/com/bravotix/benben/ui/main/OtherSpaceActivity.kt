/*
 * Shows a swipeable pager of user space pages, one OSpaceFt per UserEntry, and runs actions
 * against whichever user is on screen. initView must run before initData and initEvent, because it
 * creates the lateinit adapter, funcPop and funcView that they use. initData fills userlist and
 * the pager either with the logged-in user alone ("mine") or from the list left in
 * UserListPage.data. userlist and currentSelectPosition are the shared state: currentUser reads
 * through them, and every action (favourite, chat, ask, media preview) targets that entry.
 * Favourite changes go to the server, flip the entry's loveit flag and post a PingEvent; chats go
 * through a row in the MainDBManager store.
 */
package com.bravotix.benben.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.MediaEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.event.PingEvent
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.greendao.utils.MainDBManager
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.chat.ChatActivity
import com.bravotix.benben.ui.main.adapter.SpacePageAdapter
import com.bravotix.benben.ui.main.fragment.OSpaceFt
import com.bravotix.benben.ui.setting.MediaPreviewActivity
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.popupw.BasePopupWindow
import com.bravotix.benben.widget.qz.QzTextView
import org.greenrobot.eventbus.EventBus

class OtherSpaceActivity : BaseActivity() {
    /**
     * Index into both userlist and the pager's pages; the arrow buttons and onPageSelected keep it
     * in step with the page shown.
     */
    private var currentSelectPosition: Int = 0
    /**
     * Holds the entries in the same order as adapter.list, so index i here is page i in the pager.
     */
    var userlist: ArrayList<UserEntry> = ArrayList()
    lateinit var adapter: SpacePageAdapter

    lateinit var funcPop: BasePopupWindow
    lateinit var funcView: View

    /**
     * Dp sizes converted to pixels once in initView for the current screen density.
     */
    var px10: Int = 0
    var px15: Int = 0
    var px7: Int = 0
    var px4: Int = 0
    /**
     * "mine" gives a single page of the logged-in user; null or "think" gives list mode fed from
     * UserListPage.data; any other value leaves the pager without an adapter.
     */
    var from: String? = null
    /**
     * Drawable ids for the four label backgrounds, filled in initView.
     */
    private val lablesBg = ArrayList<Int>()
    override fun getLayoutId(): Int {
        Log.i("IdeaFt","-------otheract-----")
        return R.layout.activity_other_space
    }

    override fun initView() {
        px10 = ScreenUtil.dip2px(mContext,10)
        px15 = ScreenUtil.dip2px(mContext,15)
        px7 = ScreenUtil.dip2px(mContext,7)
        px4 = ScreenUtil.dip2px(mContext,4)

        lablesBg.add(R.drawable.label1_unselect_bg)
        lablesBg.add(R.drawable.label2_unselect_bg)
        lablesBg.add(R.drawable.label3_unselect_bg)
        lablesBg.add(R.drawable.label4_unselect_bg)

        adapter = SpacePageAdapter(supportFragmentManager)
        from = intent.getStringExtra("from")

        initPopWindow()
    }

    private fun initPopWindow() {
        funcPop = BasePopupWindow(mContext)
        funcPop.setAnimationStyle(R.style.space_pop_anim)

        funcView = LayoutInflater.from(mContext).inflate(R.layout.pop_space_func, null, false)
        funcPop.setContentView(funcView)
        funcPop.showAnimMode = 1

        // The like entry toggles on the current loveit value, which must not be null here or the
        // !! throws; the popup is dismissed whether or not a user is current.
        funcView.findViewById<QzTextView>(R.id.pop_space_like).setOnClickListener {
            if (currentUser != null) {
                if (!currentUser!!.loveit!!) {
                    addLove()
                } else {
                    removeLove()
                }
            }
            funcPop.dismiss()
        }

        funcView.findViewById<QzTextView>(R.id.pop_space_chat).setOnClickListener {
            if (currentUser != null) {
                // Chat and ask are never started with the logged-in user's own uid.
                if (currentUser!!.uid != application.userEntry!!.uid) {
                    goChat(currentUser!!)
                }
            }
            funcPop.dismiss()
        }
        funcView.findViewById<QzTextView>(R.id.pop_space_think).setOnClickListener {
            if (currentUser != null) {
                // A user with currentThink opens AskUserActivity; otherwise AnswThinkActivity
                // opens only when think has non-empty text, and if neither holds the tap just
                // closes the popup.
                if (currentUser!!.currentThink != null) {
                    startActivity(
                        Intent(mContext, AskUserActivity::class.java).putExtra("uid",currentUser!!.uid)
                            .putExtra("user",currentUser!!)
                    )
                    overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
                } else {
                    if (currentUser!!.think != null && currentUser!!.think.think.length > 0) {
                        startActivity(
                            Intent(mContext, AnswThinkActivity::class.java).putExtra("entry",currentUser!!)
                        )
                        overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
                    }
                }
            }
            funcPop.dismiss()
        }
    }

    override fun initData() {
        when(from){
            "mine"->{
                val entry = application.userEntry!!
                val bundle = Bundle()
                bundle.putSerializable("data",entry)
                bundle.putInt("p",0)
                bundle.putString("from",from)
                val oSpaceFt = OSpaceFt.newInstance(bundle)
                adapter.list.add(oSpaceFt)
                userlist.add(entry)
                findViewById<ViewPager>(R.id.ospace_vp).adapter = adapter

                setFungGpVisiable(false)
            }
            // The shared list is copied and then set to null so a later screen cannot pick up the
            // same list again; onDestroy clears it a second time in case this branch never ran.
            null, "think" -> {
                if (UserListPage.data != null) {
                    for (entry in UserListPage.data) {
                        userlist.add(entry)
                    }
                    UserListPage.data = null

                    // The "p" extra must be a valid index into userlist, or resetFunc's lookup
                    // throws.
                    currentSelectPosition = intent.getIntExtra("p", 0)
                    for ((index, entry) in userlist.withIndex()) {
                        val bundle = Bundle()
                        bundle.putSerializable("data",entry)
                        bundle.putInt("p",index)
                        bundle.putString("from",from)
                        val oSpaceFt = OSpaceFt.newInstance(bundle)
                        adapter.list.add(oSpaceFt)
                    }
                    findViewById<ViewPager>(R.id.ospace_vp).adapter = adapter
                    findViewById<ViewPager>(R.id.ospace_vp).currentItem = currentSelectPosition

                    // Called directly because the pager reports onPageSelected only on a change of
                    // page, not for the page shown first.
                    resetFunc()
                }
            }
        }
    }

    override fun initEvent() {
        findViewById<ImageView>(R.id.ospace_close).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.ospace_morefunc).setOnClickListener {
            if (currentUser != null) {
                if (currentUser!!.loveit!!) {
                    // The label is refreshed on each open so it matches the current user's loveit
                    // flag, which addLove and removeLove change.
                    funcView.findViewById<QzTextView>(R.id.pop_space_like).text = "移出最爱"
                } else {
                    funcView.findViewById<QzTextView>(R.id.pop_space_like).text = "加为最爱"
                }

                val location = intArrayOf(0, 0)
                findViewById<ImageView>(R.id.ospace_morefunc).getLocationOnScreen(location)
                // Gravity 0 with screen coordinates: x is the screen width minus 105dp, y the
                // vertical middle of the button; on a 1080px-wide screen at density 3 that is x =
                // 1080 - 315 = 765.
                funcPop.showAtLocation(
                    it, 0, ScreenUtil.getDisplayWidthPixels(mContext)
                            - ScreenUtil.dip2px(mContext, 105),
                    location[1] + findViewById<ImageView>(R.id.ospace_morefunc).height / 2)
            }
        }

        findViewById<ViewPager>(R.id.ospace_vp).addOnPageChangeListener(object:ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {
                currentSelectPosition = position
                // currAlpha comes from the page being shown and is capped at 1 before it is
                // applied to the title.
                val current = adapter.list[currentSelectPosition].currAlpha
                setTopbarAlpha(if(current > 1f) 1f else current)
                resetFunc()
            }
        })
        findViewById<FrameLayout>(R.id.other_sp_bg).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.ospace_left_arrow).setOnClickListener {
            var atEdge = true
            if(!userlist.isEmpty()){
                // Moving from page 0 gives -1, which fails the check and shows the end-of-list
                // toast instead; setting currentItem fires onPageSelected, which runs resetFunc
                // for the new page.
                if(currentSelectPosition-1 >=0 && currentSelectPosition-1 < userlist.size){
                    currentSelectPosition--
                    atEdge = false
                    findViewById<ViewPager>(R.id.ospace_vp).currentItem = currentSelectPosition
                }
            }
            if(atEdge){
                TipsUtil.showToast(mContext,"没有数据了")
            }

        }
        findViewById<ImageView>(R.id.ospace_right_arrow).setOnClickListener {
            var atEdge = true
            if(!userlist.isEmpty()){
                // With 5 users and position 4, position + 1 = 5 is not below 5, so the toast shows
                // and the page stays.
                if(currentSelectPosition+1 < userlist.size){
                    if(currentSelectPosition+1 >= 0){
                        currentSelectPosition++
                        atEdge = false
                        findViewById<ViewPager>(R.id.ospace_vp).currentItem = currentSelectPosition
                    }
                }
            }
            if(atEdge){
                TipsUtil.showToast(mContext,"没有数据了")
            }
        }
        findViewById<ImageView>(R.id.ospace_ask).setOnClickListener {
            if(currentUser != null){
                if(currentUser!!.uid != application.userEntry!!.uid){
                    startActivity(
                        Intent(mContext, AskUserActivity::class.java).putExtra("uid",currentUser!!.uid)
                            .putExtra("user",currentUser!!)
                    )
                    overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
                }
            }
        }
        findViewById<ImageView>(R.id.ospace_chat).setOnClickListener {
            if(currentUser != null){
                if(currentUser!!.uid != application.userEntry!!.uid){
                    goChat(currentUser!!)
                }
            }
        }
    }

    /**
     * Shows the action group only when the current entry is not the logged-in user, then asks the
     * server for that user's space; userlist must not be empty here.
     */
    private fun resetFunc() {
        val entry = userlist[currentSelectPosition]
        setFungGpVisiable(entry.uid != application.userEntry!!.uid)
        getUserSpace(entry.uid)
    }

    private fun getUserSpace(uid: Int) {
        // Posts the uid as parameter "u", tagged with activity like the favourite calls.
        OkGo.post<BaseEntry<UserEntry>>(API.GET_USER_SPACE)
            .tag(activity)
            .params("u",uid)
            .execute(object: JsonCallback<BaseEntry<UserEntry>>(){
                override fun onSuccess(response: Response<BaseEntry<UserEntry>>?) {

                }
            })
    }

    private fun addLove() {
        // Captured in a local so the callback updates the entry that was current when tapped, even
        // if the user swipes to another page before the reply arrives.
        val currentUser = this.currentUser
        if(currentUser == null){
            return
        }
        OkGo.post<BaseEntry<*>>(API.ADD_LOVE)
            .tag(activity)
            .params("u",currentUser.uid)
            .execute(object: JsonCallback<BaseEntry<*>>(){
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                    // loveit is changed only after a successful reply, so a failed request leaves
                    // the flag and the popup label as they were.
                    if(response.isSuccessful){
                        currentUser.loveit = true
                        TipsUtil.showToast(mContext,"${response.body().msg}")
                        //更新列表
                        EventBus.getDefault().post(PingEvent())
                    }
                }
            })
    }

    private fun removeLove() {
        // Same capture as in addLove: the reply applies to the entry that was tapped, not to
        // whatever page is current when it arrives.
        val currentUser = this.currentUser
        if(currentUser == null){
            return
        }
        OkGo.post<BaseEntry<*>>(API.DEL_LOVE)
            .tag(activity)
            .params("u",currentUser.uid)
            .execute(object: JsonCallback<BaseEntry<*>>(){
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                    if(response.isSuccessful){
                        currentUser.loveit = false
                        TipsUtil.showToast(mContext,"${response.body().msg}")

                        // After un-favouriting, the stored chat row, if a chat was ever opened, is
                        // set back to "temporal", and PingEvent tells listeners to reload their lists.
                        val bean = MainDBManager.getInstance(mContext).queryMainUser("${currentUser.uid}")
                        if (bean != null) {
                            bean.setType("temporal")
                            MainDBManager.getInstance(activity).updateUser(bean)
                        }
                        //更新列表
                        EventBus.getDefault().post(PingEvent())
                    }
                }
            })
    }

    /**
     * The media list is copied into an ArrayList so it can be put into the Intent; "from" is
     * always "other" for this screen.
     */
    private fun prevMedia(index: Int, pic: List<MediaEntry>,isMine: Boolean) {
        startActivity(Intent(mContext, MediaPreviewActivity::class.java)
            .putExtra("data",ArrayList(pic))
            .putExtra("index",index)
            .putExtra("from","other")
            .putExtra("isMine",isMine)
        )
    }

    /**
     * Reuses the stored chat row for the target uid if there is one, keeping its current type;
     * otherwise it builds a "temporal" row stamped with the current time and owned by the uid
     * saved in the "userEntry" preferences (0 if none is saved).
     */
    private fun goChat(userEntry: UserEntry) {
        val userId = mContext.getSharedPreferences("userEntry",Context.MODE_PRIVATE).getInt("uid",0)
        val queryMainUser = MainDBManager.getInstance(mContext).queryMainUser("${userEntry.uid}")
        if(queryMainUser == null){
            val bean = MainInfoBean()
            bean.setUid(userEntry.uid.toLong())
            bean.setSex(userEntry.sex)
            bean.setNick(userEntry.nick)
            bean.setBirth(userEntry.birth)
            bean.setHeight(userEntry.height)
            bean.setXz(userEntry.constellation)
            bean.setFace(userEntry.face)
            bean.setType("temporal")
            bean.setCreated(System.currentTimeMillis())
            bean.setUserId(userId.toLong())

            val inserted = MainDBManager.getInstance(mContext).insertUser(bean)
            // The chat opens only if the insert reports success, so a failed insert does nothing
            // visible.
            if(inserted){
                startActivity(Intent(mContext, ChatActivity::class.java).putExtra("bean",bean))
            }
        }else{
            startActivity(Intent(mContext, ChatActivity::class.java).putExtra("bean",queryMainUser))
        }
    }

    /**
     * Clicks from pages other than the current one, such as neighbouring pages the pager keeps
     * alive, are ignored; isMine is true when the viewed entry is the logged-in user.
     */
    fun onImageClick(viewPagePosition: Int, mediaIndex: Int) {
        if(viewPagePosition!=currentSelectPosition){
            return
        }
        val entry = userlist[currentSelectPosition]
        if(entry.pic != null && !entry.pic.isEmpty()){
            prevMedia(mediaIndex,entry.pic,entry.uid == application.userEntry!!.uid)
        }
    }
    /**
     * Showing restores the group, the more button and ask; hiding always removes the more button,
     * and removes the whole group in "mine" mode but only the ask button otherwise.
     */
    fun setFungGpVisiable(visible:Boolean) {
        if(visible){
            findViewById<FrameLayout>(R.id.ospace_fungp).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ospace_morefunc).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ospace_ask).visibility = View.VISIBLE
        }else{
            if(from == "mine"){
                findViewById<FrameLayout>(R.id.ospace_fungp).visibility = View.GONE
                //自己无需关注和聊天
            }else{
                findViewById<ImageView>(R.id.ospace_ask).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.ospace_morefunc).visibility = View.GONE
        }
    }
    /**
     * Every finish, including the close button and background taps, plays the finish animations.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }

    override fun onDestroy() {
        UserListPage.data = null
        super.onDestroy()
    }
    /**
     * The title shows the nickname only at full opacity; at 0.6, for example, it is partly
     * transparent and its text is cleared.
     */
    fun setTopbarAlpha(alpha: Float) {
        findViewById<QzTextView>(R.id.ospace_title).alpha = alpha
        if (alpha >= 1) {
            if(currentUser != null){
                findViewById<QzTextView>(R.id.ospace_title).text = currentUser!!.nick
            }
        } else {
            findViewById<QzTextView>(R.id.ospace_title).text = ""
        }
    }


    /**
     * Returns null when userlist is empty or the index is out of range, for example in list mode
     * when UserListPage.data was null; callers check for null before acting.
     */
    val currentUser: UserEntry?
        get() {
            if(!userlist.isEmpty() && currentSelectPosition >=0 && currentSelectPosition < userlist.size){
                return userlist[currentSelectPosition]
            }
            return null
        }
}
