// Stands in for Umeng share (com.umeng.socialize.ShareAction): no share platform is reachable here, so a share reports by Toast that it could not share.
package com.umeng.socialize;

import android.app.Activity;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public void share() {
        Toast.makeText(activity, "分享失败：无法连接" + (platform == null ? "分享平台" : platform.getName()), Toast.LENGTH_SHORT).show();
    }
}
