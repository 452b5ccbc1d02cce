/*
 * A chat input bar that sits above the soft keyboard: a text box with emoji, voice and add/send
 * buttons, plus a FuncLayout that swaps between an emoji pager panel and a hold-to-talk recording
 * panel. Soft keyboard callbacks from AutoHeightLayout (OnSoftPop, OnSoftClose,
 * onSoftKeyboardHeightChanged) keep the panel height and the face/voice icons in step with what is
 * on screen. Button taps go to the host through OnFuncClickListener, and recording events go
 * through RecorderListener. A second part drives a small suggestion popup (aiGp). showAi scales it
 * in and types its text one character at a time. It then hides itself after a delay, or hideAI
 * scales it out; the flags showing, hinting and pasueAnim keep the two animations from
 * overlapping.
 */
package com.bravotix.benben.widget.keyboard;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.mabeijianxi.jianxiexpression.BaseInsideFragment;
import com.mabeijianxi.jianxiexpression.ExpressionInerFragment;
import com.mabeijianxi.jianxiexpression.ExpressionRecentsFragment;
import com.mabeijianxi.jianxiexpression.core.ExpressionCache;
import com.mabeijianxi.jianxiexpression.core.ExpressionTransformEngine;
import com.mabeijianxi.jianxiexpression.widget.ExpressionEditText;
import com.mabeijianxi.jianxiexpression.widget.PagerSlidingTabStrip;
import com.bravotix.benben.R;
import com.bravotix.benben.base.BasePermissionDialog;
import com.bravotix.benben.entry.AiEntry;
import com.bravotix.benben.ui.chat.ChatActivity;
import com.bravotix.benben.utils.RxPsermissionsUtils;
import com.bravotix.benben.utils.ScreenUtil;
import com.bravotix.benben.utils.mp3.Mp3RecorderUtils;
import com.bravotix.benben.utils.mp3.RecorderListener;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.widget.AutoHeightLayout;
import sj.keyboard.widget.FuncLayout;

public class EmojiEmoticonsKeyBoard extends AutoHeightLayout implements FuncLayout.OnFuncChangeListener, View.OnClickListener, ExpressionEditText.OnBackKeyClickListener {

    /**
     * Panel keys passed to mLyKvml.addFuncView and toggleFuncView; onFuncChange compares the
     * current key against them to choose which icon shows the keyboard symbol.
     */
    protected int FUNC_TYPE_EMOJI = 0x06;
    protected int FUNC_TYPE_AUDIO = 0x08;
    protected LayoutInflater mInflater;
    protected FuncLayout mLyKvml;

    private PagerSlidingTabStrip psts_expression;
    private ViewPager vp_expression;
    /**
     * Set to true by OnSoftPop only for a positive height, and cleared on every OnSoftClose.
     */
    public boolean softPop;
    private ExpressionRecentsFragment expressionRecentsFragment;
    private ImageView emojiAudio;
    private ImageView emojiFace;
    private ImageView emojiAdd;
    private ExpressionEditText emojiContent;
    private TextView emojiSend;

    ///////////////////////////语音录制////////////////////////////////
    private boolean isCancel = false;
    /**
     * Receives recording start, level, stop and the cancel/voice hint changes from the audio
     * panel; every call site checks it for null.
     */
    RecorderListener listener;
    private final int TAG_ACTION_DOWN = 0x01;
    private final int TAG_ACTION_UP = 0x02;
    /**
     * Tracks whether the record button is still held, so a permission result that arrives after
     * the finger has lifted does not start a recording.
     */
    private int action_tag = TAG_ACTION_UP;

    //////////////////////////数字人/////////////////////////////////
    private ImageView aiIcon,aiClose,aiImg,aiPlay;//数字人按钮,关闭按钮
    private View aiGp;//真实数字人控件
    private FrameLayout aiImgGp;
    private TextView aiTxt,aiGetTxt,aiImgSend;//数字人文字
    /**
     * Exposed through getAiBg for the host; nothing in this class changes it.
     */
    private FrameLayout aiBg;//背景遮罩

    public FrameLayout getAiBg() {
        return aiBg;
    }

    /**
     * 数字人管理
     */
    private boolean showing;
    /**
     * True while the hide animation runs; showAi and hideAI both return early while it is set.
     */
    private boolean hinting;
    /**
     * Total typewriter time in ms for the last txt entry (100 ms per character), added to the
     * auto-hide delay; zero for other entry types.
     */
    private int initDelay = 0;

    /**
     * Created on first show and reused, so each show must replace its listener before starting.
     */
    private AnimatorSet showAnim;

    private AnimatorSet hideAnim = null;

    /**
     * Pending auto-hide task; hideAI removes it from aiGp's queue when the hide animation starts.
     */
    private Runnable hideAiRunnable = null;
    private long currentAinmTime = 0;
    /**
     * Set when the user opens the popup's media; while set, hideAI does nothing, so neither
     * auto-hide nor close buttons work until setHideAiDelay clears it.
     */
    private boolean pasueAnim = false;//暂停动画
    /**
     * Time the typewriter text finishes, used by the auto-hide task to skip a hide that fires too
     * early.
     */
    private long newShowTime = 0;//最新显示的时间
    /**
     * Typewriter tasks posted on aiTxt; they are removed all together when a hide animation
     * starts.
     */
    private List<Runnable> addTxtRunnables = new ArrayList<>();
    /**
     * Entry handed to the media callbacks; it is set only when a show animation completes.
     */
    private AiEntry currentAiEntry = null;

    /**
     * Order matters: initView finds mLyKvml and the edit box, which initFuncView then fills with
     * panels and listeners.
     */
    public EmojiEmoticonsKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateKeyboardBar();
        initView();
        initFuncView();
    }


    private void inflateKeyboardBar() {
        mInflater.inflate(R.layout.layout_emoji_panel, this);
    }

    private void initView() {
        mLyKvml = findViewById(R.id.ly_kvml);
        emojiAudio = findViewById(R.id.emoji_audio);
        emojiContent = findViewById(R.id.emoji_content);
        emojiFace = findViewById(R.id.emoji_face);
        emojiAdd = findViewById(R.id.emoji_add);
        emojiSend = findViewById(R.id.emoji_send);
        aiIcon = findViewById(R.id.emoji_ai_icon);
        aiGp = findViewById(R.id.emoji_ai_gp);
        aiTxt = findViewById(R.id.emoji_ai_txt);
        aiGetTxt = findViewById(R.id.emoji_ai_gettxt);
        aiImg = findViewById(R.id.emoji_ai_img);
        aiImgGp = findViewById(R.id.emoji_ai_imggp);
        aiImgSend = findViewById(R.id.emoji_ai_imgsend);
        aiPlay = findViewById(R.id.emoji_ai_play);
        aiClose = findViewById(R.id.emoji_ai_close);
        emojiAdd.setOnClickListener(this);
        emojiAudio.setOnClickListener(this);
        emojiFace.setOnClickListener(this);
        emojiSend.setOnClickListener(this);
        emojiContent.setOnBackKeyClickListener(this);
        mLyKvml.setOnFuncChangeListener(this);

        // Copies the text typed into the popup so far (possibly only part of the note) into the
        // input box, then hides the popup at once.
        aiGetTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = aiTxt.getText().toString();
                if(text!=null){
                    emojiContent.setText(text);
                    hideAI(true);
                }
            }
        });
        // Pauses auto-hide before asking the host to show the entry's picture or video.
        aiImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(funcClickListener!=null){
                    pasueAnim = true;
                    funcClickListener.onAiMediaShow(currentAiEntry);
                }
            }
        });
        aiPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(funcClickListener!=null){
                    pasueAnim = true;
                    funcClickListener.onAiMediaShow(currentAiEntry);
                }
            }
        });
        // Disables the send button for 1200 ms so a second tap cannot send the same entry twice,
        // then re-enables it and closes the popup.
        aiImgSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(funcClickListener!=null){
                    funcClickListener.onSendAiMedia(currentAiEntry);
                    aiImgSend.setClickable(false);
                    aiImgSend.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            aiImgSend.setClickable(true);
                            hideAI(true);
                        }
                    },1200);
                }
            }
        });
        aiClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAI(true);
            }
        });

        aiBg = findViewById(R.id.emoji_ai_bg);
    }

    private void initFuncView() {
        initAudioView();
        initEmoticonFuncView();
        initEditView();
    }

    private void initAudioView() {
        View view = mInflater.inflate(R.layout.layout_audio_record, null);
        mLyKvml.addFuncView(FUNC_TYPE_AUDIO, view);
        ImageView psGp = view.findViewById(R.id.audio_ps_gp);
        TextView audio_hint = view.findViewById(R.id.audio_txt);
        // Hold-to-talk: press starts recording once permission is granted, sliding up switches the
        // hint to cancel, and release either stops or cancels.
        psGp.setOnTouchListener(new OnTouchListener() {
            private float startX,startY,lastX,lastY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        action_tag  = TAG_ACTION_DOWN;
                        startX = motionEvent.getRawX();
                        startY = motionEvent.getRawY();
                        lastX = startX;
                        lastY = startY;

                        // Asks for permission on every press; the context must be a
                        // FragmentActivity or the cast throws.
                        RxPermissions rxPermissions = new RxPermissions((FragmentActivity) getContext());
                        rxPermissions.request(WRITE_EXTERNAL_STORAGE,RECORD_AUDIO).subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean isGranted) throws Exception {
                                if (isGranted) {
                                    // The result can come back after a permission dialog, by which
                                    // time the finger may be up; then nothing is recorded.
                                    if(action_tag==TAG_ACTION_UP){
                                        return;
                                    }
                                    Mp3RecorderUtils.startRecording(getContext(), new Mp3RecorderUtils.RecorderCallback() {
                                        @Override
                                        public void onStart() {
                                            // Reset here so a cancel from an earlier gesture does
                                            // not suppress this recording's onStop.
                                            isCancel = false;
                                            audio_hint.setText("上滑取消");
                                            if(listener!=null){
                                                listener.onRecorderStart();
                                            }
                                        }

                                        @Override
                                        public void onRecording(double power) {
                                            if(listener!=null){
                                                listener.onRecording(power);
                                            }
                                        }

                                        @Override
                                        public void onStop(String filePath,double audioLength) {
                                            // A cancelled recording still reports stop from the
                                            // recorder, but the listener never gets its file.
                                            if(isCancel){ return; }

                                            if(listener!=null){
                                                listener.onStop(filePath,audioLength);
                                            }
                                        }

                                        @Override
                                        public void onReset() {

                                        }
                                    });
                                }
                            }
                        });
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastX = motionEvent.getRawX();
                        lastY = motionEvent.getRawY();
                        float movedLeft = startX - lastX;
                        float movedUp = startY - lastY;
                        // Same rule as on release: more than 100 px upward and more up than left
                        // shows the cancel hint, anything else the voice hint.
                        if(movedUp>movedLeft&&movedUp>100){
                            if(listener!=null){
                                listener.onShoCancle();
                            }
                        }else{
                            if(listener!=null){
                                listener.onShowVoice();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        action_tag  = TAG_ACTION_UP;
                        if(listener!=null){
                            listener.onHideVoiceGp();
                        }
                        audio_hint.setText("按着说话");

                        float leftDistance = startX - lastX;
                        float upDistance = startY - lastY;
                        // This counts as cancel when the finger moved more than 100 px upward and
                        // further up than left. For example, moving from (500,800) to (490,650)
                        // gives upDistance=150 and leftDistance=10, so it cancels. ACTION_MOVE uses the same test to
                        // switch the hint. A gesture cancelled by the system or a parent view
                        // cancels too.
                        if(action==MotionEvent.ACTION_CANCEL||upDistance>leftDistance&&upDistance>100){
                            isCancel = true;
                            Mp3RecorderUtils.cancleRecording();
                        }else{
                            Mp3RecorderUtils.stopRecording();
                        }
                        break;
                }

                // Consumes the whole gesture so MOVE and UP keep arriving at this view.
                return true;
            }
        });
    }

    public void setRecorderListener(RecorderListener l){
        listener = l;
    }

    private void initEmoticonFuncView() {
        View view = mInflater.inflate(R.layout.expression_fragment, null);
        mLyKvml.addFuncView(FUNC_TYPE_EMOJI, view);
        vp_expression = view.findViewById(R.id.vp_expression);
        psts_expression = view.findViewById(R.id.psts_expression);

        // Page order is recents, then two groups of emoji pages; expressionaddRecent feeds the
        // first page.
        ArrayList<BaseInsideFragment> expressionInerFragments = new ArrayList<>();
        expressionInerFragments.add(expressionRecentsFragment = new ExpressionRecentsFragment());
        expressionInerFragments.add(ExpressionInerFragment.newInstance(new String[][]{
                ExpressionCache.page_6, ExpressionCache.page_7, ExpressionCache.page_8, ExpressionCache.page_9}));
        expressionInerFragments.add(ExpressionInerFragment.newInstance(new String[][]{
                ExpressionCache.page_10, ExpressionCache.page_11, ExpressionCache.page_12}));

        // With three pages, a limit of 2 keeps all of them alive whichever page is current.
        vp_expression.setOffscreenPageLimit(2);
        vp_expression.setAdapter(new ExpressionShowApadater(((FragmentActivity) getContext()).getSupportFragmentManager(), expressionInerFragments));
        psts_expression.setViewPager(vp_expression);
        // Opens on the first non-recents page, without a scroll animation.
        vp_expression.setCurrentItem(1, false);
    }

    /**
     * 显示数字人图标
     */
    public void setOpenAi(boolean open){
        if(aiIcon==null){
            return;
        }
        if(open){
            aiIcon.setVisibility(View.VISIBLE);
        }else{
            aiIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 触发数字人点击
     */
    public void setAiClickListener(OnClickListener listener){
        if(aiIcon==null){
            return;
        }
        aiIcon.setOnClickListener(listener);
    }

    /**
     * Inserts an expression into the given field through the expression library rather than as
     * plain text.
     */
    public void input(EditText editText, String expression) {
        ExpressionTransformEngine.input(editText, expression);
    }

    /**
     * Deletes from the given field through the expression library so a whole expression is removed
     * together.
     */
    public void delete(EditText editText) {
        ExpressionTransformEngine.delete(editText);
    }

    /**
     * 点击表情添加到最近
     * @param expression
     */
    public void expressionaddRecent(String expression) {
        if (expressionRecentsFragment != null)
            expressionRecentsFragment.expressionaddRecent(expression);
    }
    protected void initEditView() {
        // Makes the box focusable on first touch; returning false lets the EditText still handle
        // the touch and show the keyboard.
        emojiContent.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!emojiContent.isFocused()) {
                    emojiContent.setFocusable(true);
                    emojiContent.setFocusableInTouchMode(true);
                }

                return false;
            }
        });
        emojiContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Swaps the add button for send whenever the box has any text, and back when it is
                // emptied, including after a send clears it.
                if (!TextUtils.isEmpty(editable)) {
                    emojiSend.setVisibility(VISIBLE);
                    emojiAdd.setVisibility(GONE);
                } else {
                    emojiAdd.setVisibility(VISIBLE);
                    emojiSend.setVisibility(GONE);
                }
            }
        });
    }

    @Override
    public void onSoftKeyboardHeightChanged(int height) {
        Log.i("emojikeyb", "onSoftKeyboardHeightChanged------" + height);
        // Resizes the function panel to the keyboard's height so switching between keyboard and
        // panel does not move the bar.
        mLyKvml.updateHeight(height);
    }

    public void showAi(AiEntry entry){
        // Ignored while either animation runs or the popup is already up; only a finished hide
        // (GONE) allows a new show.
        if(showing||hinting){
            return;
        }
        if(aiGp.getVisibility()==View.VISIBLE){
            return;
        }
        // Scales out from a point 70 dp left of the screen's right edge and 85% down a 100 dp
        // height.
        aiGp.setPivotX(ScreenUtil.getDisplayWidthPixels(mContext)-ScreenUtil.dip2px(mContext,70));
        aiGp.setPivotY(ScreenUtil.dip2px(mContext,100)*0.85f);
        if(showAnim==null){
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(aiGp,"scaleY",0f,1f);
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(aiGp,"scaleX",0f,1f);

            showAnim = new AnimatorSet();
            showAnim.playTogether(scaleXAnimator,scaleYAnimator);
            showAnim.setDuration(800);
        }
        currentAinmTime = System.currentTimeMillis();
        // 动画对象复用,先移除上一次显示时添加的监听
        showAnim.removeAllListeners();
        showAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Text is cleared and the view for the entry type chosen as the animation starts;
                // any type other than txt, pic or video leaves both views as they were.
                aiTxt.setText("");
                aiGp.setVisibility(View.VISIBLE);
                showing = true;

                String type = entry.type;
                {
                    if(type.equals("txt")){
                        aiTxt.setVisibility(View.VISIBLE);
                        aiImgGp.setVisibility(View.GONE);
                    }else if(type.equals("pic")){
                        aiTxt.setVisibility(View.GONE);
                        aiImgGp.setVisibility(View.VISIBLE);
                        aiPlay.setVisibility(View.GONE);
                        Glide.with(mContext).load(entry.pic).into(aiImg);
                    }else if(type.equals("video")){
                        aiTxt.setVisibility(View.GONE);
                        aiImgGp.setVisibility(View.VISIBLE);
                        aiPlay.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(entry.pic).into(aiImg);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showing = false;
                // A show cancelled by hideAI also ends here; hinting is set then, and nothing is
                // posted.
                if(aiGp.getVisibility()==View.VISIBLE&&!hinting){
                    //开始设置打字机效果
                    setAiTxt(entry);

                    // Auto-hide waits for the typing to finish plus 5000 ms. For a 5-character
                    // note, initDelay is 500, so the hide is posted 5500 ms after the show ends.
                    newShowTime = System.currentTimeMillis()+initDelay;
                    //设置自动隐藏
                    hideAiRunnable = new Runnable() {
                        @Override
                        public void run() {

                            long currentT = System.currentTimeMillis();
                            // The hide runs only if at least 4500 ms have passed since
                            // newShowTime. In the 5-character example it fires at T+5500 with
                            // newShowTime = T+500, and T+5500 is not greater than T+6000, so it
                            // hides.
                            if(newShowTime+5000>currentT+500){
                                return;
                            }
                            hideAI(false);
                        }
                    };
                    aiGp.postDelayed(hideAiRunnable,initDelay+5000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A show cancelled by hideAI clears the text; onAnimationEnd still follows the
                // cancel.
                aiTxt.setText("");
                showing = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        showAnim.start();
    }

    /**
     * 设置数字人文字
     * @param entry
     */
    private void setAiTxt(AiEntry entry){
        // Each character i gets its own task posted at i*100 ms and finds its index as
        // finalDely/100. For "hi", 'h' shows at 0 ms, 'i' at 100 ms, and initDelay ends at 200.
        // All tasks append to one shared buffer, so they depend on running in post order.
        currentAiEntry = entry;
        initDelay = 0;
        String type = entry.type;
        if(type.equals("txt")){
            String txt = entry.note;
            final StringBuffer aiT = new StringBuffer();
            for (int i = 0; i < txt.length(); i++) {
                int finalDely = initDelay;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        char nextChar = txt.charAt(finalDely/100);
                        aiT.append(nextChar);
                        aiTxt.setText(aiT.toString());
                    }
                };
                addTxtRunnables.add(runnable);
                aiTxt.postDelayed(runnable,initDelay);
                initDelay += 100;
            }
        }
    }

    /**
     * One-shot delay for the next keyboard close; OnSoftClose uses it once and resets it to zero.
     */
    private int aiHintDelay = 0;

    /**
     * 设置隐藏数字人倒计时时间
     * @param time
     */
    public void setHideAiDelay(int time){
        // Also ends the pause set by opening media, so hideAI works again.
        pasueAnim = false;
        aiHintDelay = time;
    }

    private void hideAI(boolean immediately){
        // Guards in order: media paused, show in progress (allowed only when immediately), already
        // hiding, or already gone.
        if(pasueAnim){
            return;
        }
        int vis = aiGp.getVisibility();
        if(showing){
            if(!immediately){
                return;
            }
        }
        if(hinting){
            return;
        }
        if(vis==GONE){
            return;
        }
        int height = aiGp.getHeight();
        // A view that has not been laid out yet reports 0 height, so the 100 dp height used by
        // showAi is assumed.
        if(height==0){
            height = ScreenUtil.dip2px(mContext,100);
        }
        aiGp.setPivotX(ScreenUtil.getDisplayWidthPixels(mContext)-ScreenUtil.dip2px(mContext,70));
        aiGp.setPivotY(height*0.85f);
        if(hideAnim==null){
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(aiGp,"scaleY",1f,0f);
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(aiGp,"scaleX",1f,0f);

            hideAnim = new AnimatorSet();
            hideAnim.playTogether(scaleXAnimator,scaleYAnimator);
            hideAnim.setDuration(800);
        }
        // A listener is added on each call, and hideAnim is reused between calls.
        hideAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Removes pending typewriter and auto-hide tasks and stops a running show, so
                // nothing writes to the popup while it shrinks.
                hinting = true;
                if(addTxtRunnables.size()>0){
                    while (!addTxtRunnables.isEmpty()) {
                        aiTxt.removeCallbacks(addTxtRunnables.get(0));
                        addTxtRunnables.remove(0);
                    }
                }
                if(hideAiRunnable!=null){
                    aiGp.removeCallbacks(hideAiRunnable);
                }
                if(showAnim!=null){
                    showAnim.cancel();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                hinting = false;
                // GONE here is what lets showAi run again.
                aiGp.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled hide leaves the popup visible but clears hinting, so hideAI can be
                // called again.
                hinting = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        hideAnim.start();
    }

    /**
     * 关闭软键盘和所有功能面板
     */
    public void reset() {
        // Closes the soft keyboard, hides every panel, and puts both icons back to their default
        // images.
        Log.i("emojikeyb", "reset---------");
        EmoticonsKeyboardUtils.closeSoftKeyboard(this);
        mLyKvml.hideAllFuncView();
        emojiFace.setImageResource(R.mipmap.emoji_face);
        emojiAudio.setImageResource(R.mipmap.emoji_audio);
    }

    @Override
    public void OnSoftPop(int height) {
        Log.i("emojikeyb", "OnSoftPop------" + height);
        super.OnSoftPop(height);
        // onFuncChange with Integer.MIN_VALUE matches neither panel key, so both icons return to
        // their default images while the keyboard is up.
        mLyKvml.setVisibility(true);
        onFuncChange(Integer.MIN_VALUE);
        if (height > 0) {
            softPop = true;
        }
    }

    @Override
    public void OnSoftClose() {
        super.OnSoftClose();
        // If only the keyboard was showing, everything closes; if a panel was open behind it, the
        // icons are set for that panel instead.
        if (mLyKvml.isOnlyShowSoftKeyboard()) {
            Log.i("emojikeyb", "OnSoftClose---------isOnlyShowSoftKeyboard");
            reset();
        } else {
            Log.i("emojikeyb", "OnSoftClose---------onFuncChange");
            onFuncChange(mLyKvml.getCurrentFuncKey());
        }
        softPop = false;

        // Closing the keyboard also closes the popup, after a delay from setHideAiDelay if one was
        // given. For example, setHideAiDelay(3000) makes the next close hide it 3000 ms later, and
        // later closes hide it at once.
        if(aiGp.getVisibility()==View.VISIBLE){

            if(aiHintDelay>0){
                aiGp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideAI(true);
                    }
                },aiHintDelay);
                aiHintDelay = 0;
            }else{
                hideAI(true);
            }
        }
    }

    @Override
    public void onFuncChange(int key) {
        // The open panel's button shows the keyboard icon (tap to return to typing), and the other
        // button keeps its normal icon.
        if (FUNC_TYPE_EMOJI == key) {
            emojiFace.setImageResource(R.mipmap.emoji_keyboard);
            emojiAudio.setImageResource(R.mipmap.emoji_audio);
        } else if (FUNC_TYPE_AUDIO == key) {
            emojiAudio.setImageResource(R.mipmap.emoji_keyboard);
            emojiFace.setImageResource(R.mipmap.emoji_face);
        } else {
            emojiFace.setImageResource(R.mipmap.emoji_face);
            emojiAudio.setImageResource(R.mipmap.emoji_audio);
        }
    }

    @Override
    public void onBackKeyClick() {
        // The edit box reports Back first; closing the panel here and setting the lock makes
        // dispatchKeyEvent swallow the next Back key event once.
        if (mLyKvml.isShown()) {
            mDispatchKeyEventPreImeLock = true;
            reset();
        }
    }

    protected boolean mDispatchKeyEventPreImeLock = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes an open panel instead of leaving the screen; other keys pass through
        // unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mDispatchKeyEventPreImeLock) {
                mDispatchKeyEventPreImeLock = false;
                return true;
            }
            if (mLyKvml.isShown()) {
                reset();
                return true;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Activity全屏情况下,点击返回键关闭键盘
     *
     * @param event KeyEvent
     */
    public boolean dispatchKeyEventInFullScreen(KeyEvent event) {
        if (event == null)
            return false;
        // Non-Back keys, a non-full-screen window, or no panel shown: on key down, forward the key
        // to the edit box when it has focus (before Lollipop) or shows the keyboard on focus
        // (Lollipop and later), then report not handled. The context must be an Activity.
        if ((event.getKeyCode() != KeyEvent.KEYCODE_BACK) || (!EmoticonsKeyboardUtils.isFullScreen((Activity) getContext())) || (!mLyKvml.isShown())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?     // check focus
                        emojiContent.getShowSoftInputOnFocus() : emojiContent.isFocused())
                    emojiContent.onKeyDown(event.getKeyCode(), event);
            }
            return false;
        }
        reset();
        return true;
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.emoji_add) {
            if (funcClickListener != null)
                funcClickListener.onAddClick(v);
        } else if (id == R.id.emoji_send) {
            if (funcClickListener != null) {
                // Passes the text to the host and clears the box, which through the TextWatcher
                // swaps send back to add. Nothing is sent without a listener.
                String text = emojiContent.getText().toString();
                funcClickListener.onSendClick(text);
                emojiContent.setText("");
            }
        } else if (id == R.id.emoji_audio) {
            // The context must be a ChatActivity. Its permission view is shown when a permission
            // is denied for good, and dismissed with the result. The audio panel toggles only when
            // both permissions are granted.
            RxPsermissionsUtils.INSTANCE.request((FragmentActivity) getContext(),
                    RECORD_AUDIO,WRITE_EXTERNAL_STORAGE,
                    onNever -> {
                        ((ChatActivity) getContext()).showPermissionView(BasePermissionDialog.Companion.getMODEL_AV());
                        return null;
                    })
                    .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        toggleFuncView(FUNC_TYPE_AUDIO);
                    }
                    ((ChatActivity) getContext()).dissPermissionView(aBoolean);
                }
            });
        } else if (id == R.id.emoji_face) {
            toggleFuncView(FUNC_TYPE_EMOJI);
        }
    }

    protected void toggleFuncView(int key) {
        // The FuncLayout also needs the keyboard state and the edit box to decide whether to show
        // the panel, hide it, or return to the keyboard.
        mLyKvml.toggleFuncView(key, isSoftKeyboardPop(), emojiContent);
    }

    public EditText getEdit(){
        return emojiContent;
    }

    /**
     * Serves the fixed list of expression fragments by position; titles come from ExpressionCache,
     * which needs at least as many titles as fragments.
     */
    static class ExpressionShowApadater extends FragmentStatePagerAdapter {
        private final ArrayList<BaseInsideFragment> expressionInerFragments;

        public ExpressionShowApadater(FragmentManager fm, ArrayList<BaseInsideFragment> expressionInerFragments) {
            super(fm);
            this.expressionInerFragments = expressionInerFragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ExpressionCache.getPageTitle()[position];
        }

        @Override
        public Fragment getItem(int position) {
            return expressionInerFragments.get(position);
        }

        @Override
        public int getCount() {
            return expressionInerFragments == null ? 0 : expressionInerFragments.size();
        }
    }

    /**
     * Host callbacks for send, add, and the popup's media actions; each call site checks it for
     * null first.
     */
    OnFuncClickListener funcClickListener;

    public void setOnFuncClickListener(OnFuncClickListener funcClickListener) {
        this.funcClickListener = funcClickListener;
    }

    /**
     * onSendClick gets the box text as it was when send was tapped; the two AI methods get
     * currentAiEntry, which stays null until a show has completed.
     */
    public interface OnFuncClickListener {
        void onSendClick(String text);

        void onAddClick(View view);

        void onSendAiMedia(AiEntry entry);

        void onAiMediaShow(AiEntry entry);
    }

}
