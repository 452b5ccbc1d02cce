/*
 * Keeps one OkHttp web socket at a time, with status moving from disconnected through connecting
 * to connected. Listener callbacks run on OkHttp threads and change state under the service's
 * lock, ignoring any socket that is no longer current. A lost socket queues reconnectTask on the
 * main handler unless stop() has set stopped. Meanwhile runTimeTask adds elapsed time to
 * preferences every minute for getTodayRunTime.
 */
package com.bravotix.benben.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.bravotix.benben.event.PingEvent;
import com.bravotix.benben.event.SocketMsgEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 长连接服务: 连接 getConnectUrl(), 每条文本帧在主线程交给 dispathResponse; 断开后自动重连;
 * 记录当天运行时长(青少年模式限时用). 绑定时可用 socketOf(binder) 取得 IWebSocket.
 */
public abstract class AbsBaseWebSocketService extends Service implements IWebSocket {
    private static final String TAG = "AbsBaseWebSocket";
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;
    private static final long RUN_TIME_TICK = 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * OkHttp pings every 30 s and fails the socket when no pong comes back, which reaches
     * onFailure and so a reconnect.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .build();
    private WebSocket webSocket;
    /**
     * Volatile because getConnectStatus, sendText and onPing read it without the lock while OkHttp
     * threads write it under the lock.
     */
    private volatile int status = STATUS_DISCONNECTED;
    /**
     * Set by stop() to block connect and retries; cleared by a start command, reconnect or ping.
     */
    private boolean stopped;
    private int retryCount;
    /**
     * Start of the span not yet saved; saveRunTime moves it forward to each save time.
     */
    private long runStart;

    public abstract String getConnectUrl();

    public abstract void dispathResponse(String textResponse);

    public static IWebSocket socketOf(IBinder binder) {
        // Returns null for any binder that is not this service's LocalBinder.
        return binder instanceof LocalBinder ? ((LocalBinder) binder).service : null;
    }

    public class LocalBinder extends Binder {
        final AbsBaseWebSocketService service = AbsBaseWebSocketService.this;
    }

    /**
     * One shared instance, so removeCallbacks can cancel a queued retry.
     */
    private final Runnable reconnectTask = this::connect;

    /**
     * Reschedules itself every minute from onCreate until onDestroy removes it.
     */
    private final Runnable runTimeTask = new Runnable() {
        @Override
        public void run() {
            saveRunTime();
            handler.postDelayed(this, RUN_TIME_TICK);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runStart = System.currentTimeMillis();
        handler.postDelayed(runTimeTask, RUN_TIME_TICK);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears stopped so a service halted through stop() connects again on the next start.
        // START_STICKY asks the system to recreate the service after it is killed.
        stopped = false;
        if (status == STATUS_DISCONNECTED) connect();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        // stop() runs first and sets stopped, so the closing socket's onLost queues no retry. The
        // final save then counts the time since the last tick.
        stop();
        handler.removeCallbacks(runTimeTask);
        saveRunTime();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private synchronized void connect() {
        // Cancels a queued retry, then returns while connecting or connected, so repeated calls
        // open at most one socket.
        handler.removeCallbacks(reconnectTask);
        if (stopped || status != STATUS_DISCONNECTED) return;
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for an unparsable URL. Status
            // then stays disconnected and no retry is queued, so only a later start command, ping
            // or reconnect tries again.
            request = new Request.Builder().url(getConnectUrl()).build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad socket url: " + getConnectUrl());
            return;
        }
        // Set before newWebSocket, so a concurrent connect waiting on the lock sees CONNECTING and
        // returns.
        status = STATUS_CONNECTING;
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // 与 connect 同锁: 回调可能早于 webSocket 赋值
                synchronized (AbsBaseWebSocketService.this) {
                    if (ws != webSocket) return;
                    status = STATUS_CONNECTED;
                    retryCount = 0;
                }
            }

            @Override
            public void onMessage(WebSocket ws, final String text) {
                synchronized (AbsBaseWebSocketService.this) {
                    if (ws != webSocket) return;
                }
                // Posted after the lock is released, so messages reach dispathResponse on the main
                // thread in the order they arrived.
                handler.post(() -> dispathResponse(text));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the server's close with code 1000 so the close handshake completes and
                // onClosed follows.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                onLost(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.e(TAG, "socket failure: " + t);
                onLost(ws);
            }
        });
    }

    private synchronized void onLost(WebSocket ws) {
        // A socket already replaced by reconnect or detached by stop is ignored, so its late
        // callbacks cannot clear the current one.
        if (ws != webSocket) return;
        webSocket = null;
        status = STATUS_DISCONNECTED;
        if (!stopped) {
            retryCount++;
            // The delay grows 3 s per consecutive loss and caps at 30 s. The first retry waits 3
            // s, the fourth 12 s, the tenth and later 30 s, and onOpen resets the count.
            handler.postDelayed(reconnectTask, Math.min(30, 3 * retryCount) * 1000L);
        }
    }

    @Override
    public void sendText(String text) {
        // Copied once so the null check and the send use the same socket. send returns false when
        // OkHttp does not queue the frame; failures are only logged.
        WebSocket ws = webSocket;
        if (ws == null || status != STATUS_CONNECTED || !ws.send(text)) {
            Log.e(TAG, "sendText failed, socket not connected");
        }
    }

    @Override
    public synchronized void reconnect() {
        stopped = false;
        // Detaches the current socket before cancelling it, so its callbacks fail the ws !=
        // webSocket check. The new attempt runs from the main handler after this lock is released.
        WebSocket ws = webSocket;
        webSocket = null;
        status = STATUS_DISCONNECTED;
        if (ws != null) ws.cancel();
        retryCount = 0;
        handler.post(reconnectTask);
    }

    @Override
    public int getConnectStatus() {
        return status;
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        handler.removeCallbacks(reconnectTask);
        WebSocket ws = webSocket;
        webSocket = null;
        status = STATUS_DISCONNECTED;
        // Closes with code 1000, a normal closure, whereas reconnect cancels its old socket
        // outright.
        if (ws != null) ws.close(1000, null);
    }

    /**
     * 当天已运行的秒数(跨天从0开始)
     */
    @Override
    public long getTodayRunTime() {
        // Saves first so the result includes time since the last minute tick; the stored
        // milliseconds become whole seconds.
        saveRunTime();
        return getSharedPreferences("socketRunTime", Context.MODE_PRIVATE).getLong("time", 0) / 1000;
    }

    private synchronized void saveRunTime() {
        long now = System.currentTimeMillis();
        SharedPreferences sp = getSharedPreferences("socketRunTime", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(now));
        // A stored day other than today restarts the total at 0, and from clips a span that
        // crossed midnight. With runStart 23:59:30 and now 00:00:30, only 30 000 ms go to the new
        // day. A clock moved back adds nothing.
        long time = today.equals(sp.getString("day", "")) ? sp.getLong("time", 0) : 0;
        long from = Math.max(runStart, startOfDay(now));
        sp.edit().putString("day", today).putLong("time", time + Math.max(0, now - from)).apply();
        runStart = now;
    }

    /**
     * Local midnight of the day containing now, in the default time zone.
     */
    private static long startOfDay(long now) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 页面通过 SocketMsgEvent 发送的消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketMsg(SocketMsgEvent event) {
        if (event.msg != null) sendText(event.msg);
    }

    /**
     * 页面发现连接可能断开时发 PingEvent: 未连接则立即重连
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPing(PingEvent event) {
        // Only a disconnected socket reacts. Clearing stopped and retryCount makes the attempt
        // immediate even after stop() or during a backoff wait, since connect also cancels the
        // queued retry.
        if (status == STATUS_DISCONNECTED) {
            stopped = false;
            retryCount = 0;
            connect();
        }
    }
}
