/*
 * One Robolectric test of replying to another user's idea. Another device publishes an idea, and
 * this device opens that user's space from the idea feed and replies through the reply screen. The
 * test registers itself on the default EventBus to capture each SocketMsgEvent, then checks the
 * outgoing frame's JSON, the stored chat row, the main-list row, and finally the button that opens
 * the chat.
 */
package com.bravotix.benben.idea;

import android.app.Activity;
import android.widget.EditText;

import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.bravotix.benben.entry.UserEntry;
import com.bravotix.benben.event.SocketMsgEvent;
import com.bravotix.benben.greendao.entry.ChatEntry;
import com.bravotix.benben.greendao.entry.MainInfoBean;
import com.bravotix.benben.greendao.utils.ChatDBManager;
import com.bravotix.benben.greendao.utils.MainDBManager;
import com.bravotix.benben.model.API;
import com.bravotix.benben.ui.chat.ChatActivity;
import com.bravotix.benben.ui.main.AnswThinkActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AnswThinkTest extends IdeaBase {
    /**
     * Filled by onSocketMsg in posting order; only events after registration at 271 land here.
     */
    final List<String> frames = new ArrayList<>();

    @Subscribe
    public void onSocketMsg(SocketMsgEvent e) { frames.add(e.msg); }

    /**
     * Runs after the test, so this instance stays off the default bus for later tests.
     */
    @After
    public void unregister() { EventBus.getDefault().unregister(this); }

    @Test
    public void replyGoesAsAChatMessageCarryingTheIdeaAndOpensTheChat() throws Exception {
        publish(device("15120000901", "画画", true), "想看电影", "");
        Activity main = ideaTab("15120000902", "回声", false);
        Activity space = openSpace(main, "画画");
        page(space).findViewById(R.id.osp_think_chat).performClick();
        Activity answ = next(AnswThinkActivity.class);
        UserEntry to = (UserEntry) answ.getIntent().getSerializableExtra("entry");
        assertEquals("想看电影", to.currentThink);

        // Registered just before sending, so the one frame collected is the reply's own.
        EventBus.getDefault().register(this);
        ((EditText) answ.findViewById(R.id.answ_think_edit)).setText("我也想看");
        QzApplication.Companion.get().setMsgUUID("0"); // no id fetched yet: the stored row and the frame share the one made
        click(answ, R.id.answ_think_send);
        assertEquals(1, frames.size());
        JSONObject frame = new JSONObject(frames.get(0));
        assertEquals("btxt", frame.getString("act"));
        assertEquals(to.uid, frame.getInt("to"));
        // The typed text goes out wrapped in txt tags, and the frame carries the idea's text, face
        // URL and nick under "think".
        assertEquals("<txt>我也想看</txt>", frame.getJSONObject("data").getString("content"));
        JSONObject think = frame.getJSONObject("think");
        assertEquals("想看电影", think.getString("txt"));
        assertEquals(API.Companion.getPIC_PREFIX() + to.face, think.getString("user_face"));
        assertEquals("画画", think.getString("nick"));

        int me = QzApplication.Companion.get().getUserEntry().uid;
        ChatEntry sent = ChatDBManager.getInstance(answ).queryUserList(to.uid, 0, me).get(0);
        assertEquals("我也想看", sent.getContent());
        assertEquals("想看电影", sent.getThinkTxt());
        // The stored row and the frame carry the same message id.
        assertEquals(sent.getMsgId(), frame.getString("id"));
        MainInfoBean row = MainDBManager.getInstance(answ).queryMainUser(String.valueOf(to.uid));
        assertEquals("temporal", row.getType());
        assertTrue(row.getHasThink());
        assertEquals("我也想看", row.getMsg());

        // until keeps the main looper's clock running, so the button's animation can finish at
        // translation 0 before the click.
        until("the chat button", () -> answ.findViewById(R.id.answ_think_func2).getTranslationY() == 0f);
        click(answ, R.id.answ_think_func2);
        Activity chat = next(ChatActivity.class);
        assertEquals(to.uid, ((UserEntry) chat.getIntent().getSerializableExtra("user")).uid);
    }
}
