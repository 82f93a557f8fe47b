/*
 * Shows a paged guide of drawable images over a host ViewGroup, with one dot indicator per page, a
 * skip button and a confirm button. After the two-argument constructor and setPictures, display
 * inflates fragment_advertisement into superView, fills the ViewPager with one full-size ImageView
 * per resource ID, then sets up the buttons. With several pages the skip button starts disabled
 * and shows a per-second countdown driven by GuideViewHandler. The last page swaps it for the
 * confirm button, and either button removes rootView from superView.
 */
package com.selvetix.group.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.utils.ConvertUtils;
import com.selvetix.htkjtrip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GuideView extends RelativeLayout {

    private Context mContext;

	private ViewGroup superView;

	private ArrayList<Integer> pictures;
	private List<View> advPics;

	private ViewPager mImagePager = null;

	private ImageView[] mIndicators = null;

	private RelativeLayout rootView;
	private Button confirmBtn;
	private Button skipBtn;

	private ViewGroup indicatorGroup;

	private int countTime;

	private Handler handler = new GuideViewHandler(this);

    /**
     * Static with a weak reference, so pending delayed messages do not keep the view alive; once
     * the view is collected, handleMessage stops rescheduling. It reaches private fields through
     * the static accessors below.
     */
    public static class GuideViewHandler extends Handler{
        private final WeakReference<GuideView> weakReference;

        public GuideViewHandler(GuideView guideView){
            weakReference = new WeakReference<>(guideView);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GuideView guideView = weakReference.get();
            if(guideView!=null){
                // Each message shows the current count and reschedules itself a second later; once
                // the count reaches 1 the skip label replaces the number and the button is
                // enabled. Example: starting from countTime 6 the texts are 5, 4, 3, 2, 1, then
                // the skip label.
                if (getCountTime(guideView) <= 1) {
                    getSkipBtn(guideView).setText(guideView.getResources().getString(R.string.guide_skip));
                    getSkipBtn(guideView).setEnabled(true);
                } else {
                    decrementCountTime(guideView);
                    CorpLog.d("GuideView", "" + getCountTime(guideView));
                    getSkipBtn(guideView).setText("" + getCountTime(guideView));
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    public static List getAdvPics(GuideView guideView) {
        return guideView.advPics;
    }
    public static ImageView[] getIndicators(GuideView guideView) {
        return guideView.mIndicators;
    }
    public static Button getConfirmBtn(GuideView guideView) {
        return guideView.confirmBtn;
    }
    public static Button getSkipBtn(GuideView guideView) {
        return guideView.skipBtn;
    }
    public static ViewGroup getIndicatorGroup(GuideView guideView) {
        return guideView.indicatorGroup;
    }
    public static int getCountTime(GuideView guideView) {
        return guideView.countTime;
    }
    /**
     * Post-decrement: returns the value before subtracting one, so callers read the new value with
     * getCountTime.
     */
    public static int decrementCountTime(GuideView guideView) {
        return guideView.countTime--;
    }

    public GuideView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets superView and advPics, both of which display relies on.
	 */
	public GuideView(Context context, ViewGroup superView) {
		super(context);
		mContext = context;
		this.superView = superView;
		advPics = new ArrayList<>();
	}

	private void initButton() {
		if (pictures.size() == 1) {
			confirmBtn.setVisibility(VISIBLE);
			skipBtn.setVisibility(GONE);
			indicatorGroup.setVisibility(GONE);
		} else {
			skipBtn.setEnabled(false);
			startCountTime();
		}
	}

	private void initView() {

		rootView = (RelativeLayout) RelativeLayout.inflate(mContext, R.layout.fragment_advertisement, null);
		mImagePager = (ViewPager) rootView.findViewById(R.id.adv_pager);
		skipBtn = (Button) rootView.findViewById(R.id.btn_skip);
		confirmBtn = (Button) rootView.findViewById(R.id.btn_confirm);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                hideView(GuideView.this);
            }
        });

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                hideView(GuideView.this);
            }
        });
		superView.addView(rootView);
	}

	private void initViewPager() {

		for (int i = 0; i < pictures.size(); i++) {
			ImageView advPic = new ImageView(mContext);
			advPic.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			advPic.setScaleType(ImageView.ScaleType.FIT_XY);
			advPic.setImageResource(pictures.get(i));
			advPics.add(advPic);
		}

		indicatorGroup = (ViewGroup) rootView.findViewById(R.id.viewGroup);
		// Indicators are sized from advPics, giving one dot per picture; the first starts selected
		// to match page 0.
		mIndicators = new ImageView[advPics.size()];

		// Gives 5 dp of space on each side of every dot; one params object is shared by all dots.
		int dotMargin = ConvertUtils.dipToPx(5.0f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dotMargin, 0, dotMargin, 0);

		for (int i = 0; i < advPics.size(); i++) {
			ImageView imageView = new ImageView(getContext());
			imageView.setLayoutParams(params);
			mIndicators[i] = imageView;
			if (i == 0) {
				mIndicators[i].setBackgroundResource(R.drawable.shape_indicator_dot_selected);
			} else {
				mIndicators[i].setBackgroundResource(R.drawable.shape_indicator_dot_default);
			}

			indicatorGroup.addView(mIndicators[i]);
		}

		mImagePager.setAdapter(new AdvAdapter(advPics));
		mImagePager.addOnPageChangeListener(new GuidePageChangeListener());
	}

	private void startCountTime() {
		int timeout = CorpConfig.GUIDE_TIMEOUT;
		// GUIDE_TIMEOUT is divided only when it is at least 2000, and the whole-second result is
		// written back, so a later guide reads it as seconds and does not divide again. Example:
		// 5000 becomes 5 here and in the config.
		if (timeout > 0 && timeout / 1000 > 1) {
			timeout /= 1000;
			CorpConfig.GUIDE_TIMEOUT = timeout;
		}
		this.countTime = timeout;
		// One is added because the first message, sent at once, decrements before showing the
		// number, so the first text equals timeout. A timeout of 0 or less enables the skip button
		// on the first message.
		this.countTime++;
		handler.sendEmptyMessage(0);
	}

	/**
	 * Order matters: initViewPager finds the dot group inside rootView built by initView, and
	 * initButton uses indicatorGroup set by initViewPager.
	 */
	public void display() {
		initView();
		initViewPager();
		initButton();
	}

	private static void hideView(GuideView guideView) {
        guideView.hide();
    }
	private void hide(){
        superView.removeView(rootView);
    }

	public void setPictures(ArrayList<Integer> pictures) {
		this.pictures = pictures;
	}

    /**
     * Only valid after hide, because addView throws if rootView still has a parent.
     */
    public void show() {
        superView.addView(rootView);
    }

    public final class AdvAdapter extends PagerAdapter {
		private List<View> views = null;

		public AdvAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			((ViewPager) view).removeView(views.get(position));

		}

		@Override
		public void finishUpdate(ViewGroup container) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Page views are the list's own objects, added on demand and removed in destroyItem;
			// the view itself is the page key that isViewFromObject compares by identity.
			view.addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}
	}

	public final class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		private GuidePageChangeListener() {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The modulo keeps the index within the dot array for any position.
			int index = position % getAdvPics(GuideView.this).size();

			for (int i = 0; i < getIndicators(GuideView.this).length; i++) {
                getIndicators(GuideView.this)[index].setBackgroundResource(R.drawable.shape_indicator_dot_selected);
                if (index != i) {
                    getIndicators(GuideView.this)[i].setBackgroundResource(R.drawable.shape_indicator_dot_default);
                }
            }

			// Only the last page shows the confirm button; moving back hides it and restores skip
			// and the dots.
			if (index == getIndicators(GuideView.this).length - 1) {
                getConfirmBtn(GuideView.this).setVisibility(VISIBLE);
                getSkipBtn(GuideView.this).setVisibility(GONE);
                getIndicatorGroup(GuideView.this).setVisibility(GONE);
            } else {
                getConfirmBtn(GuideView.this).setVisibility(GONE);
                getSkipBtn(GuideView.this).setVisibility(VISIBLE);
                getIndicatorGroup(GuideView.this).setVisibility(VISIBLE);
            }
		}
	}
}
