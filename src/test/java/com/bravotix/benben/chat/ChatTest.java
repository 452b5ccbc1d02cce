package com.bravotix.benben.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.bravotix.benben.greendao.entry.MainInfoBean;
import com.bravotix.benben.greendao.utils.ChatDBManager;
import com.bravotix.benben.greendao.utils.MainDBManager;
import com.bravotix.benben.presenter.ChatPresenter;
import com.bravotix.benben.socket.WebSocketService;
import com.bravotix.benben.ui.chat.ChatAVActivity;
import com.bravotix.benben.ui.chat.ChatActivity;
import com.bravotix.benben.ui.chataides.AllUserActivity;
import com.bravotix.benben.ui.chataides.MsgListActivity;
import com.bravotix.benben.ui.chataides.SelChatUserActivity;
import com.bravotix.benben.ui.chataides.UserListActivity;
import com.bravotix.benben.utils.xml.PicXb;
import com.bravotix.benben.utils.xml.XmlUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: one-to-one chat, receiving over the socket, chat aides, calls. Phones 1513xxxxxxx. */
public class ChatTest extends AppTest {
    private ServiceController<WebSocketService> socket;
    private final List<Peer> peers = new ArrayList<>();

    /** Another device on the stand-in chat socket, logged in as its own account. */
    class Peer extends WebSocketListener {
        final LinkedBlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        final String phone, token;
        final WebSocket ws;
        final OkHttpClient http;

        Peer(String phone, String nick) throws Exception {
            this.phone = phone;
            token = account(phone, nick, "女");
            java.util.List<okhttp3.Cookie> jar = new ArrayList<>();
            http = new OkHttpClient.Builder().cookieJar(new okhttp3.CookieJar() {
                public void saveFromResponse(okhttp3.HttpUrl url, List<okhttp3.Cookie> cookies) { jar.addAll(cookies); }
                public List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl url) { return jar; }
            }).build();
            post(http, "/benben/alogin.php", "m", phone, "t", token);
            String u = server.url.replaceFirst("^http", "ws");
            int port = Integer.parseInt(u.substring(u.lastIndexOf(':') + 1).replaceAll("/.*", ""));
            ws = new OkHttpClient().newWebSocket(new Request.Builder().url(u.substring(0, u.lastIndexOf(':') + 1) + (port + 1)).build(), this);
            peers.add(this);
            expect("loginok");
        }

        @Override public void onMessage(WebSocket w, String text) {
            JsonObject f = new JsonParser().parse(text).getAsJsonObject();
            if (f.get("act").getAsString().equals("loginrequest")) {
                JsonObject d = new JsonObject();
                d.addProperty("mobile", phone);
                d.addProperty("token", token);
                JsonObject login = new JsonObject();
                login.addProperty("type", "system");
                login.addProperty("act", "blogin");
                login.add("data", d);
                w.send(login.toString());
            } else {
                frames.add(f);
            }
        }

        /** Waits (running the app's main looper) for the next frame with that act. */
        JsonObject expect(String act) {
            JsonObject[] got = new JsonObject[1];
            waitFor(phone + " receiving " + act, () -> {
                for (JsonObject f; (f = frames.poll()) != null; ) if (f.get("act").getAsString().equals(act)) got[0] = f;
                return got[0] != null;
            });
            return got[0];
        }

        void say(int to, String text) {
            ws.send(frame(to, "btxt", "<txt>" + text + "</txt>").toString());
        }
    }

    static JsonObject frame(int to, String act, String content) {
        JsonObject data = new JsonObject();
        data.addProperty("created", System.currentTimeMillis());
        data.addProperty("content", content);
        data.addProperty("extra", "");
        JsonObject f = new JsonObject();
        f.addProperty("type", "message");
        f.addProperty("act", act);
        f.addProperty("created", System.currentTimeMillis());
        f.addProperty("range", "private");
        f.addProperty("to", String.valueOf(to));
        f.addProperty("id", "0");
        f.add("data", data);
        return f;
    }

    @Before
    public void freshStatics() throws Exception {
        // these singletons outlive the test's application (its bus, databases, notification manager): start afresh
        reset(EventBus.class, "defaultInstance");
        reset(com.bravotix.benben.utils.NotifycationUtils.class, "instance");
        reset(ChatDBManager.class, "mInstance");
        reset(MainDBManager.class, "mInstance");
        reset(com.bravotix.benben.greendao.utils.PeopleDBManager.class, "mInstance");
    }

    private static void reset(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void closeSockets() {
        for (Peer p : peers) p.ws.cancel();
        if (socket != null) socket.destroy();
    }

    /** The WebSocketService the main screen started, run as the system runs it, and bound for the activities. */
    private WebSocketService startSocket() {
        Intent[] i = new Intent[1];
        waitFor("the socket service to be started", () -> (i[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(WebSocketService.class.getName(), i[0].getComponent().getClassName());
        socket = Robolectric.buildService(WebSocketService.class, i[0]).create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(i[0].getComponent(), socket.get().onBind(i[0]));
        waitFor("the socket login", () -> QzApplication.Companion.get().isWebLogin());
        return socket.get();
    }

    private static int myUid() {
        return app().getSharedPreferences("userEntry", Context.MODE_PRIVATE).getInt("uid", 0);
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts the user sees in a list. */
    private static String shown(Activity a, int listId) {
        layout(a);
        StringBuilder sb = new StringBuilder();
        collect(a.findViewById(listId), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the row of a list that shows the text. */
    private static void tapRow(Activity a, int listId, String text) {
        layout(a);
        RecyclerView rv = a.findViewById(listId);
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            collect(rv.getChildAt(i), sb);
            if (sb.toString().contains(text)) {
                rv.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row showing " + text + " in " + shown(a, listId));
    }

    /** Taps the shown view of a list whose text is exactly that. */
    private static void tapText(Activity a, int listId, String text) {
        View v = find(a.findViewById(listId), x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().equals(text));
        assertTrue("nothing shows " + text, v != null);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** Lets the main looper's clock run (animations, delayed posts). */
    private static void pass(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** A opens the chat B started: B writes, the row appears in the message list, A taps it. */
    private ChatActivity openChatFrom(Activity main, Peer b, String nick, String first) {
        b.say(myUid(), first);
        b.expect("bread");
        click(main, R.id.main_tab_msg);
        waitFor("the conversation row", () -> shown(main, R.id.main_msg_ry).contains(first));
        tapRow(main, R.id.main_msg_ry, nick);
        return (ChatActivity) next(ChatActivity.class);
    }

    /** Chooses an item of the list dialog on screen. */
    private static void pick(int which) {
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, which, which);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.emoji_content)).setText(text);
        click(a, R.id.emoji_send);
    }

    private static MainInfoBean row(String nick) {
        for (MainInfoBean b : MainDBManager.getInstance(app()).queryMainUserList()) if (nick.equals(b.getNick())) return b;
        return null;
    }

    @Test
    public void textChatBetweenTwoAccountsThroughMessageListAndChat() throws Exception {
        Peer b = new Peer("15130000001", "小红");
        Activity main = loggedIn("15130000002", "阿明", "男");
        startSocket();
        int me = myUid();

        // B writes first: A's socket stores it, answers with a read receipt, and the message list shows it unread
        b.say(me, "你好呀");
        JsonObject receipt = b.expect("bread");
        assertEquals(me, receipt.get("to").getAsInt());
        click(main, R.id.main_tab_msg);
        waitFor("the conversation row", () -> shown(main, R.id.main_msg_ry).contains("你好呀"));
        assertEquals("消息 1", ((TextView) main.findViewById(R.id.main_tab_msg)).getText().toString());

        // A opens it, sees the text, and answers through the keyboard
        tapRow(main, R.id.main_msg_ry, "小红");
        Activity chat = next(ChatActivity.class);
        assertEquals("小红", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        assertTrue(shown(chat, R.id.chat_ry).contains("你好呀"));
        assertEquals(0, row("小红").getMsgNum());
        type(chat, "在的[微笑]");
        JsonObject got = b.expect("btxt");
        assertEquals(me, got.get("from").getAsInt());
        assertEquals("<txt>在的[微笑]</txt>", got.getAsJsonObject("data").get("content").getAsString());
        assertTrue(shown(chat, R.id.chat_ry).contains("在的"));

        // history: opened again later, both messages come back from the database
        chat.finish();
        tapRow(main, R.id.main_msg_ry, "小红");
        Activity again = next(ChatActivity.class);
        String texts = shown(again, R.id.chat_ry);
        assertTrue(texts, texts.contains("你好呀") && texts.contains("在的"));
    }

    @Test
    public void pictureFromTheGalleryGoesThroughUploadMediaThenTheSocket() throws Exception {
        Peer b = new Peer("15130000011", "小兰");
        Activity main = loggedIn("15130000012", "阿强", "男");
        startSocket();
        ChatActivity chat = openChatFrom(main, b, "小兰", "发张照片");

        File photo = new File(app().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        LocalMedia media = new LocalMedia();
        media.setPath(photo.getPath());
        media.setMimeType("image/png");
        List<LocalMedia> picked = new ArrayList<>();
        picked.add(media);
        // "+" -> 相册: the gallery opens for a result, and returns the picked photo
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(chat, R.id.emoji_add);
        pick(0);
        org.robolectric.shadows.ShadowActivity.IntentForResult[] gallery = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        waitFor("the gallery", () -> (gallery[0] = shadowOf(chat).getNextStartedActivityForResult()) != null);
        shadowOf(chat).receiveResult(gallery[0].intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
        // the picture row uploads itself when shown (UPLOAD_MEDIA), then sends a bpic frame with the served path
        shadowOf(android.os.Looper.getMainLooper()).idle();
        layout(chat);
        JsonObject got = b.expect("bpic");
        PicXb pic = XmlUtils.getPicByXmlStr(got.getAsJsonObject("data").get("content").getAsString());
        assertTrue(pic.src, pic.src.startsWith("chat/"));
        assertEquals("64", pic.width);
        assertEquals("48", pic.height);
    }

    @Test
    public void receivingRulesUnreadReceiptsNotificationsAndLoggedOutFrames() throws Exception {
        Peer b = new Peer("15130000021", "小青");
        Activity main = loggedIn("15130000022", "阿文", "男");
        WebSocketService service = startSocket();
        int me = myUid();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // two messages while the chat is closed: counted unread, each receipted and notified
        b.say(me, "一");
        b.expect("bread");
        b.say(me, "二");
        b.expect("bread");
        waitFor("two unread", () -> row("小青") != null && row("小青").getMsgNum() == 2);
        assertEquals("二", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
        nm.cancelAll();

        // opening the chat clears them; a message arriving into the open chat is shown there, not notified, not counted
        click(main, R.id.main_tab_msg);
        tapRow(main, R.id.main_msg_ry, "小青");
        ChatActivity chat = (ChatActivity) next(ChatActivity.class);
        assertEquals(0, row("小青").getMsgNum());
        // the system reports the chat as the top activity
        android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
        top.topActivity = chat.getComponentName();
        shadowOf((android.app.ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(top));
        b.say(me, "三");
        b.expect("bread");
        waitFor("the third message in the open chat", () -> shown(chat, R.id.chat_ry).contains("三"));
        assertEquals(0, row("小青").getMsgNum());
        assertEquals(0, shadowOf(nm).size());

        // logged out (no token): a frame is neither stored nor receipted
        int before = ChatDBManager.getInstance(app()).queryUserAllData((long) me).size();
        app().getSharedPreferences("userEntry", Context.MODE_PRIVATE).edit().remove("token").commit();
        b.say(me, "四");
        waitFor("the frame to arrive", () -> { try { Thread.sleep(300); } catch (InterruptedException e) { } return true; });
        assertEquals(before, ChatDBManager.getInstance(app()).queryUserAllData((long) me).size());
        assertTrue(b.frames.isEmpty());
    }

    @Test
    public void messageXmlRoundTrip() throws Exception {
        ChatPresenter p = new ChatPresenter();
        JsonObject txt = new JsonParser().parse(p.getSendMsg("btxt", "7", "1", "2", "a<b>c", "")).getAsJsonObject();
        assertEquals("a<b>c", XmlUtils.getTxtByXmlStr(txt.getAsJsonObject("data").get("content").getAsString()).txt);
        String pic = new JsonParser().parse(p.getSendMsg("bpic", "7", "1", "2", "chat/x.jpg", "1920&&1080")).getAsJsonObject()
                .getAsJsonObject("data").get("content").getAsString();
        PicXb x = XmlUtils.getPicByXmlStr(pic);
        assertEquals("chat/x.jpg", x.src);
        assertEquals("1080", x.width);
        assertEquals("1920", x.height);
        String audio = new JsonParser().parse(p.getSendMsg("baudio", "7", "1", "2", "chat/v.mp3", "12")).getAsJsonObject()
                .getAsJsonObject("data").get("content").getAsString();
        assertEquals("12", XmlUtils.getSoundByXmlStr(audio).dura);
        String video = new JsonParser().parse(p.getSendMsg("bvideo", "7", "1", "2", "chat/m.mp4", "chat/p.jpg&&3000")).getAsJsonObject()
                .getAsJsonObject("data").get("content").getAsString();
        assertEquals("chat/m.mp4", XmlUtils.getMovieByXmlstr(video).src);
        assertEquals("chat/p.jpg", XmlUtils.getMovieByXmlstr(video).poster);
        assertEquals("3000", XmlUtils.getMovieByXmlstr(video).dura);
    }

    @Test
    public void chattingWithYourselfIsRefused() throws Exception {
        loggedIn("15130000031", "阿自", "男");
        // as a reply to one's own idea would open it: the chat with oneself closes at once
        Activity chat = start(new Intent(app(), ChatActivity.class).putExtra("user", QzApplication.Companion.get().getUserEntry()));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void callsOutgoingFromTheChatAndIncomingFromABcallFrame() throws Exception {
        Peer b = new Peer("15130000041", "小紫");
        Activity main = loggedIn("15130000042", "阿杰", "男");
        startSocket();
        int me = myUid();
        ChatActivity chat = openChatFrom(main, b, "小紫", "打给我");

        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        click(chat, R.id.chat_more);
        pick(1);
        Activity call = next(ChatAVActivity.class);
        JsonObject bcall = b.expect("bcall");
        assertEquals("audio", bcall.get("media").getAsString());
        assertEquals("正在等待对方接听语音通话…", ((TextView) call.findViewById(R.id.chat_av_state)).getText().toString());

        // B calls back with video: A's service opens the incoming call screen
        JsonObject f = new JsonObject();
        f.addProperty("type", "system");
        f.addProperty("act", "bcall");
        f.addProperty("media", "video");
        f.addProperty("to", me);
        f.addProperty("id", "9");
        f.addProperty("created", System.currentTimeMillis());
        call.finish();
        b.ws.send(f.toString());
        Activity in = next(ChatAVActivity.class);
        assertEquals("邀请你视频通话", ((TextView) in.findViewById(R.id.chat_av_state)).getText().toString());
        assertEquals(View.VISIBLE, in.findViewById(R.id.chat_av_accept).getVisibility());
    }

    @Test
    public void aidesChatToARealUserAsAnOperationAccountAndListItsInbox() throws Exception {
        server.operator("15130000051", "15130000053");
        account("15130000053", "运营小美", "女");
        Peer real = new Peer("15130000052", "真用户");
        account("15130000054", "路人甲", "男");
        loggedIn("15130000051", "运营总管", "男");
        startSocket();

        Activity all = start(new Intent(app(), AllUserActivity.class).putExtra("extra", "all"));
        waitFor("the real users", () -> shown(all, R.id.alluser_ry).contains("真用户") && shown(all, R.id.alluser_ry).contains("路人甲"));
        // search by nick: type, tap the search icon at the right end of the field
        EditText search = all.findViewById(R.id.alluser_search);
        search.setText("真用户");
        layout(all);
        int x = search.getWidth() - search.getPaddingRight() - search.getCompoundDrawables()[2].getIntrinsicWidth() / 2;
        search.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, search.getHeight() / 2f, 0));
        waitFor("the search result", () -> !shown(all, R.id.alluser_ry).contains("路人甲"));
        assertTrue(shown(all, R.id.alluser_ry).contains("真用户"));
        tapRow(all, R.id.alluser_ry, "真用户");
        Activity sel = next(SelChatUserActivity.class);
        waitFor("the operation accounts", () -> shown(sel, R.id.alluser_ry).contains("运营小美"));
        tapRow(sel, R.id.alluser_ry, "运营小美");
        Activity chat = next(ChatActivity.class);
        type(chat, "我是小美");
        JsonObject got = real.expect("btxt");
        assertEquals("运营小美", got.getAsJsonObject("from_userinfor").get("nick").getAsString());
        int oper = got.get("from").getAsInt();

        // the real user answers the operation account: the operator's inbox lists it under that account
        real.say(oper, "你好小美");
        real.expect("bread");
        Activity users = start(new Intent(app(), UserListActivity.class));
        waitFor("the operation account in the inbox", () -> shown(users, R.id.ulist_ry).contains("运营小美"));
        tapRow(users, R.id.ulist_ry, "运营小美");
        Activity msgs = next(MsgListActivity.class);
        waitFor("the conversation", () -> shown(msgs, R.id.ulist_ry).contains("你好小美"));
    }

    @Test
    public void questionRequestAnsweredThenRefused() throws Exception {
        Peer b = new Peer("15130000061", "小橙");
        Activity main = loggedIn("15130000062", "阿亮", "男");
        startSocket();
        int me = myUid();
        ChatActivity chat = openChatFrom(main, b, "小橙", "想了解你");
        assertEquals("ok", post(b.http, "/benben/askother.php", "u", String.valueOf(me), "ids", "1").get("stat").getAsString());
        waitFor("the question card", () -> shown(chat, R.id.chat_ry).contains("小橙向你发来了1个了解请求"));

        // choose the first answer and reply: B gets a banswer with it
        int last = chat.getAdapter().getData().size() - 1;
        String answer = chat.getAdapter().getData().get(last).bean.getQslist().get(0).answerlist.get(0);
        tapText(chat, R.id.chat_ry, answer);
        click(chat, R.id.adapter_chat_reply);
        JsonObject got = b.expect("banswer");
        assertEquals(answer, got.getAsJsonObject("data").getAsJsonArray("qlist").get(0).getAsJsonObject().get("answer").getAsString());
        assertTrue(shown(chat, R.id.chat_ry).contains("你回答了小橙的1个了解请求"));

        // a second request refused: B gets the hint, A sees its own
        post(b.http, "/benben/askother.php", "u", String.valueOf(me), "ids", "2");
        waitFor("the second card", () -> { layout(chat); return find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_refuse && v.isShown()) != null; });
        find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_refuse && v.isShown()).performClick();
        got = b.expect("bhint");
        assertEquals("<txt>\"阿亮\"拒绝了你的了解请求</txt>", got.getAsJsonObject("data").get("content").getAsString());
        waitFor("the own hint", () -> shown(chat, R.id.chat_ry).contains("你拒绝了\"小橙\"的了解请求"));
    }

    @Test
    public void moreMenuOpensTheSpaceRemovesFavouriteBlocksAndReports() throws Exception {
        Peer b = new Peer("15130000071", "小蓝");
        Activity main = loggedIn("15130000072", "阿峰", "男");
        startSocket();
        ChatActivity chat = openChatFrom(main, b, "小蓝", "看看我");
        click(chat, R.id.chat_more);
        pick(0);
        Activity space = next(com.bravotix.benben.ui.main.OtherSpaceActivity.class);
        space.finish();

        click(chat, R.id.chat_more);
        pick(3);
        waitFor("the favourite removed", () -> "成功移除最爱".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals("temporal", row("小蓝").getType());

        click(chat, R.id.chat_more);
        pick(4);
        waitFor("the block", () -> "阻止成功".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        JsonObject black = post(com.lzy.okgo.OkGo.getInstance().getOkHttpClient(), "/benben/blacklist.php");
        assertTrue(black.toString(), black.toString().contains("小蓝"));

        click(chat, R.id.chat_more);
        pick(5);
        waitFor("the report", () -> "举报并阻止成功".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void messageDeletedByLongPress() throws Exception {
        Peer b = new Peer("15130000081", "小灰");
        Activity main = loggedIn("15130000082", "阿东", "男");
        startSocket();
        ChatActivity chat = openChatFrom(main, b, "小灰", "删掉我");
        layout(chat);
        find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_content && v.isShown()).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pick(1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(shown(chat, R.id.chat_ry).contains("删掉我"));
        assertEquals(0, ChatDBManager.getInstance(app()).queryUserAllData((long) myUid()).size());
    }

    @Test
    public void failedTextIsResentFromItsRow() throws Exception {
        Peer b = new Peer("15130000091", "小黑");
        Activity main = loggedIn("15130000092", "阿南", "男");
        WebSocketService service = startSocket();
        ChatActivity chat = openChatFrom(main, b, "小黑", "在吗");
        service.stop();
        type(chat, "断线时发的");
        layout(chat);
        View resend = find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_ununited && v.isShown());
        assertTrue("the resend mark", resend != null);
        service.reconnect();
        waitFor("the socket again", () -> service.getConnectStatus() == 2 && QzApplication.Companion.get().isWebLogin());
        resend.performClick();
        assertEquals("<txt>断线时发的</txt>", b.expect("btxt").getAsJsonObject("data").get("content").getAsString());
        layout(chat);
        assertFalse(resend.isShown());
    }

    @Test
    public void aiHintShownInTheChatIsUsedAsText() throws Exception {
        Peer b = new Peer("15130000101", "小粉");
        Activity main = loggedIn("15130000102", "阿北", "男");
        startSocket();
        ChatActivity chat = openChatFrom(main, b, "小粉", "嗨");
        TextView ai = chat.findViewById(R.id.emoji_ai_txt);
        waitFor("the AI hint typed out", () -> { pass(200); return ai.getText().toString().equals("和小粉打个招呼吧"); });
        click(chat, R.id.emoji_ai_gettxt);
        assertEquals("和小粉打个招呼吧", ((EditText) chat.findViewById(R.id.emoji_content)).getText().toString());
        click(chat, R.id.emoji_send);
        assertEquals("<txt>和小粉打个招呼吧</txt>", b.expect("btxt").getAsJsonObject("data").get("content").getAsString());
    }
}
