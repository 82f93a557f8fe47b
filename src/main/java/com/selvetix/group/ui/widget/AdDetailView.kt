/*
 * A full-screen image ad that is shown for a limited time and then dismissed through a callback.
 * The ad layout is inflated once, at construction, without a parent. render() stores the ad data,
 * starts the countdown, picks one image URL for the screen density, attaches the layout to the
 * caller's parent and feeds a one-page ViewPager. The skip button, a tap on an ad with no link,
 * the timer running out and selecting the last page all go through closeAd(). closeAd() stops the
 * timer and notifies the ADCallback, which should be set with setAdCallback before any of these
 * can fire.
 */
package com.selvetix.group.ui.widget

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.selvetix.group.leoma.model.NavigationBarModel
import com.selvetix.group.model.dto.AdDetailBean
import com.selvetix.group.ui.activity.SimpleWebViewActivity
import com.selvetix.htkjtrip.R
import com.facebook.drawee.view.SimpleDraweeView

class AdDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(
    context, attrs, defStyleAttr
) {
    private lateinit var rootView: ConstraintLayout
    /**
     * Stays null until render() accepts data whose imageUrls is non-empty, so the detail click
     * does nothing before then.
     */
    private var adDetailBean: AdDetailBean? = null
    private lateinit var skipView: View
    private lateinit var detailLayout: View
    private lateinit var adViewPager: ViewPager
    private var countDownTimer: CountDownTimer? = null
    private var adCallback: ADCallback? = null

    interface ADCallback {
        fun closeAd()
    }

    init {
        initUI(context)
    }

    private fun initUI(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent, so this layout is not a child of the AdDetailView; render()
        // adds it to the parent it is given.
        rootView =
            inflater.inflate(R.layout.ad_fragment_layout, null) as ConstraintLayout
        skipView = rootView.findViewById(R.id.skipView)
        detailLayout = rootView.findViewById(R.id.detailClickView)
        adViewPager = rootView.findViewById(R.id.adViewPager)
        skipView.setOnClickListener{
            closeAd()
        }
        detailLayout.setOnClickListener{
            adDetailBean?.let {
                // A non-blank adsUrl opens it in a web page whose navigation bar has a left label;
                // a blank one just dismisses the ad.
                if (it.adsUrl.isNotBlank()) {
                    val navigationBarModel = NavigationBarModel()
                    navigationBarModel.setLeft("返回")
                    SimpleWebViewActivity.startActivity(context, it.adsUrl, navigationBarModel)
                }else{
                    closeAd()
                }
            }
        }
    }

    /**
     * Cancels the timer but keeps the reference; cancelCountDownTimer() is what clears it.
     */
    private fun closeAd(){
        countDownTimer?.cancel()
        adCallback?.closeAd()
    }


    fun cancelCountDownTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
    }


    /**
     * 展示
     * */
    fun render(
        parent: ViewGroup,
        adDetailBean: AdDetailBean) {
        // Returns before any state is set when there are no images, so no timer starts and nothing
        // is added to the parent.
        if (adDetailBean.imageUrls.isNullOrEmpty()) return
        this.adDetailBean = adDetailBean
        // The total of 3000 + 300 = 3300 ms with 1000 ms ticks gives onFinish about 3.3 s after
        // start; onTick is intentionally empty.
        countDownTimer = object : CountDownTimer(DEFAULT_DISPLAY_TIME + 300, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
               closeAd()
                cancelCountDownTimer()
            }
        }.also { it.start() }
        // 选择图片支持
        val density = context.resources.displayMetrics.density
        // Rounds the density half down to the nearest integer: 2.75 → ceil(2.25) = 3.0 and 1.5 →
        // ceil(1.0) = 1.0, while 4.0 → 4.0 falls to index 5.
        val support = Math.ceil(density - 0.5)
        //2倍屏选择@2x 3倍屏选择@3x 否则选择@cx
        var choIndex = when (support) {
            1.0 -> 0
            2.0 -> 1
            3.0 -> 2
            else -> 5
        }
        // Falls back when the chosen index is past the list: a single URL gives 0, otherwise 1;
        // for example, 2 URLs on a 3x screen give index 1.
        if (choIndex >= adDetailBean.imageUrls!!.size) {
            choIndex = if (adDetailBean.imageUrls!!.size < 2) 0 else 1
        }
        val urlList = ArrayList<String>()
        urlList.add(adDetailBean.imageUrls!![choIndex])
        parent.addView(rootView)
        adViewPager.adapter = ADViewPagerAdapter(urlList)
        adViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // With the single-URL adapter built above, the count is 1, so selecting any page
                // closes the ad.
                if (position >= (adViewPager.adapter as ADViewPagerAdapter).count - 1) {
                   closeAd()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    fun getAdDetailView(): View {
        return rootView
    }

    fun setAdCallback(adCallback: ADCallback) {
        this.adCallback = adCallback
    }



    /**
     * Each page is a SimpleDraweeView inflated from its own layout, loaded from the URL at that
     * position and used as the page key.
     */
    class ADViewPagerAdapter(var pictures: List<String>) : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = LayoutInflater.from(container.context).inflate(R.layout.ad_view_page_layout, null)
                .findViewById<SimpleDraweeView>(R.id.ad_img)
            image.layoutParams = LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            image.setImageURI(pictures[position])
            container.addView(image)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(any as View)
        }

        override fun getCount(): Int {
            return pictures.size
        }

        override fun isViewFromObject(view: View, any: Any)
         = view === any
    }

    companion object {
        private const val DEFAULT_DISPLAY_TIME: Long = 3000
    }
}
