/*
 * Builds every endpoint URL once, when the companion object is first used, from the optional JVM
 * property read into SERVER. When that property is set, every request URL, both picture prefixes
 * and the chat socket point at that one server; otherwise each one falls back to its own fixed
 * default. Most endpoints are HOST plus a script name, so changing HOST moves them together.
 * GET_ID, SHARE_THINK and the picture prefixes are built separately and must be edited on their
 * own. The values never change after they are read, so the property must be set before anything
 * touches API.
 */
package com.bravotix.benben.model

interface API {
    companion object {
        //替身服务器地址(JVM属性 benben.server, 如 http://127.0.0.1:PORT), 未设置时用下面的地址; 聊天socket在PORT+1
        val SERVER: String? = System.getProperty("benben.server")
        val SOCKET: String? = SERVER?.let { java.net.URI(it).let { u -> "ws://${u.host}:${u.port + 1}" } }
        /**
         * The trailing slash lets callers append an image name directly. The override path differs
         * from PIC_PREFIX's, so the two prefixes can serve different folders on the same server.
         */
        val PIC_PREFIX_AI = SERVER?.let { "$it/image/" } ?: "http://service-pic.example/image/"
        val PIC_PREFIX = SERVER?.let { "$it/service-pic/" } ?: "http://oss-cn-hangzhou.aliyuncs.com/service-pic/"

        /**
         * Every HOST-based constant below inherits this override. Because "/benben" is appended as
         * written, a SERVER value that ends in a slash would produce a double slash in each URL.
         */
        val HOST = SERVER?.let { "$it/benben" } ?: "https://nv.service.example/benben"


        val GET_CODE = HOST + "/yzm.php"//获取验证码
        val LOGIN = HOST + "/smslogin.php"//登陆
        val REGIST = HOST + "/setuserprofile.php"//设置个人信息
        val AUTO_LOGIN = HOST + "/alogin.php"//自动登录
        val SET_INFO = HOST + "/modify.php"//设置某项资料
        /**
         * When overridden, this points at the server root and not under HOST, so it will not move
         * if HOST's path changes.
         */
        val GET_ID = SERVER?.let { "$it/getid.php" } ?: "https://box.service.example/getid.php"//获取msg id
        val MODIFY_SET = HOST + "/modifyset.php"//修改各项设置
        val ADD_PIC = HOST + "/addpic.php"//上传图片
        val DEL_MEDIA = HOST + "/delpic.php"//删除媒体

        val GET_THINK_TYPE = HOST + "/getthinktype.php"//获取think type
        val GET_THINK_LIST = HOST + "/getallthink.php"//获取想法列表
        val PUB_THINK = HOST + "/pubthink.php"//新建想法

        val GET_QUESTION = HOST + "/getquestion.php"//获取所有提问问题
        val ASK_OTHER = HOST + "/askother.php"//向别人提问

        val GET_KISS_LIST = HOST + "/getkisslist.php"//获取亲亲列表
        val GET_KISS_PIC = HOST + "/kisspic.php"//获取见面照片

        val GET_KISS_ME_LIST = HOST + "/getkissmelist.php"//获取想亲我列表

        val UPLOAD_MEDIA = HOST + "/uploadmedia.php"//批量上传媒体

        val GET_RECOMUSER = HOST + "/getrecomuser.php"//获取推荐用户列表
        val SET_FILTER = HOST + "/setfilter.php"//设置过滤器
        val GET_FILTER = HOST + "/getfilter.php"//获取过滤器
        val GET_FILTER_USER = HOST + "/getfilteruser.php"//过滤匹配

        val ADD_BLACK = HOST + "/addblack.php"//拉黑--
        val ADD_BLACK_REPROT = HOST + "/addblackandreport.php"//举报--
        val DEL_BLACK = HOST + "/delblack.php"//取消拉黑--
        val GET_BLACK_LIST = HOST + "/blacklist.php"//黑名单列表

        val GET_USER_PERMIT = HOST + "/getuserpermit.php"//获取用户状况
        val SET_FILTER_PERMIT = HOST + "/userfilterpermit.php"//设置匹配开关
        val SET_SHOW_PERMIT = HOST + "/usershowpermit.php"//设置展示开关
        val SET_SITE_PERMIT = HOST + "/usersitepermit.php"//设置地点开关

        val GET_USER_SPACE = HOST + "/getuserspace.php"//获取用户空间信息
        val GET_VISITOR = HOST + "/visitlist.php"//获取访客列表
        val DIS_USER = HOST + "/disuser.php"//对用户不感兴趣
        val CHECK_VER = HOST + "/checkversion.php"//检查版本

        val PUB_BACK = HOST + "/pubback.php"//提交反馈
        val PUB_HELP = HOST + "/pubhelp.php"//寻求帮助

        val DEL_LOVE = HOST + "/dellove.php"//取消关注
        val ADD_LOVE = HOST + "/love.php"//关注
        val GET_USER_LIST = HOST + "/getuserlist.php"// 获取用户列表
        val GET_LOCA = HOST + "/getcity.php"//获取地理位置信息

        val GET_THINK_MORE = HOST + "/getthinkbytype.php"//换一换获取想法列表

        val CREATE_AI_IMG = HOST + "/getcartoon.php"//AI cartoon动漫化
        val GET_AI_TALK = HOST + "/getaitalk.php"//AI 获取talk
        val GET_AI = HOST + "/getai.php"//AI

        val GET_PAY_ORDER = HOST + "/createorder.php"//获取支付订单
        val CHECK_WX_ORDER = HOST + "/wxorderquerynew.php"//查询微信支付订单
        val CHECK_ALI_ORDER = HOST + "/aliorderquerynew.php"//查询支付宝支付订单
        val GET_PRODUCT = HOST + "/getproduct.php"//获取支付商品
        val CARD_PAY = HOST + "/cardpay.php"//会员卡支付

        val GET_VIP_DATA = HOST + "/getmemberinfor.php"//获取当前会员信息
        val GET_MY_HEAT = HOST + "/getpopularity.php"//获取热度
        val GET_MY_HEAT_SIZE = HOST + "/getpopulartimes.php"//获取拥有的热度卡数量
        val USE_HEAT_CARD = HOST + "/usepopular.php"//使用热度卡
        val ZHAN_GUANG = HOST + "/zhanguang.php"//展馆
        val GET_CHANGE_CODE = HOST + "/changemobilecode.php"//修改手机获取验证码
        val MODIFY_PHONE = HOST + "/changemobile.php"//修改手机号

        val GET_THINK_OTHER_LIST = HOST + "/getexplore.php"//获取探索列表
        val GET_THINK_OTHER_MORE = HOST + "/getthinkbyexplore.php"//换一换获取探索列表
        val GET_ZHANGUANG_LIST = HOST + "/zhanguanglist.php"//获取展馆列表
        val GATHER_IDEA_URL = HOST + "/callforidea.php"//集思广益通用url
        val SET_HUAWEI_TOKEN = HOST + "/huaweitoken.php"//上传华为token
        val SET_OPPO_TOKEN = HOST + "/oppotoken.php"//上传OPPOtoken
        val SET_VIVO_TOKEN = HOST + "/vivotoken.php"//上传vivo token
        val SET_UMENG_TOKEN = HOST + "/umengtoken.php"//上传友盟token
        val GET_MY_THINK = HOST + "/getmythink.php"//获取自己的想法列表
        /**
         * This spells out "/benben" instead of using HOST, yet in both cases it equals HOST +
         * "/invite.php". If HOST's path changes, this line must be changed to match.
         */
        val SHARE_THINK = SERVER?.let { "$it/benben/invite.php" } ?: "https://nv.service.example/benben/invite.php"//想法分享

        val SEARCH_USER = HOST + "/getuserbynick.php"//按昵称搜索用户
        val GET_ALL_USER = HOST + "/getrealuserlist.php"//普遍用户
        val GET_VIP_USER = HOST + "/getbuyuserlist.php"//会员用户
        val GET_OPER_USER = HOST + "/getoperuserlist.php"//运营用户

        val GET_YOUNG = HOST + "/getyoung.php"
    }
}
