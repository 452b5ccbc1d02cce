/*
 * Shows one image, loaded with Glide from the URL in the "img" extra, and returns the user's
 * choice to the caller. Tapping the image, its background or the top bar's return button ends with
 * RESULT_CANCELED, while the top bar's text button is the one path that ends with RESULT_OK.
 */
package com.bravotix.benben.ui.chat

import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bravotix.benben.widget.topbar.TopBarListener
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.widget.topbar.Topbar

class AiImagePreActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_ai_image
    }

    override fun initData() {
    }

    override fun initEvent() {
        findViewById<ImageView>(R.id.ai_img_view).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        findViewById<FrameLayout>(R.id.ai_img_bg).setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }



        findViewById<Topbar>(R.id.ai_img_bar).setTbListener(object : TopBarListener{
            override fun onReturn() {
                setResult(RESULT_CANCELED)
                finish()
            }

            override fun onTxtClick() {
                // The launching intent goes back as the result data, so the caller receives its
                // own "img" extra with the confirmation.
                setResult(RESULT_OK,intent)
                finish()
            }
        })
    }

    override fun initView() {
        var url = intent.getStringExtra("img")
        // A null or empty URL closes the screen at once, before any result is set.
        if (url == null || url.isEmpty()) {
            finish()
            return
        }
        Glide.with(mContext).load(url).into(findViewById<ImageView>(R.id.ai_img_view))
    }
}
