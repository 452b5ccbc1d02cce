/*
 * Sets up Umeng push for the app and routes the tokens it receives into shared state. preInit only
 * binds the agent to the app key and message secret and pre-initializes the common SDK. init does
 * the full initialization, installs message and click handlers through pushSetting, starts
 * asynchronous registration, then registers the vendor channels. Tokens leave through callbacks
 * into the QzApplication singleton and PushModel.setToken. init and both private helpers configure
 * the agent returned by PushAgent.getInstance(context).
 */
package com.bravotix.benben.utils.push;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.bravotix.benben.QzApplication;
import com.bravotix.benben.entry.UserEntry;
import com.bravotix.benben.event.SetUPushAliasEvent;
import com.bravotix.benben.model.PushModel;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushThirdTokenCallback;
import com.umeng.message.entity.UMessage;

import org.android.agoo.honor.HonorRegister;
import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.greenrobot.eventbus.EventBus;

/**
 * 推送初始化类
 */
public class PushHelper {

    private static final String TAG = "PushHelper";

    /**
     * 友盟预初始化
     */
    public static void preInit(Context context) {
        // The agent is bound to the key and message secret first, then the common SDK is
        // pre-initialized with the key and channel, without full initialization.
        PushAgent.setup(context, PushConstants.APP_KEY, PushConstants.MESSAGE_SECRET);
        UMConfigure.preInit(context, PushConstants.APP_KEY, PushConstants.CHANNEL);
    }

    /**
     * 初始化umsdk
     */
    public static void init(final Context context) {

        /**
         * 初始化common库
         * 参数1:上下文，必须的参数，不能为空
         * 参数2:【友盟+】 AppKey
         * 参数3:【友盟+】 Channel
         * 参数4:设备类型，UMConfigure.DEVICE_TYPE_PHONE为手机、UMConfigure.DEVICE_TYPE_BOX为盒子，默认为手机
         * 参数5:Push推送业务的secret 填充Umeng Message Secret对应信息
         */
        UMConfigure.init(context, PushConstants.APP_KEY, PushConstants.CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, PushConstants.MESSAGE_SECRET);
        final PushAgent mPushAgent = PushAgent.getInstance(context);
        // 主动设置这个对应的包名的埋点是否开启
        mPushAgent.setPackageListenerEnable(false);
        // 设置资源所在的包名
        mPushAgent.setResourcePackageName("com.bravotix.benben");
        // Handlers are installed before register is called, so messages that arrive once
        // registration completes already go through the logging handlers.
        pushSetting(context);
        // Registration is asynchronous: init returns before either callback runs, and the outcome
        // is known only inside onSuccess or onFailure.
        mPushAgent.register(new UPushRegisterCallback() {
            /**
             * 注册成功会返回device token
             */
            @Override
            public void onSuccess(final String deviceToken) {
                Log.i(TAG, "deviceToken --> " + deviceToken);
                QzApplication.Companion.get().setUpushRegistSuccess(true);
                UserEntry currentUser = QzApplication.Companion.get().getUserEntry();
                // With no user, or uid 0, no alias can be set yet. The token is stored on the
                // application and a SetUPushAliasEvent is posted instead, and PushModel is not
                // called in this branch.
                if (currentUser == null || 0 == currentUser.uid) {
                    QzApplication.Companion.get().setUmengToken(deviceToken);
                    EventBus.getDefault().post(new SetUPushAliasEvent());
                } else {
                    //设置别名
                    PushAgent pushAgent = PushAgent.getInstance(context);
                    // The alias is the uid as a string under alias type "benben", so uid 42
                    // becomes alias "42". The callback only logs the result and does not retry.
                    pushAgent.setAlias(currentUser.uid + "", "benben", new UPushAliasCallback() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                            Log.i(TAG, "setAlias uid" + currentUser.uid + "       " + isSuccess + " msg:" + message);
                        }
                    });
                    // The device token is reported under the platform name "umeng", through the
                    // same call the vendor channels use with their own short names.
                    PushModel.INSTANCE.setToken("umeng", deviceToken);
                }
            }

            /**
             * 注册失败会返回错误信息
             */
            @Override
            public void onFailure(String code, String desc) {
                // Failure is only logged, and the registration-success flag on the application is
                // left untouched.
                Log.e(TAG, "register failure：--> " + "code:" + code + ",desc:" + desc);
            }
        });
        // Vendor channels are registered right away, without waiting for the asynchronous
        // device-token callback.
        registerDeviceChannel(context);
    }

    /**
     * 注册设备通道
     */
    private static void registerDeviceChannel(Context context) {
        // The token callback is attached before the vendor registrars run, so tokens they produce
        // reach it. One registrar takes an Application, which is why the context's application
        // context is cast.
        PushAgent mPushAgent = PushAgent.getInstance(context);
        // 厂商通道的token回调
        mPushAgent.setThirdTokenCallback(new UPushThirdTokenCallback() {
            @Override
            public void onToken(String platform, String tcmToken) {
                Log.i(TAG, "register channel" + "：--> " + "type:" + platform + ",token:" + tcmToken);
                // onToken may fire once per vendor channel. Each call overwrites testToken and
                // testType, so the application keeps only the latest, while PushModel receives
                // every one.
                QzApplication.Companion.get().setTestToken(tcmToken);
                QzApplication.Companion.get().setTestType(platform);
                //platform:各个平台的shortName tcmToken:各个平台的厂商Token
                PushModel.INSTANCE.setToken(platform, tcmToken);
            }
        });
        // 小米
        MiPushRegistar.register(context, PushConstants.MI_ID, PushConstants.MI_KEY);
        // 华为
        HuaWeiRegister.register((Application) context.getApplicationContext());
        // oppo
        OppoRegister.register(context, PushConstants.OPPO_KEY, PushConstants.OPPO_SECRET);
        // VIVO
        VivoRegister.register(context);
        // 荣耀
        HonorRegister.register(context);
    }

    /**
     * Sets the badge count to 0 and installs the message and click handlers. Each override calls
     * super first, so the SDK's default behaviour stays and only raw-payload logging is added.
     */
    private static void pushSetting(Context context) {
        PushAgent mPushAgent = PushAgent.getInstance(context);
        // 设置应用角标数量
        mPushAgent.setDisplayNotificationNumber(0);
        // 自定义消息接收回掉默认没有点击事件
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            @Override
            public void dealWithNotificationMessage(Context context,
                                                    UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
                //调用super则会走通知展示流程，不调用super则不展示通知
                Log.i(TAG, "notification receiver:" + msg.getRaw().toString());
            }

            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                // Delegates entirely, so notifications are built exactly as the SDK does by
                // default.
                return super.getNotification(context, uMessage);
            }

            /**
             * 自定义消息的回调方法
             */
            @Override
            public void dealWithCustomMessage(final Context context,
                                              final UMessage msg) {
                // Custom messages get the default handling and are then logged; no app-specific
                // processing happens here.
                super.dealWithCustomMessage(context, msg);
                Log.i(TAG, "custom receiver:" + msg.getRaw().toString());
            }
        });
        // 通知点击处理类
        UmengNotificationClickHandler notificationClickHandler =
                new UmengNotificationClickHandler() {
                    @Override
                    public void openActivity(Context context, UMessage msg) {
                        // Each click override runs the default action before logging, so the
                        // configured open, launch or dismiss behaviour still takes place.
                        super.openActivity(context, msg);
                        Log.i(TAG, "click openActivity: " + msg.getRaw().toString());
                    }

                    @Override
                    public void launchApp(Context context, UMessage msg) {
                        super.launchApp(context, msg);
                        Log.i(TAG, "click launchApp: " + msg.getRaw().toString());
                    }

                    @Override
                    public void dismissNotification(Context context, UMessage msg) {
                        super.dismissNotification(context, msg);
                        Log.i(TAG, "click dismissNotification: " + msg.getRaw().toString());
                    }
                };
        //自定义消息的点击行为
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
    }
}
