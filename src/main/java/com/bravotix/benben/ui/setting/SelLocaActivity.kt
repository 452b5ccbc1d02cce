/*
 * Shows a searchable A–Z list of either cities fetched from the server or schools read from a
 * bundled asset, depending on whether a "from" extra is present. Raw entries become AZItemEntity
 * items tagged with the uppercase first letter of their pinyin, or "#". They are sorted with
 * PinyinComparator on a worker thread and posted back to the RecyclerView, where the adapter is
 * built and mData is stored. Typing filters mData by substring, and tapping an item returns it
 * under the "data" extra with RESULT_OK. A progress dialog, built in initView, covers the sorting
 * phase.
 */
package com.bravotix.benben.ui.setting

import android.app.ProgressDialog
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.LocaEntry
import com.bravotix.benben.entry.SchoolEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.setting.adapter.SelLocaAdapter
import com.bravotix.benben.utils.FileUtils
import com.bravotix.benben.utils.PinyinUtils
import com.bravotix.benben.widget.azlist.AZItemEntity
import com.bravotix.benben.widget.azlist.AZTitleDecoration
import com.bravotix.benben.widget.azlist.PinyinComparator
import com.bravotix.benben.widget.dialog.QzProgressDialog
import com.bravotix.benben.widget.qz.QzEdittext
import com.bravotix.benben.widget.topbar.Topbar
import java.util.ArrayList
import java.util.Collections

class SelLocaActivity : BaseActivity() {
    private var adapter: SelLocaAdapter? = null
    var from: String? = null
    private var mComparator: PinyinComparator? = null
    /**
     * Full sorted list, assigned on the main thread after sorting. The search watcher filters from
     * it and restores it when the box is cleared, and while it is null typing changes nothing.
     */
    private var mData: List<AZItemEntity<String>>? = null
    /**
     * Worker doing conversion and sorting, which clears this field itself once it has posted its
     * result.
     */
    private var sortDataThread: Thread? = null
    /**
     * Created by initDialog from initView, so it must exist before either loader shows it; the
     * posted result or onDestroy dismisses it.
     */
    lateinit var dialog: QzProgressDialog
    private var textWatcher: TextWatcher? = null
    override fun initView() {
        findViewById<RecyclerView>(R.id.sel_loca_ry).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.sel_loca_ry).addItemDecoration(AZTitleDecoration(AZTitleDecoration.TitleAttributes(mContext)))
        mComparator = PinyinComparator()

        initDialog()
    }

    override fun initData() {
        from = intent.getStringExtra("from")
        // No "from" extra means city mode, loaded from the server; any value switches the title
        // and hint to school mode and reads the local asset instead.
        if (from == null) getLocaList() else {
            findViewById<Topbar>(R.id.sel_loca_bar).setTitle("学校")
            findViewById<QzEdittext>(R.id.sel_loca_edit).setHint("搜索学校")
            getSchoolList()
        }

    }

    private fun getSchoolList() {
        // Reads the un.json asset synchronously on the calling thread. Only a non-empty college
        // list is passed on, so an empty one leaves the list blank and never shows the dialog.
        val json: String = FileUtils.readFromAssets("un.json", mContext)
        val data = Gson().fromJson(json, SchoolEntry::class.java)
        data?.let {
            if (it.college.isNotEmpty()) setSchoolData(it.college)

        }
    }

    private fun getLocaList() {
        // Only a successful response with a non-null list reaches setLocaData, so a failed request
        // leaves the screen empty with no loading dialog.
        OkGo.post<BaseEntry<LocaEntry>>(API.GET_LOCA)
            .tag(activity)
            .execute(object : JsonCallback<BaseEntry<LocaEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<LocaEntry>>) {
                    if (response.isSuccessful) {
                        response.body().list?.let {
                            setLocaData(it)
                        }
                    }
                }
            })
    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.sel_loca_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                super.onReturn()
                finish()
            }
        })
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Empty text restores the full list; otherwise quareData's case-sensitive substring
            // matches from mData are shown.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    adapter?.setDataList(mData, false)
                } else {
                    mData?.run {
                        val res = quareData(this, s.toString())
                        adapter?.setDataList(res, false)
                    }
                }
            }
        }
        // The watcher is kept in a field so onDestroy can remove this same instance.
        findViewById<QzEdittext>(R.id.sel_loca_edit).addTextChangedListener(textWatcher)
    }


    private fun setSchoolData(collegeData: List<SchoolEntry.School>) {
        dialog?.show()
        if (sortDataThread == null)
            // Conversion and sorting run off the main thread; views are touched only inside the
            // block posted to the RecyclerView.
            sortDataThread = Thread(Runnable {
                kotlin.run {
                    val sourceDataList = fillSchoolData(collegeData)
                    Collections.sort(sourceDataList, mComparator)
                    findViewById<RecyclerView>(R.id.sel_loca_ry).post(Runnable {
                        // mData is assigned before the destroyed check, so it is set even when the
                        // rest of the block is skipped.
                        mData = sourceDataList
                        if (activity.isDestroyed) return@Runnable


                        adapter = SelLocaAdapter(sourceDataList)
                        findViewById<RecyclerView>(R.id.sel_loca_ry).adapter = adapter
                        adapter!!.selectClickListener = {
                            val intent: Intent = Intent()
                            intent.putExtra("data", it)
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                        dialog?.dismiss()
                    })
                    // The worker interrupts itself and clears the field right after posting, so
                    // the posted block may still be pending when the field is already null.
                    sortDataThread!!.interrupt()
                    sortDataThread = null
                }

            })
        sortDataThread!!.start()
    }

    private fun setLocaData(locaData: List<LocaEntry>) {
        dialog?.show()
        if (sortDataThread == null)
            sortDataThread = Thread(Runnable {
                kotlin.run {
                    val sourceDataList = fillData(locaData)
                    Collections.sort(sourceDataList, mComparator)
                    findViewById<RecyclerView>(R.id.sel_loca_ry).post(Runnable {
                        mData = sourceDataList
                        if (activity.isDestroyed) return@Runnable

                        adapter = SelLocaAdapter(sourceDataList)
                        findViewById<RecyclerView>(R.id.sel_loca_ry).adapter = adapter
                        adapter!!.selectClickListener = {
                            val intent: Intent = Intent()
                            intent.putExtra("data", it)
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                        dialog?.dismiss()
                    })
                    sortDataThread!!.interrupt()
                    sortDataThread = null
                }

            })
        sortDataThread!!.start()
    }

    /**
     * Maps each school title to an item whose sortLetters is the uppercase first pinyin letter,
     * e.g. pinyin "beijing" gives "B". Anything outside A–Z, such as a digit, gets "#".
     */
    private fun fillSchoolData(schools: List<SchoolEntry.School>): List<AZItemEntity<String>> {
        val itemList = ArrayList<AZItemEntity<String>>()
        for (school in schools) {
            val azItemEntity = AZItemEntity<String>()
            azItemEntity.value = school.title
            val letter = PinyinUtils.getPingYin(school.title).substring(0, 1).toUpperCase()
            if (letter.matches("[A-Z]".toRegex())) azItemEntity.sortLetters = letter.toUpperCase()
            else azItemEntity.sortLetters = "#"
            itemList.add(azItemEntity)
        }
        return itemList
    }

    /**
     * Flattens every entry's citys into one list with one item per city name, using the same
     * letter rule as fillSchoolData. The outer grouping is dropped, so sorting runs over all
     * cities together.
     */
    private fun fillData(data: List<LocaEntry>): List<AZItemEntity<String>> {
        val itemList = ArrayList<AZItemEntity<String>>()
        for (entry in data) {
            for (city in entry.citys) {
                val azItemEntity = AZItemEntity<String>()
                azItemEntity.value = city.cityName
                val letter =
                    PinyinUtils.getPingYin(city.cityName).substring(0, 1).toUpperCase()
                if (letter.matches("[A-Z]".toRegex())) azItemEntity.sortLetters = letter.toUpperCase()
                else azItemEntity.sortLetters = "#"
                itemList.add(azItemEntity)
            }
        }

        return itemList
    }

    /**
     * Keeps the items, in their sorted order, whose value contains s, case-sensitively, and skips
     * null or empty values. With values "Beijing" and "Nanjing", s "jing" keeps both and "Bei"
     * keeps only the first.
     */
    private fun quareData(
        dataList: List<AZItemEntity<String>>,
        s: String
    ): List<AZItemEntity<String>> {
        val result = ArrayList<AZItemEntity<String>>()
        for (entity in dataList) {
            entity.value?.run {
                if (!TextUtils.isEmpty(this)) if (contains(s)) {
                    result.add(entity)
                }
            }
        }
        return result
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sel_loca
    }

    private fun initDialog() {
        dialog = QzProgressDialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        dialog.setMessage("数据加载中...")
    }

    override fun onDestroy() {
        // Detaches the same watcher instance that initEvent added.
        findViewById<QzEdittext>(R.id.sel_loca_edit).removeTextChangedListener(textWatcher)
        // The posted sorting result skips a destroyed screen, so the loading dialog is closed here.
        dialog.dismiss()
        super.onDestroy()
    }
}
