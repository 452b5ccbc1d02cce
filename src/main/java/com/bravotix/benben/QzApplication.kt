/*
 * Sets up process-wide services when the app starts and holds session state that screens reach
 * through QzApplication.get(). onCreate records the instance first, so get() works for the rest of
 * startup. It then installs the crash handler, the HTTP client, the MP3 recorder and the nine-grid
 * image loader, and last the analytics, push and share setup, which depends on a stored agreement
 * flag. The video cache proxy is built lazily on first request and then reused. The companion's
 * static block registers default pull-to-refresh header and footer builders before any refresh
 * layout is created.
 */
package com.bravotix.benben

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.view.View
import android.widget.ImageView
import androidx.multidex.MultiDex
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.czt.mp3recorder.Mp3RecorderUtil
import com.danikula.videocache.HttpProxyCacheServer
import com.lzy.okgo.OkGo
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.SPCookieStore
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.ImageViewState
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import com.bravotix.benben.entry.LoginEntry
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.utils.CrashHandler
import com.bravotix.benben.utils.exoplayer.VideoCacheProxy
import com.bravotix.benben.utils.push.PushHelper
import com.bravotix.benben.widget.ninegridImage.NineGridView
import com.scwang.smartrefresh.header.BezierCircleHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.utils.UMUtils
import com.umeng.socialize.PlatformConfig
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import okhttp3.OkHttpClient

class QzApplication : Application(), VideoCacheProxy.AppWrapper {

    /**
     * Session data for the logged-in user, held in memory on the single application object and
     * shared by every caller of get().
     */
    var userEntry: UserEntry? = null
    var isLogin: Boolean = false
    var loginEntry: LoginEntry? = null

    var isWebLogin = false
    var upushRegistSuccess = false
    var newMsgNumb = 0  // 消息未读数

    /**
     * Message and chat identifiers start at "0" and -1 until callers assign real values.
     */
    var msgUUID = "0"
    var chatUid:Long = -1

    /**
     * Three icon lookup tables keyed by string; they start empty.
     */
    var thinkIcons = HashMap<String, String>()
    var thinkBlackIcons = HashMap<String, String>()
    var thinkGreyIcons = HashMap<String, String>()

    var umengToken = "" //友盟token
    var testType = ""
    var testToken = ""
    var newver = "1.3.2"

    companion object {
        /**
         * Runs once when the class is loaded, which happens as the process creates the
         * Application, so every SmartRefreshLayout built later picks up these defaults.
         */
        init {
            //设置全局的Header构建器
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
                layout.setPrimaryColorsId(R.color.transparent)//全局设置主题颜色
                BezierCircleHeader(context)
                ClassicsHeader(context)//指定为经典Header
            }
            //设置全局的Footer构建器
            SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
                ClassicsFooter(context)
            }
        }

        /**
         * Returns the instance stored in onCreate. If called before that, the cast of a null
         * reference throws instead of returning null.
         */
        fun get(): QzApplication {
            return getApplication()
        }

        private var application: QzApplication? = null

        // onCreate stores the running app before any activity, service or receiver can ask for it.
        private fun getApplication(): QzApplication {
            return application as QzApplication
        }
    }

    // 安装 MultiDex
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded by the startup code that follows.
        MultiDex.install(this);
    }

    /**
     * 本地视频代理缓存服务器
     */
    private var mProxy: HttpProxyCacheServer? = null

    private fun newProxy(): HttpProxyCacheServer {
        return HttpProxyCacheServer.Builder(this)
                .cacheDirectory(VideoCacheProxy.getVideoCacheDir(this)).build()
    }

    /**
     * Builds the proxy on the first call and returns that same server afterwards, so one cache
     * server and cache directory serve the whole process.
     */
    override fun getVideoCacheProxy(): HttpProxyCacheServer {
        if (mProxy == null) mProxy = newProxy()
        return mProxy!!
    }

    override fun onCreate() {
        super.onCreate()
        // Stored before any other setup step so code run during the remaining initialisation can
        // already call get().
        application = this

        CrashHandler.getInstance().init(applicationContext);
        initOkGo()

        //录音初始化
        Mp3RecorderUtil.init(this, true);

        initNineGridView();

        // Reads the agreement flag, defaulting to true when nothing is stored yet. On a fresh
        // install this call therefore sets nothing up, and the setup runs only when the stored
        // value is false or a later caller passes false.
        initUm(getSharedPreferences("permissionAgreement", Context.MODE_PRIVATE).getBoolean("isFirst",true))
    }

    //友盟初始化
    fun initUm(isFirst: Boolean) {
        // All analytics, push and share configuration is skipped while isFirst is true.
        if (!isFirst) {
            UMConfigure.setLogEnabled(true)

            PushHelper.preInit(this)

            //QQ和Qzone appId appKey
            PlatformConfig.setQQZone("YOUR_QQ_APP_ID",
                    "YOUR_QQ_APP_KEY");
            // Files shared to each platform are exposed through the app's FileProvider authority,
            // which must match the provider declared for this package.
            PlatformConfig.setQQFileProvider("com.bravotix.benben.fileprovider");

            //微信 appid appsecret
            PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID",
                    "YOUR_WEIXIN_APP_SECRET");
            PlatformConfig.setWXFileProvider("com.bravotix.benben.fileprovider");

            //新浪微博 appkey appsecret
            PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET", "http://sns.whalecloud.com/sina2/callback");
            PlatformConfig.setSinaFileProvider("com.bravotix.benben.fileprovider");
            // In the main process, push registration runs on a new background thread so it does
            // not block onCreate. Other processes run it synchronously.
            if (UMUtils.isMainProgress(this)) {
                Thread { PushHelper.init(applicationContext) }.start()
            } else {
                PushHelper.init(applicationContext)
            }
        }
    }

    private fun initOkGo() {
        val builder = OkHttpClient.Builder()
        //log相关
        val loggingInterceptor = HttpLoggingInterceptor("OkGo_benben")
        // BODY level logs full request and response bodies under the "OkGo_benben" tag.
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY)
        loggingInterceptor.setColorLevel(Level.INFO)
        builder.addInterceptor(loggingInterceptor)

        //超时时间设置，60秒
        builder.connectTimeout(1, TimeUnit.MINUTES)      //全局的连接超时时间
        builder.readTimeout(1, TimeUnit.MINUTES)         //全局的读取超时时间
        builder.writeTimeout(1, TimeUnit.MINUTES)        //全局的写入超时时间

        //         cookie持久化
        builder.cookieJar(CookieJarImpl(SPCookieStore(this)))

        // OkGo must be initialised with the application before the custom client is attached.
        // Cookies from responses persist in SharedPreferences through SPCookieStore and are sent
        // on later requests.
        OkGo.getInstance().init(this)                       //必须调用初始化
                .setOkHttpClient(builder.build());               //建议设置OkHttpClient，不设置将使用默认的
    }

    private fun initNineGridView() {
        //设置图片加载器
        NineGridView.setImageLoader(object : NineGridView.ImageLoader {
            // Chooses how to show each grid image: GIFs go straight into imageView, and other
            // images are decoded to a bitmap first so their size can decide between imageView and
            // the zoomable longImageView.
            override fun onDisplayImage(context: Context, imageView: ImageView, url: String, longImageView: SubsamplingScaleImageView?) {
                val options = RequestOptions()
                        .placeholder(R.drawable.ic_default_color)
                        .error(R.drawable.ic_default_color)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                // A substring test on the URL, so "a.gif?x=1" counts as a GIF, while a GIF served
                // without ".gif" in its URL goes through the bitmap path.
                if (url.contains(".gif")) {
                    longImageView?.setVisibility(View.GONE)
                    Glide.with(context).asGif()//强制Gif格式
                            .load(url)
                            .apply(options).into(imageView)
                } else {
                    // Replaces the RESOURCE strategy set above on the same options object, so
                    // non-GIF loads cache both the source and the decoded result on disk.
                    options.diskCacheStrategy(DiskCacheStrategy.ALL)
                    Glide.with(context).asBitmap().load(url)
                            .apply(options).into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                                    // The long-image test uses only the bitmap's width and height.
                                    // Exactly one of the two views is made visible from its
                                    // result.
                                    val isLongImg = MediaUtils.isLongImg(bitmap.width, bitmap.height)
                                    longImageView?.setVisibility(if (isLongImg) View.VISIBLE else View.GONE)
                                    imageView.setVisibility(if (!isLongImg) View.VISIBLE else View.GONE)
                                    if (isLongImg) {
                                        //长图加载处理
                                        longImageView?.setQuickScaleEnabled(true)
                                        longImageView?.setZoomEnabled(true)
                                        longImageView?.setPanEnabled(true)
                                        longImageView?.setDoubleTapZoomDuration(100)
                                        longImageView?.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                                        longImageView?.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER)
                                        // Starts the long image at scale 0 centred on point (0,0)
                                        // with orientation 0, leaving the view to apply its
                                        // CENTER_CROP minimum scale.
                                        longImageView?.setImage(ImageSource.bitmap(bitmap), ImageViewState(0F, PointF(0F, 0F), 0))
                                    } else {
                                        //普通图片
                                        imageView.setImageBitmap(bitmap)
                                    }
                                }
                            })
                }
            }

            // Offers no cached bitmap; callers always receive null and must load the image
            // themselves.
            override fun getCacheImage(url: String): Bitmap? {
                return null
            }
        })
    }

}
