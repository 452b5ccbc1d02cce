/*
 * Exercises one-to-one chat end to end: the app's account A runs the real WebSocketService, and
 * each Peer is a second account connected over OkHttp to the test server's socket, one port above
 * its HTTP port. A typical test creates the peer, logs A in, starts the service with startSocket,
 * has the peer write, opens the conversation from the message list and then drives ChatActivity
 * through clicks, list dialogs, activity results and touch events. Assertions read what the peer's
 * socket receives, what lists show after a forced layout, and the local message database. Peer
 * sockets and the service are closed after every test.
 */
package com.bravotix.benben.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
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
import com.bravotix.benben.utils.xml.MovieXb;
import com.bravotix.benben.utils.xml.PicXb;
import com.bravotix.benben.utils.xml.SoundXb;
import com.bravotix.benben.utils.xml.XmlUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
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
    /**
     * Holds the service built by startSocket so closeSockets can destroy it; it stays null in
     * tests that never start the service.
     */
    private ServiceController<WebSocketService> socket;
    /**
     * Every Peer adds itself here on construction, so closeSockets can cancel each of their
     * sockets.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Set by chatFrom; tests that build their own peer use a local variable instead.
     */
    private Peer b;

    /** Another device on the stand-in chat socket, logged in as its own account. */
    class Peer extends WebSocketListener {
        /**
         * Filled on OkHttp's reader thread and drained by expect on the test thread; the
         * concurrent queue lets the two threads share it without locking.
         */
        final LinkedBlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
        final String phone, token;
        final WebSocket ws;
        final OkHttpClient http;

        /**
         * Creates the account, logs it in over HTTP with its own client, then opens the socket and
         * blocks until loginok arrives. The account has to exist first because the blogin reply
         * carries its token.
         */
        Peer(String phone, String nick) throws Exception {
            this.phone = phone;
            token = account(phone, nick, "女");
            http = device();
            post(http, "/benben/alogin.php", "m", phone, "t", token);
            String u = server.url.replaceFirst("^http", "ws");
            int port = Integer.parseInt(u.substring(u.lastIndexOf(':') + 1).replaceAll("/.*", ""));
            ws = new OkHttpClient().newWebSocket(new Request.Builder().url(u.substring(0, u.lastIndexOf(':') + 1) + (port + 1)).build(), this);
            // Registered before waiting, so the socket is still cancelled after the test even if
            // expect times out.
            peers.add(this);
            expect("loginok");
        }

        /**
         * A loginrequest is answered with a system blogin frame holding the peer's phone and
         * token; every other frame is queued for expect.
         */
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
            // The one-slot array carries the match out of the lambda. Each poll drains the whole
            // queue, so frames of other acts are thrown away, and if several frames of this act
            // are waiting, the last one wins.
            JsonObject[] got = new JsonObject[1];
            waitFor(phone + " receiving " + act, () -> {
                for (JsonObject f; (f = frames.poll()) != null; ) if (f.get("act").getAsString().equals(act)) got[0] = f;
                return got[0] != null;
            });
            return got[0];
        }

        /**
         * Sends a private btxt frame whose content is the text wrapped in txt tags, the same form
         * the app itself sends.
         */
        void say(int to, String text) {
            ws.send(frame(to, "btxt", "<txt>" + text + "</txt>").toString());
        }
    }

    /**
     * Builds a private message frame to the uid given in to: the frame and its data both carry the
     * current time, id is 0 and extra is empty. The content goes in as given, so callers write the
     * XML body themselves.
     */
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

    @After
    public void closeSockets() {
        // Peer sockets are cancelled rather than closed, so no close handshake is waited for; the
        // service is destroyed only when the test started it.
        for (Peer p : peers) p.ws.cancel();
        if (socket != null) socket.destroy();
    }

    /** The WebSocketService the main screen started, run as the system runs it, and bound for the activities. */
    private WebSocketService startSocket() {
        Intent[] i = new Intent[1];
        // The main screen starts the service, which the shadow application only records; the
        // recorded intent is taken here and must name WebSocketService.
        waitFor("the socket service to be started", () -> (i[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(WebSocketService.class.getName(), i[0].getComponent().getClassName());
        // The recorded intent is replayed to create the real service and run onStartCommand.
        socket = Robolectric.buildService(WebSocketService.class, i[0]).create().startCommand(0, 1);
        // Registering its binder makes later bindService calls from activities connect to this
        // same instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(i[0].getComponent(), socket.get().onBind(i[0]));
        // Returns only after the application reports the socket login, so peers can write to A at
        // once.
        waitFor("the socket login", () -> QzApplication.Companion.get().isWebLogin());
        return socket.get();
    }

    private static int myUid() {
        // Returns 0 when no uid is stored.
        return app().getSharedPreferences("userEntry", Context.MODE_PRIVATE).getInt("uid", 0);
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Measures and lays out the whole window at exactly 1080 by 1920, so RecyclerViews bind
        // and place their rows; without it a list may have no children to read or tap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The texts the user sees in a list. */
    private static String shown(Activity a, int listId) {
        // Texts come in depth-first order, each followed by '|', for example "小红|你好呀|".
        layout(a);
        StringBuilder sb = new StringBuilder();
        collect(a.findViewById(listId), sb);
        return sb.toString();
    }

    /**
     * A TextView counts when its own visibility is VISIBLE, even if an ancestor is hidden, and
     * every ViewGroup is descended into whatever its visibility.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Taps the row of a list that shows the text. */
    private static void tapRow(Activity a, int listId, String text) {
        // Only rows attached after layout are searched. The first row whose joined texts contain
        // the text is clicked, and on failure the message lists everything shown.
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
        // Unlike tapRow, this needs an exact text match and a view that isShown, meaning all its
        // ancestors are visible too; the looper is idled afterwards so the click's work runs.
        View v = find(a.findViewById(listId), x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().equals(text));
        assertTrue("nothing shows " + text, v != null);
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View v, java.util.function.Predicate<View> p) {
        // Pre-order search that may return the root itself; the first match wins, and null means
        // none.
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

    /** "+" then the item: the gallery or camera opens for a result and gives back that file; returns the screen opened. */
    private static String addMedia(ChatActivity chat, int item, String path, String mime) throws InterruptedException {
        Thread.sleep(800); // the picker ignores a second open within 0.8 s
        click(chat, R.id.emoji_add);
        // The item index picks the entry in the list dialog that "+" opens; the entry then starts
        // the picker for a result.
        pick(item);
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        // The shadow records the start; the poll returns it once the picker has been started.
        waitFor("the picker", () -> (opened[0] = shadowOf(chat).getNextStartedActivityForResult()) != null);
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        media.setMimeType(mime);
        List<LocalMedia> picked = new ArrayList<>();
        picked.add(media);
        // A single LocalMedia with the given path and mime type is packed by
        // PictureSelector.putIntentResult and delivered to the chat as RESULT_OK, as if the user
        // had chosen that file.
        shadowOf(chat).receiveResult(opened[0].intent, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
        return opened[0].intent.getComponent().getClassName();
    }

    /** Lets the chat's rows show (and upload themselves) until B receives a frame with that act. */
    private static JsonObject sent(ChatActivity chat, Peer b, String act) {
        // Rows upload when shown, so each poll moves the main clock on 200 ms and lays the chat
        // out. The stream only peeks, leaving the frame in the queue for expect to take.
        waitFor(act + " sent", () -> { pass(200); layout(chat); return b.frames.stream().anyMatch(f -> f.get("act").getAsString().equals(act)); });
        return b.expect(act);
    }

    private static byte[] png() {
        // A 64 by 48 solid PNG; the picture test expects these sizes back in the bpic frame.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts files on the logged-in user's own photo wall (addpic.php, as the profile editor uploads them). */
    private static JsonObject wall(String... names) throws Exception {
        okhttp3.MultipartBody.Builder form = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
        // Names ending in .png get a real image, any other name 2048 zero bytes; all files go in
        // one multipart request under the field name file.
        for (String n : names) form.addFormDataPart("file", n, okhttp3.RequestBody.create(null, n.endsWith(".png") ? png() : new byte[2048]));
        Request request = new Request.Builder().url(server.url + "/benben/addpic.php").post(form.build()).build();
        // Sent with the app's own OkGo client, not a fresh one, because the upload is meant for
        // the logged-in account; call this only after login.
        try (Response r = com.lzy.okgo.OkGo.getInstance().getOkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(r.body().string()).getAsJsonObject();
        }
    }

    /** Peer B's chat with this app's account A: B writes first, A opens it from the message list. */
    private ChatActivity chatFrom(String phoneB, String nickB, String phoneA, String nickA, String first) throws Exception {
        // Order: the peer's account and socket, then A's login, then the service. The field b is
        // set here for the test body.
        b = new Peer(phoneB, nickB);
        Activity main = loggedIn(phoneA, nickA, "男");
        startSocket();
        return openChatFrom(main, b, nickB, first);
    }

    /** A opens the chat B started: B writes, the row appears in the message list, A taps it. */
    private ChatActivity openChatFrom(Activity main, Peer b, String nick, String first) {
        b.say(myUid(), first);
        // B's bread receipt shows A's service has received the message before the message tab is
        // opened.
        b.expect("bread");
        click(main, R.id.main_tab_msg);
        waitFor("the conversation row", () -> shown(main, R.id.main_msg_ry).contains(first));
        tapRow(main, R.id.main_msg_ry, nick);
        return (ChatActivity) next(ChatActivity.class);
    }

    /** Chooses an item of the list dialog on screen. */
    private static void pick(int which) {
        // The latest dialog must be an AndroidX AlertDialog with a list. performItemClick with a
        // null view runs that position's listener, and the idle lets the choice take effect.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, which, which);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.emoji_content)).setText(text);
        click(a, R.id.emoji_send);
    }

    private static MainInfoBean row(String nick) {
        // Returns the first conversation row in the main list database with that nick, or null;
        // tests read the unread count and type from it.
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
        // The receipt's to field carries A's own uid.
        assertEquals(me, receipt.get("to").getAsInt());
        click(main, R.id.main_tab_msg);
        waitFor("the conversation row", () -> shown(main, R.id.main_msg_ry).contains("你好呀"));
        // The message tab's label shows the unread total after a space, here one.
        assertEquals("消息 1", ((TextView) main.findViewById(R.id.main_tab_msg)).getText().toString());

        // A opens it, sees the text, and answers through the keyboard
        tapRow(main, R.id.main_msg_ry, "小红");
        Activity chat = next(ChatActivity.class);
        assertEquals("小红", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        assertTrue(shown(chat, R.id.chat_ry).contains("你好呀"));
        // Opening the chat resets the stored unread count to zero.
        assertEquals(0, row("小红").getMsgNum());
        type(chat, "在的[微笑]");
        JsonObject got = b.expect("btxt");
        // The server stamps A's uid in from; the emoji code stays as literal text inside the txt
        // tags.
        assertEquals(me, got.get("from").getAsInt());
        assertEquals("<txt>在的[微笑]</txt>", got.getAsJsonObject("data").get("content").getAsString());
        assertTrue(shown(chat, R.id.chat_ry).contains("在的"));

        // history: opened again later, both messages come back from the database
        chat.finish();
        tapRow(main, R.id.main_msg_ry, "小红");
        // A new activity has nothing in memory from the finished one, so both texts must come from
        // storage.
        Activity again = next(ChatActivity.class);
        String texts = shown(again, R.id.chat_ry);
        assertTrue(texts, texts.contains("你好呀") && texts.contains("在的"));
    }

    @Test
    public void picturesFromTheGalleryAndTheCameraAndARecordedVideoGoThroughUploadMediaThenTheSocket() throws Exception {
        ChatActivity chat = chatFrom("15130000011", "小兰", "15130000012", "阿强", "发张照片");
        // Granted up front so neither the camera, the gallery nor the recorder waits on a
        // permission request.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);

        // 拍照 (the camera first, before any gallery has set up the picker), then 相册: each picture row uploads itself
        // when shown (UPLOAD_MEDIA), then sends a bpic frame with the served path
        File photo = new File(app().getCacheDir(), "photo.png");
        Files.write(photo.toPath(), png());
        // Each pair is the dialog item and the picker activity it must open: item 1 the camera,
        // item 0 the gallery.
        for (String[] way : new String[][]{{"1", "PictureSelectorCameraEmptyActivity"}, {"0", "PictureSelectorWeChatStyleActivity"}}) {
            assertEquals("com.luck.picture.lib." + way[1], addMedia(chat, Integer.parseInt(way[0]), photo.getPath(), "image/png"));
            // The uploaded path starts with chat/, and the size is png()'s 64 by 48.
            PicXb pic = XmlUtils.getPicByXmlStr(sent(chat, b, "bpic").getAsJsonObject("data").get("content").getAsString());
            assertTrue(pic.src, pic.src.startsWith("chat/"));
            assertEquals("64", pic.width);
            assertEquals("48", pic.height);
        }

        // 录像: a video under 10 MB goes uncompressed, uploaded with its first frame, then a bvideo frame
        File movie = new File(app().getCacheDir(), "movie.mp4");
        // Only the file's length matters here: 4096 bytes keeps it under the limit. The retriever
        // shadow supplies a 3000 ms duration and a first frame, decoded from the PNG, for the
        // poster.
        Files.write(movie.toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(movie.getPath(), 1, BitmapFactory.decodeFile(photo.getPath()));
        // Item 2 records a video and opens the same camera activity as item 1.
        assertEquals("com.luck.picture.lib.PictureSelectorCameraEmptyActivity", addMedia(chat, 2, movie.getPath(), "video/mp4"));
        MovieXb video = XmlUtils.getMovieByXmlstr(sent(chat, b, "bvideo").getAsJsonObject("data").get("content").getAsString());
        assertTrue(video.src, video.src.startsWith("chat/") && video.src.endsWith(".mp4"));
        assertTrue(video.poster, video.poster.startsWith("chat/") && video.poster.endsWith(".jpg"));
        assertEquals("3000", video.dura);
        // its row plays it
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        layout(chat);
        RecyclerView rows = chat.findViewById(R.id.chat_ry);
        // The video is the newest message, so it sits in the last attached row.
        find(rows.getChildAt(rows.getChildCount() - 1), v -> v.getId() == R.id.ap_chat_album).performClick();
        // The player receives the local file path, not the uploaded one.
        assertEquals(movie.getPath(), next(com.bravotix.benben.ui.main.ExoPlayerActivity.class).getIntent().getStringExtra("data"));
    }

    @Test
    public void voiceClipHeldToRecordGoesThroughUploadMediaThenTheSocket() throws Exception {
        ChatActivity chat = chatFrom("15130000111", "小绿", "15130000112", "阿西", "说句话");
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        // the microphone: a tone, as fast as it is spoken
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                try { Thread.sleep(n * 1000L / 16000); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(i / 5.0));
                return n;
            }
        });
        click(chat, R.id.emoji_audio);
        View hold = chat.findViewById(R.id.audio_ps_gp);
        // held still where the button sits, at the bottom of the screen
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 1700, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Real time, not looper time, because the recorder reads on its own thread.
        Thread.sleep(1500);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 540, 1700, 0));
        SoundXb clip = XmlUtils.getSoundByXmlStr(sent(chat, b, "baudio").getAsJsonObject("data").get("content").getAsString());
        assertTrue(clip.src, clip.src.startsWith("chat/") && clip.src.endsWith(".mp3"));
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url + "/service-pic/" + clip.src).build()).execute()) {
            assertTrue(r.body().bytes().length > 16000); // over a second of 16 kHz sound
        }

        // slid up before the release: cancelled, nothing kept
        int rows = chat.getAdapter().getData().size();
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 1700, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        // Moving 300 pixels up, from y 1700 to 1400, before the release makes it a slide-up
        // cancel.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_MOVE, 540, 1400, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 540, 1400, 0));
        pass(500);
        assertEquals(rows, chat.getAdapter().getData().size());

        // the gesture taken away by the system: cancelled too, the button back to its hint
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 1700, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        // ACTION_CANCEL with no move also has to discard the clip and reset the button.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_CANCEL, 540, 1700, 0));
        pass(500);
        assertEquals("按着说话", ((TextView) chat.findViewById(R.id.audio_txt)).getText().toString());
        assertEquals(rows, chat.getAdapter().getData().size());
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
        // Each message is receipted before the next is sent, then the stored unread count must
        // reach 2.
        waitFor("two unread", () -> row("小青") != null && row("小青").getMsgNum() == 2);
        assertEquals("二", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
        // Empties the notification list so the size check later counts only what the open chat
        // receives.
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
        // With the chat open and on top, the third message must appear in it while the count stays
        // 0 and no notification is posted.
        b.say(me, "三");
        b.expect("bread");
        waitFor("the third message in the open chat", () -> shown(chat, R.id.chat_ry).contains("三"));
        assertEquals(0, row("小青").getMsgNum());
        assertEquals(0, shadowOf(nm).size());

        // logged out (no token): a frame is neither stored nor receipted
        int before = ChatDBManager.getInstance(app()).queryUserAllData((long) me).size();
        app().getSharedPreferences("userEntry", Context.MODE_PRIVATE).edit().remove("token").commit();
        b.say(me, "四");
        // The condition is always true after 300 ms, so this only runs the main looper while the
        // frame arrives.
        waitFor("the frame to arrive", () -> { try { Thread.sleep(300); } catch (InterruptedException e) { } return true; });
        assertEquals(before, ChatDBManager.getInstance(app()).queryUserAllData((long) me).size());
        // No receipt was sent back, so B's queue stays empty.
        assertTrue(b.frames.isEmpty());
    }

    @Test
    public void messageXmlRoundTrip() throws Exception {
        ChatPresenter p = new ChatPresenter();
        // Arguments are the type, three ids, the content and the extra; "a<b>c" coming back
        // unchanged shows that markup characters in text survive the XML.
        JsonObject txt = new JsonParser().parse(p.getSendMsg("btxt", "7", "1", "2", "a<b>c", "")).getAsJsonObject();
        assertEquals("a<b>c", XmlUtils.getTxtByXmlStr(txt.getAsJsonObject("data").get("content").getAsString()).txt);
        // For pictures the extra is height&&width: "1920&&1080" gives height 1920 and width 1080.
        String pic = new JsonParser().parse(p.getSendMsg("bpic", "7", "1", "2", "chat/x.jpg", "1920&&1080")).getAsJsonObject()
                .getAsJsonObject("data").get("content").getAsString();
        PicXb x = XmlUtils.getPicByXmlStr(pic);
        assertEquals("chat/x.jpg", x.src);
        assertEquals("1080", x.width);
        assertEquals("1920", x.height);
        // For audio the extra is the duration alone, here 12.
        String audio = new JsonParser().parse(p.getSendMsg("baudio", "7", "1", "2", "chat/v.mp3", "12")).getAsJsonObject()
                .getAsJsonObject("data").get("content").getAsString();
        assertEquals("12", XmlUtils.getSoundByXmlStr(audio).dura);
        // For video the extra is poster&&duration.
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
        // The refusal happens while the activity starts, so it is already finishing when start
        // returns.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void callsOutgoingFromTheChatAndIncomingFromABcallFrame() throws Exception {
        ChatActivity chat = chatFrom("15130000041", "小紫", "15130000042", "阿杰", "打给我");
        int me = myUid();

        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        // Item 1 of the more menu starts a voice call: the call screen opens and B receives a
        // bcall with media audio.
        click(chat, R.id.chat_more);
        pick(1);
        Activity call = next(ChatAVActivity.class);
        JsonObject bcall = b.expect("bcall");
        assertEquals("audio", bcall.get("media").getAsString());
        assertEquals("正在等待对方接听语音通话…", ((TextView) call.findViewById(R.id.chat_av_state)).getText().toString());

        // B calls back with video: A's service opens the incoming call screen
        JsonObject f = new JsonObject();
        // An incoming call is a system frame to A's uid with media video, unlike the message
        // frames that frame() builds.
        f.addProperty("type", "system");
        f.addProperty("act", "bcall");
        f.addProperty("media", "video");
        f.addProperty("to", me);
        f.addProperty("id", "9");
        f.addProperty("created", System.currentTimeMillis());
        // Finished before the frame is sent, leaving the incoming-call screen as the next
        // ChatAVActivity.
        call.finish();
        b.ws.send(f.toString());
        Activity in = next(ChatAVActivity.class);
        assertEquals("邀请你视频通话", ((TextView) in.findViewById(R.id.chat_av_state)).getText().toString());
        assertEquals(View.VISIBLE, in.findViewById(R.id.chat_av_accept).getVisibility());
    }

    @Test
    public void aidesChatToARealUserAsAnOperationAccountAndListItsInbox() throws Exception {
        // Registers the first number as the operator of the second, which becomes the operation
        // account; the real user and the bystander are plain accounts.
        server.operator("15130000051", "15130000053");
        account("15130000053", "运营小美", "女");
        Peer real = new Peer("15130000052", "真用户");
        account("15130000054", "路人甲", "男");
        Activity main = loggedIn("15130000051", "运营总管", "男");
        startSocket();

        click(main, R.id.main_tab_msg);
        click(main, R.id.main_bar_right);
        Activity all = next(AllUserActivity.class);
        waitFor("the real users", () -> shown(all, R.id.alluser_ry).contains("真用户") && shown(all, R.id.alluser_ry).contains("路人甲"));
        // the top bar's paid users: the member alone
        serverUser("15130000054", "vipUntil", System.currentTimeMillis() + 86400000L);
        barText(all, R.id.alluser_bar);
        Activity paid = next(AllUserActivity.class);
        waitFor("the paid users", () -> shown(paid, R.id.alluser_ry).contains("路人甲"));
        assertFalse(shown(paid, R.id.alluser_ry).contains("真用户"));
        // search by nick: type, tap the search icon at the right end of the field
        EditText search = all.findViewById(R.id.alluser_search);
        search.setText("真用户");
        layout(all);
        // Aims at the middle of the field's right compound drawable, the search icon: the width
        // minus the right padding minus half the icon's width. For example, 1000 − 20 − 24 gives
        // 956 for a 48-pixel icon.
        int x = search.getWidth() - search.getPaddingRight() - search.getCompoundDrawables()[2].getIntrinsicWidth() / 2;
        // A lone ACTION_UP, at half the field's height, is what triggers the search.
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
        // The frame's from_userinfor names the operation account, not the logged-in operator, so
        // the message goes out as that account.
        assertEquals("运营小美", got.getAsJsonObject("from_userinfor").get("nick").getAsString());
        // The operation account's uid, which the real user replies to.
        int oper = got.get("from").getAsInt();

        // the real user answers the operation account: the operator's inbox lists it under that account
        real.say(oper, "你好小美");
        real.expect("bread");
        click(main, R.id.main_bar_left);
        Activity users = next(UserListActivity.class);
        waitFor("the operation account in the inbox", () -> shown(users, R.id.ulist_ry).contains("运营小美"));
        tapRow(users, R.id.ulist_ry, "运营小美");
        Activity msgs = next(MsgListActivity.class);
        waitFor("the conversation", () -> shown(msgs, R.id.ulist_ry).contains("你好小美"));
        // two more within a second of that redraw: the list catches up with the newest
        real.say(oper, "第二句");
        real.expect("bread");
        real.say(oper, "第三句");
        real.expect("bread");
        Thread.sleep(1100); // the retries come after the once-a-second limit
        // Moves the main looper's clock on 1.6 s so the delayed refresh runs.
        pass(1600);
        assertTrue(shown(msgs, R.id.ulist_ry), shown(msgs, R.id.ulist_ry).contains("第三句"));
    }

    @Test
    public void questionRequestAnsweredThenRefused() throws Exception {
        ChatActivity chat = chatFrom("15130000061", "小橙", "15130000062", "阿亮", "想了解你");
        int me = myUid();
        // askother.php with ids 1 sends A one question request from B; the card's text counts that
        // one request.
        assertEquals("ok", post(b.http, "/benben/askother.php", "u", String.valueOf(me), "ids", "1").get("stat").getAsString());
        waitFor("the question card", () -> shown(chat, R.id.chat_ry).contains("小橙向你发来了1个了解请求"));

        // write an own answer, then choose the first answer instead; redrawn, the row shows that choice, and reply: B gets
        // a banswer with it
        int last = chat.getAdapter().getData().size() - 1;
        String answer = chat.getAdapter().getData().get(last).bean.getQslist().get(0).answerlist.get(0);
        // Tapping the placeholder opens an editor for a result; its answer comes back under answ
        // as if the user typed it.
        tapText(chat, R.id.chat_ry, "请在这里输入您的答案...");
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("answ", "自己写的"));
        tapText(chat, R.id.chat_ry, answer);
        // A full rebind proves the choice is kept in the row's data and not only drawn on the
        // tapped view.
        chat.getAdapter().notifyDataSetChanged();
        layout(chat);
        // Backgrounds loaded from the same drawable resource share one ConstantState, so == shows
        // which answer is drawn as chosen.
        android.graphics.drawable.Drawable.ConstantState chosen = androidx.core.content.ContextCompat.getDrawable(chat, R.drawable.colore5e2_rectangel_r20).getConstantState();
        assertTrue(find(chat.findViewById(R.id.chat_ry), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(answer)).getBackground().getConstantState() == chosen);
        assertFalse(find(chat.findViewById(R.id.chat_ry), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("自己写的")).getBackground().getConstantState() == chosen);
        click(chat, R.id.adapter_chat_reply);
        JsonObject got = b.expect("banswer");
        assertEquals(answer, got.getAsJsonObject("data").getAsJsonArray("qlist").get(0).getAsJsonObject().get("answer").getAsString());
        assertTrue(shown(chat, R.id.chat_ry).contains("你回答了小橙的1个了解请求"));

        // a second request refused: B gets the hint, A sees its own
        post(b.http, "/benben/askother.php", "u", String.valueOf(me), "ids", "2");
        // Refuse buttons in earlier card rows may be hidden, so the wait is for one that is shown.
        waitFor("the second card", () -> { layout(chat); return find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_refuse && v.isShown()) != null; });
        find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_refuse && v.isShown()).performClick();
        got = b.expect("bhint");
        // The hint that B receives quotes A's nick; A's own hint quotes B's.
        assertEquals("<txt>\"阿亮\"拒绝了你的了解请求</txt>", got.getAsJsonObject("data").get("content").getAsString());
        waitFor("the own hint", () -> shown(chat, R.id.chat_ry).contains("你拒绝了\"小橙\"的了解请求"));

        // B's quiz answer arriving into the open chat gets its row
        b.ws.send(frame(me, "boxanswer", "<txt>答题</txt>").toString());
        waitFor("the quiz answer row", () -> chat.getAdapter().getData().stream().anyMatch(e -> "boxanswer".equals(e.bean.getType())));
    }

    @Test
    public void moreMenuOpensTheSpaceRemovesFavouriteBlocksAndReports() throws Exception {
        ChatActivity chat = chatFrom("15130000071", "小蓝", "15130000072", "阿峰", "看看我");
        click(chat, R.id.chat_more);
        // Item 0 of the more menu opens the other user's space.
        pick(0);
        Activity space = next(com.bravotix.benben.ui.main.OtherSpaceActivity.class);
        space.finish();

        click(chat, R.id.chat_more);
        // Item 3 removes the favourite, and the conversation row's type becomes temporal.
        pick(3);
        waitFor("the favourite removed", () -> "成功移除最爱".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertEquals("temporal", row("小蓝").getType());

        click(chat, R.id.chat_more);
        pick(4);
        waitFor("the block", () -> "阻止成功".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        // The blacklist, read with the app's client, must now contain B's nick.
        JsonObject black = post(com.lzy.okgo.OkGo.getInstance().getOkHttpClient(), "/benben/blacklist.php");
        assertTrue(black.toString(), black.toString().contains("小蓝"));

        click(chat, R.id.chat_more);
        // Item 5 reports and blocks in one step.
        pick(5);
        waitFor("the report", () -> "举报并阻止成功".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void messagesCopiedDeletedAndMultiSelectedByLongPress() throws Exception {
        ChatActivity chat = chatFrom("15130000081", "小灰", "15130000082", "阿东", "删掉我");
        longPress(chat, "删掉我");
        // On a long press, item 2 copies the text to the clipboard.
        pick(2);
        assertEquals("删掉我", ((android.content.ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        longPress(chat, "删掉我");
        // Item 1 deletes after a confirmation dialog.
        pick(1);
        confirm();
        assertFalse(shown(chat, R.id.chat_ry).contains("删掉我"));
        // B's first message was the only stored record, so none remain.
        assertEquals(0, ChatDBManager.getInstance(app()).queryUserAllData((long) myUid()).size());

        // 多选: the pressed message and a ticked one are deleted together
        b.say(myUid(), "一起删");
        b.say(myUid(), "也删");
        // No receipt is awaited here, so the wait is on the second message being shown.
        waitFor("both messages", () -> shown(chat, R.id.chat_ry).contains("也删"));
        longPress(chat, "一起删");
        // Item 0 starts multi-select with the pressed message already selected.
        pick(0);
        layout(chat);
        RecyclerView rows = chat.findViewById(R.id.chat_ry);
        // Ticks the last row, the second message, before the delete button removes both.
        find(rows.getChildAt(rows.getChildCount() - 1), v -> v.getId() == R.id.adapter_chat_multselect).performClick();
        click(chat, R.id.chat_mult_del);
        confirm();
        // Both deleted texts contain 删, so no shown text may contain it.
        assertFalse(shown(chat, R.id.chat_ry).contains("删"));
        assertEquals(0, ChatDBManager.getInstance(app()).queryUserAllData((long) myUid()).size());
    }

    private static void longPress(ChatActivity chat, String text) {
        layout(chat);
        // Needs a shown content view whose text matches exactly; the idle lets the menu dialog
        // appear.
        find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_content && v.isShown() && ((TextView) v).getText().toString().equals(text)).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void failedTextIsResentFromItsRow() throws Exception {
        Peer b = new Peer("15130000091", "小黑");
        Activity main = loggedIn("15130000092", "阿南", "男");
        WebSocketService service = startSocket();
        ChatActivity chat = openChatFrom(main, b, "小黑", "在吗");
        // Stopping the service drops the socket, so the send fails and the row shows its resend
        // mark.
        service.stop();
        type(chat, "断线时发的");
        layout(chat);
        View resend = find(chat.findViewById(R.id.chat_ry), v -> v.getId() == R.id.adapter_chat_ununited && v.isShown());
        assertTrue("the resend mark", resend != null);
        // Clearing the flag makes the wait below need a fresh socket login after the reconnect.
        QzApplication.Companion.get().setWebLogin(false);
        service.reconnect();
        // Requires connect status 2 together with a fresh login.
        waitFor("the socket again", () -> service.getConnectStatus() == 2 && QzApplication.Companion.get().isWebLogin());
        resend.performClick();
        assertEquals("<txt>断线时发的</txt>", b.expect("btxt").getAsJsonObject("data").get("content").getAsString());
        layout(chat);
        // A successful resend hides the mark on the same view.
        assertFalse(resend.isShown());
    }

    @Test
    public void aLoginRequestIsAnsweredOnceWithTheUsersOwnRecordCount() throws Exception {
        Peer b = new Peer("15130000131", "小棕");
        loggedIn("15130000132", "阿中", "男");
        WebSocketService service = startSocket();
        b.say(myUid(), "记一条");
        b.expect("bread");
        // A's stored record count, which includes the message just received; the login frame must
        // report this number.
        int record = ChatDBManager.getInstance(app()).queryUserAllData((long) myUid()).size();
        // a socket server asking for a login, keeping what it gets
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        java.util.concurrent.CountDownLatch up = new java.util.concurrent.CountDownLatch(1);
        // Binds port 0 so the system picks a free port. It sends one loginrequest to each client
        // that connects and queues every text it receives.
        org.java_websocket.server.WebSocketServer asking = new org.java_websocket.server.WebSocketServer(new java.net.InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onStart() { up.countDown(); }
            @Override public void onOpen(org.java_websocket.WebSocket c, org.java_websocket.handshake.ClientHandshake h) {
                c.send("{\"type\":\"system\",\"act\":\"loginrequest\",\"data\":{\"message\":\"请登录\"}}");
            }
            @Override public void onMessage(org.java_websocket.WebSocket c, String text) { got.add(text); }
            @Override public void onClose(org.java_websocket.WebSocket c, int code, String reason, boolean remote) { }
            @Override public void onError(org.java_websocket.WebSocket c, Exception e) { }
        };
        asking.start();
        // Waits until the server has started, so getPort returns the bound port.
        up.await();
        service.stop();
        // The dollar suffix is how a Kotlin internal setter is named from Java; the service is
        // pointed at the asking server before it reconnects.
        service.setConnectUrl$benben("ws://127.0.0.1:" + asking.getPort());
        service.reconnect();
        waitFor("the login", () -> !got.isEmpty());
        // An extra 300 ms gives any second login frame time to arrive before the count is checked.
        waitFor("a moment", () -> { try { Thread.sleep(300); } catch (InterruptedException e) { } return true; });
        asking.stop();
        assertEquals(got.toString(), 1, got.size());
        JsonObject login = new JsonParser().parse(got.peek()).getAsJsonObject();
        assertEquals("blogin", login.get("act").getAsString());
        assertEquals(record, login.getAsJsonObject("data").get("record").getAsInt());
    }

    @Test
    public void aiHintShownInTheChatIsUsedAsText() throws Exception {
        ChatActivity chat = chatFrom("15130000101", "小粉", "15130000102", "阿北", "嗨");
        TextView ai = chat.findViewById(R.id.emoji_ai_txt);
        // The hint is typed out over time, so each poll moves the clock on 200 ms until the whole
        // text shows.
        waitFor("the AI hint typed out", () -> { pass(200); return ai.getText().toString().equals("和小粉打个招呼吧"); });
        // The hint text goes into the input field, and the send button sends it as an ordinary
        // btxt.
        click(chat, R.id.emoji_ai_gettxt);
        assertEquals("和小粉打个招呼吧", ((EditText) chat.findViewById(R.id.emoji_content)).getText().toString());
        click(chat, R.id.emoji_send);
        assertEquals("<txt>和小粉打个招呼吧</txt>", b.expect("btxt").getAsJsonObject("data").get("content").getAsString());
    }

    @Test
    public void aiPictureIsPreviewedAndSentThenAnAiVideoIsSentAsItIs() throws Exception {
        Peer b = new Peer("15130000121", "小金");
        Activity main = loggedIn("15130000122", "阿银", "男");
        startSocket();
        // with a photo on one's own wall the hint offers it: tapped, it opens in the preview, whose 发送 sends it
        wall("me.png");
        ChatActivity chat = openChatFrom(main, b, "小金", "你好");
        // The picture hint replaces the text hint, so the wait ends when the text view is GONE.
        waitFor("the picture hint", () -> { pass(200); return chat.findViewById(R.id.emoji_ai_txt).getVisibility() == View.GONE; });
        click(chat, R.id.emoji_ai_img);
        // The preview is started from the recorded intent and its bar button pressed; its result
        // is then handed back to the chat by hand, because the shadow does not deliver results
        // between activities.
        ShadowActivity.IntentForResult pre = shadowOf(chat).getNextStartedActivityForResult();
        Activity preview = start(pre.intent);
        barText(preview, R.id.ai_img_bar);
        shadowOf(chat).receiveResult(pre.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        PicXb pic = XmlUtils.getPicByXmlStr(b.expect("bpic").getAsJsonObject("data").get("content").getAsString());
        // The picture is sent by the URL the preview received, a full server address under
        // /image/pic/, without a new upload.
        assertEquals(pre.intent.getStringExtra("img"), pic.src);
        assertTrue(pic.src, pic.src.startsWith(server.url + "/image/pic/"));

        // back in the chat the hint can be closed; with a video now newest on the wall, the next hint offers it, sent as it is
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        click(chat, R.id.emoji_ai_close);
        pass(1000);
        // The last entry of the returned pic array is taken as the newest, which is the video's.
        com.google.gson.JsonArray pics = wall("me.mp4", "cover.png").getAsJsonObject("userinfor").getAsJsonArray("pic");
        String url = server.url + "/image/" + pics.get(pics.size() - 1).getAsJsonObject().get("org").getAsString();
        // sent, the video is fetched into the chat's folder, where the phone reads its length
        File fetched = new File(new File(com.bravotix.benben.utils.FileUtils.INSTANCE.getChatFilePath(app()), url), url.substring(url.lastIndexOf('/') + 1));
        ShadowMediaMetadataRetriever.addMetadata(fetched.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // Tapping the icon brings back a hint, which now offers the video and shows the play mark.
        click(chat, R.id.emoji_ai_icon);
        waitFor("the video hint", () -> { pass(200); return chat.findViewById(R.id.emoji_ai_play).getVisibility() == View.VISIBLE; });
        click(chat, R.id.emoji_ai_imgsend);
        MovieXb video = XmlUtils.getMovieByXmlstr(b.expect("bvideo").getAsJsonObject("data").get("content").getAsString());
        // The video goes out with its wall URL as the source, without a new upload.
        assertEquals(url, video.src);
    }
}
