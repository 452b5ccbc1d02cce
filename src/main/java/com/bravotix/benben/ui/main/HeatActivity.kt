/*
 * Shows a heat chart and the user's remaining heat cards, and lets the user spend cards through a
 * dialog. initData creates the dialog, draws a blank seven-slot chart and fetches the chart
 * history. onResume fetches the card count and remaining time on every resume. Confirming the
 * dialog lowers heatSize at once and calls useHeat, which either reloads the count from the server
 * or adds the cards back. heatSize and lastTime are shared by every callback, and dialog is
 * lateinit, so it must be assigned in initData before the use button or initEvent's listener
 * touches it.
 */
package com.bravotix.benben.ui.main

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.HeatEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.buy.BuyHeatActivity
import com.bravotix.benben.ui.buy.dialog.UserHeatDialog
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.MyChartView
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar

class HeatActivity:BaseActivity(){
    /**
     * Local card count. It is the dialog's upper limit and the number shown in the hint text, and
     * it can differ from the server while a useHeat request is pending.
     */
    var heatSize=0;
    /**
     * Minutes of display left, taken from the last positive timeleft. Nothing here sets it back to
     * zero, so setHeatTime can show an earlier value.
     */
    var lastTime=0;
    lateinit var dialog:UserHeatDialog

    override fun initView() {
    }

    override fun initData() {
        // Only dlg_useheat_sure is registered, and initEvent's listener reacts to that id alone.
        dialog = UserHeatDialog(mContext, intArrayOf(R.id.dlg_useheat_sure))
        val chart=findViewById<MyChartView>(R.id.heat_chartv)
        // Seven blank labels keep the chart drawable until setHeatData fills the first four.
        val arrays= arrayListOf<String>("","","","","","","")
        chart.setData(arrays)
        getMyHeatData()

    }

    /**
     * Cases: popular=3, timeleft=20 sets heatSize to 3, shows the use button and writes both count
     * and time. popular=0, timeleft=0 sets heatSize to 0 and hides the button, and the hint keeps
     * its old text because neither text branch matches.
     */
    private fun getMyHeatSize() {
        OkGo.post<BaseEntry<Int>>(API.GET_MY_HEAT_SIZE)
                .tag(this)
                .execute(object :JsonCallback<BaseEntry<Int>>(){
                    override fun onSuccess(response: Response<BaseEntry<Int>>) {
                        if (response.isSuccessful){
                            val size=response.body().popular
                            val time=response.body().timeleft
                            if(size!=null&&size>0){
                                heatSize=size
                                // Keeps the open dialog's limit in step with the new count.
                                dialog.maxUseSize = heatSize
                                findViewById<QzTextView>(R.id.heat_use).visibility= View.VISIBLE

                            }else if(size!=null){
                                // No cards left: the count and the use button follow the server.
                                heatSize=0
                                findViewById<QzTextView>(R.id.heat_use).visibility= View.GONE
                            }
                            if(time!=null&&time>0){
                                this@HeatActivity.lastTime=time
                                // The count shown is heatSize, which keeps its previous value when
                                // size is null.
                                findViewById<QzTextView>(R.id.heat_hint).text="剩余"+heatSize+"次在同城频道展示的机会 \n当前展示剩余时间："+time+"分钟"
                            }else if(size!=null&&size>0){
                                findViewById<QzTextView>(R.id.heat_hint).text="剩余"+heatSize+"次在同城频道展示的机会"
                            }

                        }
                    }

                })
    }

    /**
     * The chart is filled only when at least four entries arrive. With fewer, the blank
     * placeholders stay.
     */
    private fun getMyHeatData() {
        OkGo.post<BaseEntry<MutableList<HeatEntry>>>(API.GET_MY_HEAT)
                .tag(this)
                .execute(object :JsonCallback<BaseEntry<MutableList<HeatEntry>>>(){
                    override fun onSuccess(response: Response<BaseEntry<MutableList<HeatEntry>>>) {
                        if (response.isSuccessful){
                           val data=response.body().infor
                            if(data!=null&&data.size>=4){setHeatData(data)}

                        }
                    }

                })
    }

    private fun setHeatData(data: MutableList<HeatEntry>) {
        val chart=findViewById<MyChartView>(R.id.heat_chartv)
        // Only entries 0–3 are charted; any further entries are ignored, and the last three slots
        // stay blank.
        val arrays= arrayListOf<String>(data[0].pop.toString(),data[1].pop.toString(),data[2].pop.toString(),data[3].pop.toString(),"","","")
        chart.setData(arrays)
        // The image and label depend only on the fourth entry. Only the exact string "low" picks
        // the low pair; any other value, null included, picks the other pair.
        if (data[3].pop=="low"){
            findViewById<ImageView>(R.id.heat_img).setImageResource(R.mipmap.ic_heat_low)
            findViewById<QzTextView>(R.id.heat_tv).text="非常低"
        }else{
            findViewById<ImageView>(R.id.heat_img).setImageResource(R.mipmap.ic_heat_height)
            findViewById<QzTextView>(R.id.heat_tv).text="很高"
        }
    }

    override fun initEvent() {
        dialog.setOnBaseDialogItemClickListener { _, view ->
            if(view.id==R.id.dlg_useheat_sure){
                // Null or empty input sends nothing, but the dialog is still dismissed below.
                val size=dialog.getEidtContent()
                if(size!=null&&!size.isEmpty()){
                    val si=size.toInt()
                    // The local count drops before the request returns. After an "ok" reply,
                    // getMyHeatSize reloads it from the server; any other reply or a failure gives
                    // the cards back.
                    heatSize-=si
                    // Example: heatSize 3, using 3 gives 0, and the use button is hidden until the
                    // count is restored or reloaded.
                    if(heatSize==0)findViewById<QzTextView>(R.id.heat_use).visibility=View.GONE
                    useHeat(si)
                }
            }
            // Runs for every click the dialog reports, whichever branch was taken.
            dialog.dismiss()
        }
        findViewById<Topbar>(R.id.heat_bar).setTbListener(object :SimpBarListener(){
            override fun onReturn() {
                finish()
            }
        })

        findViewById<QzTextView>(R.id.heat_buy).setOnClickListener {
            startActivity(Intent(mContext, BuyHeatActivity::class.java))
        }
        findViewById<QzTextView>(R.id.heat_use).setOnClickListener {
            // Re-set on every open because heatSize changes after each use and refresh.
            dialog.maxUseSize = heatSize
            dialog.show()
        }

    }

    /**
     * Sends the count as "n". Each outcome other than an "ok" stat adds size back and shows the
     * button again: a non-"ok" stat, an unsuccessful response, or onError.
     */
    private fun useHeat(size: Int) {
        OkGo.post<BaseEntry<String>>(API.USE_HEAT_CARD)
                .tag(this)
                .params("n",size)
                .execute(object :JsonCallback<BaseEntry<String>>(){
                    override fun onSuccess(response: Response<BaseEntry<String>>) {
                        if(response.isSuccessful){
                            TipsUtil.showToast(mContext,""+response.body().msg)
                            if(response.body().stat=="ok"){
                                // setHeatTime writes the lowered heatSize with the stored lastTime
                                // right away. getMyHeatSize's reply then replaces both.
                                setHeatTime()
                                getMyHeatSize()
                            }else{
                                heatSize+=size
                                findViewById<QzTextView>(R.id.heat_use).visibility=View.VISIBLE
                            }
                        }else{
                            heatSize+=size
                            findViewById<QzTextView>(R.id.heat_use).visibility=View.VISIBLE
                        }
                    }

                    override fun onError(response: Response<BaseEntry<String>>) {
                        super.onError(response)
                        heatSize+=size
                        findViewById<QzTextView>(R.id.heat_use).visibility=View.VISIBLE
                    }

                })
    }

    /**
     * Rewrites the hint from local state without a request. With lastTime 0 and heatSize 0, the
     * text is left unchanged.
     */
    private fun setHeatTime() {
        if (lastTime>0){
            findViewById<QzTextView>(R.id.heat_hint).text="剩余"+heatSize+"次在同城频道展示的机会 \n当前展示剩余时间："+lastTime+"分钟"
        }else if (heatSize>0){
            findViewById<QzTextView>(R.id.heat_hint).text="剩余"+heatSize+"次在同城频道展示的机会"
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs when returning from BuyHeatActivity, so bought cards show up.
        getMyHeatSize()
    }

    override fun getLayoutId(): Int = R.layout.activity_heat
}
