/*
 * An input bar with an edit field, an emoji toggle and a send button. It sits on AutoHeightLayout,
 * which reports the soft keyboard opening, closing and changing height. The emoji panel is
 * registered in funcLayout under FUNC_TYPE_EMOJI, and the face button switches between it and the
 * keyboard. Keyboard callbacks and panel changes all end in onFuncChange, which sets the face
 * icon. Send passes the text to the listener and then clears the field. The context must be a
 * FragmentActivity, because the emoji pages are fragments.
 */
package com.bravotix.benben.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.mabeijianxi.jianxiexpression.BaseInsideFragment;
import com.mabeijianxi.jianxiexpression.ExpressionInerFragment;
import com.mabeijianxi.jianxiexpression.ExpressionRecentsFragment;
import com.mabeijianxi.jianxiexpression.core.ExpressionCache;
import com.mabeijianxi.jianxiexpression.core.ExpressionTransformEngine;
import com.mabeijianxi.jianxiexpression.widget.ExpressionEditText;
import com.mabeijianxi.jianxiexpression.widget.PagerSlidingTabStrip;
import com.bravotix.benben.R;

import java.util.ArrayList;

import sj.keyboard.utils.EmoticonsKeyboardUtils;
import sj.keyboard.widget.AutoHeightLayout;
import sj.keyboard.widget.FuncLayout;

/**
 * 只有输入框、表情和发送的键盘（EmojiEmoticonsKeyBoard 的简化版），发送的文字交给 OnSendClickListener
 */
public class SendEmojiKeyBoard extends AutoHeightLayout implements FuncLayout.OnFuncChangeListener, ExpressionEditText.OnBackKeyClickListener {
    /**
     * Key under which the emoji panel is added to and toggled in funcLayout.
     */
    private static final int FUNC_TYPE_EMOJI = 0x06;
    private final FuncLayout funcLayout;
    private final ExpressionEditText edit;
    private final ImageView face;
    private ExpressionRecentsFragment recentsFragment;
    private OnSendClickListener sendListener;

    public SendEmojiKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_send_emoji, this);
        funcLayout = findViewById(R.id.send_emoji_func);
        edit = findViewById(R.id.send_emoji_content);
        face = findViewById(R.id.send_emoji_face);
        funcLayout.setOnFuncChangeListener(this);
        edit.setOnBackKeyClickListener(this);
        // The toggle is told whether the soft keyboard is currently up and which field it belongs
        // to.
        face.setOnClickListener(v -> funcLayout.toggleFuncView(FUNC_TYPE_EMOJI, isSoftKeyboardPop(), edit));
        findViewById(R.id.send_emoji_send).setOnClickListener(v -> {
            if (sendListener != null) {
                // Without a listener, the text stays in the field and nothing is sent.
                sendListener.onSend(edit.getText().toString());
                edit.setText("");
            }
        });

        View view = inflater.inflate(R.layout.expression_fragment, null);
        funcLayout.addFuncView(FUNC_TYPE_EMOJI, view);
        ViewPager vp = view.findViewById(R.id.vp_expression);
        PagerSlidingTabStrip tabs = view.findViewById(R.id.psts_expression);
        ArrayList<BaseInsideFragment> fragments = new ArrayList<>();
        // The recents page is kept so expressionaddRecent can reach it.
        fragments.add(recentsFragment = new ExpressionRecentsFragment());
        fragments.add(ExpressionInerFragment.newInstance(new String[][]{
                ExpressionCache.page_6, ExpressionCache.page_7, ExpressionCache.page_8, ExpressionCache.page_9}));
        fragments.add(ExpressionInerFragment.newInstance(new String[][]{
                ExpressionCache.page_10, ExpressionCache.page_11, ExpressionCache.page_12}));
        // A limit of 2 keeps all three pages alive on either side of the current one.
        vp.setOffscreenPageLimit(2);
        // The cast fails for any context that is not a FragmentActivity.
        vp.setAdapter(new EmojiEmoticonsKeyBoard.ExpressionShowApadater(((FragmentActivity) context).getSupportFragmentManager(), fragments));
        tabs.setViewPager(vp);
        // Opens on the first emoji page rather than the recents page.
        vp.setCurrentItem(1, false);
    }

    public void setOnSendclickListneer(OnSendClickListener l) {
        sendListener = l;
    }

    public EditText getEdit() {
        return edit;
    }

    public void input(EditText editText, String expression) {
        // Works on any given EditText, not only this bar's field.
        ExpressionTransformEngine.input(editText, expression);
    }

    public void delete(EditText editText) {
        ExpressionTransformEngine.delete(editText);
    }

    public void expressionaddRecent(String expression) {
        // Does nothing before the recents fragment exists.
        if (recentsFragment != null) recentsFragment.expressionaddRecent(expression);
    }

    /**
     * 关闭软键盘和表情面板
     */
    public void reset() {
        // Also restores the face icon, since after this no panel is showing.
        EmoticonsKeyboardUtils.closeSoftKeyboard(this);
        funcLayout.hideAllFuncView();
        face.setImageResource(R.mipmap.emoji_face);
    }

    @Override
    public void onSoftKeyboardHeightChanged(int height) {
        // Keeps the panel as tall as the keyboard so switching between them does not resize the
        // bar.
        funcLayout.updateHeight(height);
    }

    @Override
    public void OnSoftPop(int height) {
        super.OnSoftPop(height);
        funcLayout.setVisibility(true);
        // Integer.MIN_VALUE never equals FUNC_TYPE_EMOJI, so the icon shows the face while the
        // keyboard is up.
        onFuncChange(Integer.MIN_VALUE);
    }

    @Override
    public void OnSoftClose() {
        super.OnSoftClose();
        // When the keyboard was the only thing showing, everything closes; otherwise the icon
        // follows whichever panel is still open.
        if (funcLayout.isOnlyShowSoftKeyboard()) {
            reset();
        } else {
            onFuncChange(funcLayout.getCurrentFuncKey());
        }
    }

    @Override
    public void onFuncChange(int key) {
        // While the emoji panel is open, the icon offers the keyboard; otherwise it offers emoji.
        face.setImageResource(key == FUNC_TYPE_EMOJI ? R.mipmap.emoji_keyboard : R.mipmap.emoji_face);
    }

    @Override
    public void onBackKeyClick() {
        // Back closes the panel only when the panel is visible.
        if (funcLayout.isShown()) reset();
    }

    public interface OnSendClickListener {
        void onSend(String text);
    }
}
