/*
 * Records a user's tap as an XPath-like string and sends it as an analytics event. after()
 * receives the Activity and MotionEvent, stores the decor view in currentView, copies the event
 * and calls ubtUserActionTracker. That method builds the path at once through
 * TrackerTask.getClickXPath, then runs the task, whose doInBackground checks the sampling switch
 * and sends the path with the current page name. A path is built only for ACTION_UP. The view
 * holding android.R.id.content is found first, then a depth-first hit test from its parent
 * collects one segment per view containing the touch point, and the innermost view adds its title
 * and coordinates.
 */
package com.ctrip.ubt.mobile;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ctrip.fx.ubt.missile.client.MethodWrapper;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.PxDipUtil;
import com.ctrip.ubt.mobile.util.SystemUtil;
import com.ctrip.ubt.mobile.util.TaskUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hooked in through MethodWrapper: after() expects sender to be an Activity and object[0] a
 * MotionEvent. Any other types throw inside after() and are only logged. The hit search runs on
 * the calling (main) thread, where the view hierarchy may be read; the event send runs off it.
 */
public class UBTUserActionTracker implements MethodWrapper {

    /**
     * Root of every click path; a result equal to this bare prefix means no segment was added, and
     * the event is not sent.
     */
    public final static String userActionPrefixPath = "//CTRIP_ANDROID_VIEW/PhoneWindow";
    private static final String tag = "UBTUserActionTracker";
    /**
     * Holds the decor view of the last Activity passed to after(); it is static, so all instances
     * share it and each call replaces it.
     */
    public static View currentView;

    @Override
    public void after(Map<String, Object> map, Object obj, Object sender, Object... object) {
        try {
            // A null sender casts to null and is caught by the check below; a sender that is not
            // an Activity throws ClassCastException, which the outer catch logs.
            Activity mActivity = (Activity) sender;
            WeakReference<Activity> mRefActivity = new WeakReference<>((Activity) sender);
            if (mActivity == null || mRefActivity.get() == null) {
                LogCatUtil.d(tag, "Activity is null, so break.");
                return;
            }

            currentView = mRefActivity.get().getWindow().getDecorView();
            // The framework recycles the MotionEvent after dispatch. A copy is taken because the
            // event is handed on to a background task.
            MotionEvent motionEvent = MotionEvent.obtain((MotionEvent) object[0]);
            // The path is computed inside this call on the current thread, so the view hierarchy
            // is read here and not from the background task.
            ubtUserActionTracker(mActivity.getWindow().getDecorView(), motionEvent);

        } catch (Throwable t) {
            LogCatUtil.e(tag, t.getLocalizedMessage(), t);
        }
    }

    /**
     * Builds the click path synchronously, then hands the task and a model carrying the same view
     * and event to TaskUtils.executeAsyncTask; any failure is logged and swallowed.
     */
    public void ubtUserActionTracker(View mView, MotionEvent motionEvent) {
        try {
            TrackerTask task = new TrackerTask();
            task.clickPath = task.getClickXPath(mView, motionEvent);
            TaskUtils.executeAsyncTask(task, new TrackerModle(mView, motionEvent));
        } catch (Throwable e) {
            LogCatUtil.e("UBTUserActionTracker", SystemUtil.getStackTrace(e));
        }
    }

    @Override
    public Map<String, Object> before(Object obj, Object... object) {
        LogCatUtil.i(tag, "invoke before method.");
        // Only logs; nothing is computed before the hooked call.
        return null;
    }


    /**
     * Pairs the hit view with the path builder; the fields are read through the static accessors.
     */
    public static class ViewInfoPath {
        private View view;
        private StringBuilder viewPath;

        public ViewInfoPath(View view, StringBuilder viewPath) {
            this.view = view;
            this.viewPath = viewPath;
        }

        public ViewInfoPath() {
        }

        public static View getView(ViewInfoPath obj) {
            return obj.view;
        }

        public static StringBuilder getViewPath(ViewInfoPath obj) {
            return obj.viewPath;
        }
    }


    /**
     * Argument passed to the background task; its constructor is private, so only the enclosing
     * class creates it.
     */
    public static class TrackerModle {

        private View view;
        private MotionEvent event;

        private TrackerModle(View view, MotionEvent event) {
            this.view = view;
            this.event = event;
        }

        public MotionEvent getMotionEvent() {
            return event;
        }

        public View getView() {
            return view;
        }
    }


    public static class TrackerTask extends AsyncTask<TrackerModle, Void, Boolean> {

        /**
         * Set by ubtUserActionTracker before the task executes, so doInBackground reads a finished
         * string.
         */
        private String clickPath;

        private TrackerTask() {
        }

        @Override
        public Boolean doInBackground(final TrackerModle... args) {
            try {
                if (args.length >= 1) {
                    // Sampling gate: true when the stored random value 1..100 is at most the
                    // T_ACT_TRACK weight, so the default weight 0 sends nothing.
                    if (DispatcherContext.getInstance().switchActionTrack()) {
                        String clickPath = this.clickPath;
                        Map<String, Object> contextProperty = new HashMap<String, Object>(4);
                        // 若增加不合法点击的过滤，在getClickXPath方法内修改
                        if (!UBTUserActionTracker.userActionPrefixPath.equals(clickPath)) {
                            contextProperty.put("path", clickPath);
                            contextProperty.put("page", getPage());
                            LogCatUtil.d(tag, contextProperty.toString());
                            UBTMobileAgent.getInstance().sendEvent("ubt.action", "", "auto", contextProperty);
                        }
                    }
                }
            } catch (Exception ex) {
                LogCatUtil.e(tag, ex.getMessage(), ex);
                return Boolean.FALSE;
            }
            // TRUE also when the switch is off or the path is filtered; FALSE only when building
            // the map or sending threw.
            return Boolean.TRUE;
        }

        private String getClickXPath(View mView, MotionEvent mMotionEvent) {
            StringBuilder xPath = new StringBuilder();
            xPath.append(userActionPrefixPath);
            try {
                int eventX;
                int eventY;
                int[] viewCoord = new int[2];
                eventX = (int) mMotionEvent.getRawX();
                eventY = (int) mMotionEvent.getRawY();
                // Only the finger-up of a gesture produces a path; every other action returns the
                // bare prefix.
                if (mMotionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Falls back to the decor view itself when no android.R.id.content is found,
                    // and then no DecorView segment is added.
                    View mDecorView = filterUnuseView(mView);
                    if (mDecorView == null) {
                        LogCatUtil.e(tag, "Can't find the content view, so using decorView instead!");
                        mDecorView = mView;
                    }
                    if (mDecorView != mView) {
                        xPath.append("/").append("DecorView");
                    }
                    // The root segment is named after the starting view's class; for example, a
                    // FrameLayout parent of the content view gives
                    // //CTRIP_ANDROID_VIEW/PhoneWindow/DecorView/FrameLayout followed by deeper
                    // segments.
                    ViewInfoPath searchResult = searchClickViewAndPath(mDecorView, mMotionEvent, new StringBuilder(), mDecorView.getClass().getSimpleName());
                    if (searchResult != null) {
                        View searchClickView = ViewInfoPath.getView(searchResult);
                        xPath.append(ViewInfoPath.getViewPath(searchResult).toString());
                        if (searchClickView != null) {
                            searchClickView.getLocationOnScreen(viewCoord);
                            // append title
                            xPath.append(getViewTitle(searchClickView));
                            // x and y are the raw screen point, and rx and ry are its offset from
                            // the hit view's top-left, each converted by PxDipUtil.formatPxToDip;
                            // for example, a touch at (300, 500) px on a view placed at (250, 420)
                            // gives rx 50 and ry 80 px before conversion.
                            xPath.append(String.format("[@x=%d][@y=%d][@rx=%d][@ry=%d]", PxDipUtil.formatPxToDip(eventX), PxDipUtil.formatPxToDip(eventY), PxDipUtil.formatPxToDip(eventX - viewCoord[0]), PxDipUtil.formatPxToDip(eventY - viewCoord[1])));
                        }
                    }
                }
            } catch (Throwable e) {
                LogCatUtil.e(tag, e.getMessage());
            }
            return xPath.toString();
        }

        /**
         * Reads the "page" entry of UBTMobileAgent's current page map, or returns an empty string
         * when that map is null.
         */
        private String getPage() {
            Map<String, String> currentPageMap = UBTMobileAgent.getInstance().getCurrentPage();
            if (currentPageMap != null) {
                return currentPageMap.get("page");
            }

            return "";
        }

        /**
         * Hit test in screen coordinates with both edges inclusive: a visible view at x 100 with
         * width 50 accepts raw x from 100 to 150. Invisible or gone views, and any failure to read
         * the position, count as misses.
         */
        private boolean isInView(View mView, MotionEvent mMotionEvent) {
            if (mView == null) {
                return false;
            }
            if (mView.getVisibility() == View.INVISIBLE || mView.getVisibility() == View.GONE) {
                return false;
            }
            float eventX;
            float eventY;
            int viewX;
            int viewY;
            int viewWidth;
            int viewHeight;

            try {
                // Get the touch point on screen
                eventX = mMotionEvent.getRawX();
                eventY = mMotionEvent.getRawY();

                //get view's coord and size
                int[] viewCoord = new int[2];
                mView.getLocationOnScreen(viewCoord);
                viewX = viewCoord[0];
                viewY = viewCoord[1];
                viewWidth = mView.getWidth();
                viewHeight = mView.getHeight();
            } catch (Throwable t) {
                LogCatUtil.e(tag, t.getMessage());
                return false;
            }

            if (eventX < viewX || eventX > (viewX + viewWidth) || eventY < viewY || eventY > (viewY + viewHeight)) {
                return false;
            }
            return true;
        }

        private ViewInfoPath searchClickViewAndPath(View mView, MotionEvent mMotionEvent, StringBuilder viewPath, String idbIndex) {

            if (mView == null) {
                return null;
            }

            try {
                ViewInfoPath viewInfoPath = null;
                if (isInView(mView, mMotionEvent)) {
                    viewPath.append("/").append(idbIndex);

                    int id = mView.getId();
                    if (id != View.NO_ID) {
                        viewPath.append(String.format("[@id=%d]", id));
                    }
                    if (mView instanceof ViewGroup) {
                        ViewGroup mViewGroup = (ViewGroup) mView;
                        int viewChildrenCnt = mViewGroup.getChildCount();

                        // depth-first search, topmost child first
                        for (int i = viewChildrenCnt - 1; i >= 0; i--) {

                            View subView = mViewGroup.getChildAt(i);
                            String iDBIndexName = subView.getClass().getSimpleName();
                            // The 1-based index is added only when siblings exist; for example,
                            // the child at i=2 of three becomes Button[3], while a lone child gets
                            // no index.
                            if (viewChildrenCnt > 1)
                                iDBIndexName += "[" + (i + 1) + "]";

                            viewInfoPath = searchClickViewAndPath(subView, mMotionEvent, viewPath, iDBIndexName);
                            if (viewInfoPath != null) {
                                return viewInfoPath;
                            }
                        }
                    }

                    // No child contains the point, or this is a leaf, so this view is the
                    // innermost hit.
                    viewInfoPath = new ViewInfoPath(mView, viewPath);
                }
                return viewInfoPath;
            } catch (Throwable e) {
                LogCatUtil.e(tag, e.getMessage());
            }
            return null;
        }

        /**
         * Breadth-first walk from the decor view for the first child whose id is
         * android.R.id.content. Returns that child's parent, which becomes the root of the hit
         * search, or null when no such child exists.
         */
        private View filterUnuseView(View mDecorView) {
            List<View> idbMgrQueue = new ArrayList<>();
            idbMgrQueue.add(mDecorView);
            while (!idbMgrQueue.isEmpty()) {
                View subView = idbMgrQueue.remove(0);
                if (!(subView instanceof ViewGroup)) {
                    continue;
                }

                ViewGroup mViewGroup = (ViewGroup) subView;
                int viewChildrenCnt = mViewGroup.getChildCount();
                for (int i = 0; i < viewChildrenCnt; i++) {
                    View childView = mViewGroup.getChildAt(i);
                    if (childView.getId() == android.R.id.content) {
                        return (View) childView.getParent();
                    }
                    idbMgrQueue.add(childView);
                }
            }

            return null;
        }


        /**
         * EditText is tested first because it is also a TextView and its hint, not its text, is
         * used; a Button is a TextView too. Empty text yields an empty string, so no title segment
         * is appended.
         */
        public String getViewTitle(View mView) {
            String tip = "";

            if (mView instanceof EditText) {
                tip = String.valueOf(((EditText) mView).getHint());
            } else if (mView instanceof TextView || mView instanceof Button) {
                tip = String.valueOf(((TextView) mView).getText());
            }
            if (!TextUtils.isEmpty(tip)) {
                return String.format("[@title=%s]", tip);
            }
            return tip;
        }


    }
}
