/*
 * A full-screen picture gallery overlay that is placed over an activity's content view and can be
 * closed again. It keeps three image views for the previous, current and next picture in the
 * exhibitor, and loads only the pictures beside currentIndex. As a drag goes on, the three views
 * rotate. A touch is either a tap, which closes the gallery, or a slide, which drags the pictures
 * and then snaps to a picture in endSlide. Animations run as chains of Task objects through
 * valueAnimator, and touches are ignored while the inAnime flag is set. The static showExhibitor
 * builds one shared instance. The first display waits until the centre bitmap has loaded, because
 * its fitted size drives the zoom in from the rectangle in the config.
 */
package com.selvetix.group.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpTaskDispatcher;
import com.selvetix.group.corpfoundation.base.MyContextWrapper;
import com.selvetix.group.corpfoundation.utils.ConvertUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.model.dto.ExhibitionObject;
import com.selvetix.group.model.dto.Rect;
import com.selvetix.group.ui.activity.BaseCorpActivity;
import com.selvetix.group.ui.activity.BaseCorpWebActivity;
import com.selvetix.group.ui.fragment.WebViewComponent;
import com.selvetix.group.util.AppUtils;
import com.selvetix.htkjtrip.R;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CorpPicExhibitionView {
    private TextView descLabel;
    private BaseCorpActivity mactivity;
    /**
     * The x position of the previous move event, so that touchMove hands slide the change since
     * that event rather than the distance from the touch-down point.
     */
    private float lastX;
    private ViewGroup decorView;
    private RelativeLayout rootView;
    private TextView indexLabel;

    /**
     * pics is the list returned by the config and holds currentIndex's picture in
     * exhibitor.second; picSize must be refreshed after each removal from pics.
     */
    private ArrayList<String> pics;
    private int picSize;
    private int currentIndex;
    /**
     * first sits one screen width to the left, second in the centre and third one screen width to
     * the right; slides and deletes reassign these three slots.
     */
    private Exhibitor exhibitor;

    private static final int IMG_MARGIN = ConvertUtils.dipToPx(27.5f);
    /**
     * viewWidth and viewHeight give the box each picture is fitted into: the screen width minus
     * both side margins, and the screen height minus the top margin and 28dp. They are computed
     * once from Config when the class loads.
     */
    private static final float viewWidth = Config.ScreenWidth - IMG_MARGIN * 2;
    private static final float viewHeight = Config.ScreenHeight - IMG_MARGIN - ConvertUtils.dipToPx(28f);

    private Button deleteBtn;

    private static CorpPicExhibitionView instance;

    /**
     * Holds the left and top translation of the centre image, with its scale in both width and
     * height; show zooms from this state and exit zooms back to it.
     */
    private Rect scaleRect;

    private ExhibitionObject config;

    /**
     * inAnime is true while an animation chain started with that flag runs, and touches are then
     * swallowed; sliding runs from the moment a drag passes SLIDE_MIN until endSlide or a cancel.
     * The delete button ignores clicks in both states.
     */
    private boolean inAnime, sliding;

    private float downX;
    private static final int EventTypeClick = 0;
    private static final int EventTypeSlide = 1;
    private static final int EventTypePop = 2;

    private static final int EventTypeNone = 100;

    /**
     * Reset to a click on each accepted touch-down and switched to a slide once the threshold is
     * passed; only these two values are handled on release.
     */
    private int eventType;

    private static final int SLIDE_MIN = ConvertUtils.dipToPx(5f);

    /**
     * inEvent spans one accepted gesture from down to up or cancel; exhibitorUpdating keeps slide
     * from rotating the views again before a rotation has finished.
     */
    private boolean inEvent, exhibitorUpdating;

    /**
     * Only the three image views are created here; initView must run before commonInit, because
     * commonInit uses the inflated views.
     */
    private CorpPicExhibitionView(BaseCorpActivity activity) {
        mactivity = activity;
        exhibitor = new Exhibitor(activity);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inAnime || sliding) return;

                // When the config names a delete function, a call to it is run in the current web
                // activity's loading web view; for example, a function onDel with index 2 and key
                // k runs onDel(2, "k").
                if (!TextUtils.isEmpty(config.getDeleteApi())) {
                    Activity activity = CorpEngine.currentActivity();
                    WebViewComponent webViewComponent = null;
                    if (activity instanceof BaseCorpWebActivity) {
                        webViewComponent = ((BaseCorpWebActivity) activity).getLoadingWebView();
                    }
                    if (webViewComponent != null) {
                        webViewComponent.executeJS(config.getDeleteApi() + "(" + currentIndex + ", \"" + config.getKey() + "\")", null);
                    }
                }
                // With one picture left the gallery closes instead of animating a neighbour in.
                if (picSize <= 1) {
                    exit();
                } else {
                    // Two chained 300ms tasks run with touches blocked. First the centre picture
                    // moves up by a full screen height, then a neighbour slides into the centre.
                    Task move = new Task() {
                        public void update(ValueAnimator animation, float offset) {
                            exhibitor.second.setTranslationY(-Config.ScreenHeight * offset);
                        }
                    };
                    // When the current picture is the last one, the left neighbour slides in;
                    // otherwise the right one does. Example with 5 pictures at index 4: after
                    // removal picSize is 4, currentIndex becomes 3, and first loads index 2. At
                    // index 1, the index stays 1 and now names the old third picture, and the new
                    // third loads index 2.
                    Task delete = replaceExhibitor(currentIndex + 1 == picSize, new Runnable() {
                        @Override
                        public void run() {
                            pics.remove(currentIndex);
                            picSize = pics.size();
                            if (currentIndex == picSize) {
                                currentIndex--;
                                displayImg(exhibitor.first, currentIndex - 1, false);
                            } else {
                                displayImg(exhibitor.third, currentIndex + 1, false);
                            }
                            updateIndex();
                        }
                    });
                    valueAnimator(300, true, move, delete);
                }
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // During an animation every event is consumed, but up and cancel still clear the
                // gesture flags so that the next touch-down is accepted.
                if (inAnime) {
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        inEvent = false;
                        sliding = false;
                    }
                    return true;
                }
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return touchBegin(motionEvent);
                    case MotionEvent.ACTION_MOVE:
                        return touchMove(motionEvent);
                    case MotionEvent.ACTION_UP:
                        return touchEnd(motionEvent);
                    case MotionEvent.ACTION_CANCEL:
                        // A cancel snaps an unfinished slide like a release does, but is never
                        // treated as a tap, so the gallery stays open.
                        if (inEvent && eventType == EventTypeSlide) {
                            endSlide();
                        }
                        inEvent = false;
                        sliding = false;
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private boolean touchBegin(MotionEvent event) {
        // A second touch-down during an open gesture returns false; on Android this means the view
        // receives no further events of that new gesture.
        if (inEvent) return false;
        downX = event.getX();
        eventType = EventTypeClick;

        inEvent = true;
        return true;
    }

    /**
     * Before the threshold is reached only lastX is tracked, so the threshold distance never moves
     * the pictures. Example: down at 100 and SLIDE_MIN of 10px; a move to 112 starts the slide,
     * and a following move to 118 slides by 6.
     */
    private boolean touchMove(MotionEvent motionEvent) {
        if (!inEvent) return false;
        if (eventType == EventTypeSlide) {
            float dx = motionEvent.getX() - lastX;
            lastX = motionEvent.getX();
            // No sliding past the last or the first picture
            if (dx < 0. && currentIndex >= picSize - 1)
                return false;
            else if (dx > 0. && currentIndex <= 0)
                return false;

            slide(dx);
        } else {
            lastX = motionEvent.getX();
            if ((Math.abs(lastX - downX)) > SLIDE_MIN) {
                eventType = EventTypeSlide;
                sliding = true;
            }
        }
        return true;
    }

    private boolean touchEnd(MotionEvent motionEvent) {
        if (!inEvent) return false;
        switch (eventType) {
            case EventTypeClick:
                // A touch released without passing SLIDE_MIN closes the gallery.
                exit();
                break;
            case EventTypeSlide:
                endSlide();
                break;
        }
        inEvent = false;
        return true;
    }

    /**
     * A drag of at least a fifth of viewWidth moves on to the neighbour. Example with viewWidth
     * 1000: a translation of -250 passes -200 and goes to the next picture. After the rotation,
     * offset is the new centre's translation, and the snap animates it to 0. The duration scales
     * with the distance left from a full screen width; with a screen width of 1000, offset 750
     * gives 75ms and offset 0 gives 300ms.
     */
    private void endSlide() {
        sliding = false;
        boolean toNext = false, toPrev = false;
        if (exhibitor.second.getTranslationX() <= -(viewWidth * 1.0 / 5.)) {
            toNext = true;
        }
        if (exhibitor.second.getTranslationX() >= viewWidth * 1.0 / 5.) {
            toPrev = true;
        }
        if (toNext || toPrev) {
            updateExhibitor(toPrev);
        }
        final float offset = exhibitor.second.getTranslationX();
        exhibitor.first.setTranslationX(offset - Config.ScreenWidth);
        exhibitor.third.setTranslationX(offset + Config.ScreenWidth);
        final boolean next = toNext, previous = toPrev;
        // This chain does not set inAnime, so touches still arrive during the snap. If a new drag
        // starts, the animation is ended early and the remaining frames change nothing.
        Task slideEnd = new Task() {
            @Override
            public void update(ValueAnimator animation, float offs) {
                if (sliding) {
                    if (offs < 1.0) {
                        animation.end();
                    }
                    return;
                }
                float value = offset * (1f - offs);
                exhibitor.second.setTranslationX(value);
                if (previous) {
                    exhibitor.third.setTranslationX(Config.ScreenWidth + value);
                } else if (next) {
                    exhibitor.first.setTranslationX(value - Config.ScreenWidth);
                } else {
                    exhibitor.first.setTranslationX(value - Config.ScreenWidth);
                    exhibitor.third.setTranslationX(Config.ScreenWidth + value);
                }
                // On the last frame, the view that stayed still is placed at its side slot.
                if (value == 0) {
                    if (next) {
                        exhibitor.third.setTranslationX(Config.ScreenWidth);
                    } else if (previous) {
                        exhibitor.first.setTranslationX(-Config.ScreenWidth);
                    }
                }
            }
        };
        valueAnimator((long) ((Config.ScreenWidth - Math.abs(offset)) * 300f / Config.ScreenWidth), false, slideEnd);
    }

    /**
     * The neighbours are kept exactly one screen width from the centre. When one of them comes
     * within 2 times IMG_MARGIN of the screen edge, the views are rotated mid-drag. Example with
     * IMG_MARGIN 80px: first at -150 (at or above -160) rotates toward the previous picture.
     */
    private void slide(float offset) {
        exhibitor.second.setTranslationX(exhibitor.second.getTranslationX() + offset);
        exhibitor.first.setTranslationX(exhibitor.second.getTranslationX() - Config.ScreenWidth);
        exhibitor.third.setTranslationX(exhibitor.second.getTranslationX() + Config.ScreenWidth);
        if (!exhibitorUpdating) {
            boolean toPrev = exhibitor.first.getTranslationX() >= -2 * IMG_MARGIN;
            boolean toNext = exhibitor.third.getTranslationX() <= 2 * IMG_MARGIN;
            if (toPrev || toNext) {
                exhibitorUpdating = true;
                updateExhibitor(toPrev);
            }
        }
    }

    private void updateExhibitor(boolean toPrev) {
        // displayImg ignores an index outside the list, so at the ends the view rotated in keeps
        // whatever it showed before.
        int index = currentIndex + (toPrev ? -1 : 1);
        currentIndex = index;
        // Rotate the three image views so that the middle one shows the new current picture
        if (toPrev) {
            ImageView oldFirst = exhibitor.first;
            ImageView view = exhibitor.first = exhibitor.third;
            exhibitor.third = exhibitor.second;
            exhibitor.second = oldFirst;
            displayImg(view, index - 1, false);
        } else {
            ImageView oldThird = exhibitor.third;
            ImageView view = exhibitor.third = exhibitor.first;
            exhibitor.first = exhibitor.second;
            exhibitor.second = oldThird;
            displayImg(view, index + 1, false);
        }
        updateIndex();
        exhibitorUpdating = false;
    }

    /**
     * Reverses the show animation: over 500ms the overlay fades out while the centre picture moves
     * and scales toward scaleRect, and then the overlay is removed. The Leoma handler is removed
     * at once, not when the animation ends.
     */
    private void exit() {
        Task exit = new Task() {
            @Override
            public void update(ValueAnimator animation, float value) {
                rootView.setAlpha(1f - value);
                exhibitor.second.setTranslationX(scaleRect.getLeft() * value);
                exhibitor.second.setTranslationY(scaleRect.getTop() * value);
                exhibitor.second.setScaleX((scaleRect.getWidth() - 1f) * value + 1);
                exhibitor.second.setScaleY((scaleRect.getWidth() - 1f) * value + 1);
            }

            public void finish() {
                hide();
            }
        };
        valueAnimator(true, exit);
        Leoma.getInstance().removeHandlerFromMap("NativeScene.photo_gallery");
    }

    /**
     * During the animation the chosen neighbour's translation shrinks toward 0, so it slides into
     * the centre. On finish, the old centre view takes that side slot, one screen width away and
     * with its vertical offset reset. The neighbour becomes the centre view, and the callback runs
     * after this swap.
     */
    private Task replaceExhibitor(final boolean left, final Runnable callback) {
        return new Task() {
            public void update(ValueAnimator animation, float value) {
                if (left) {
                    exhibitor.first.setTranslationX(exhibitor.first.getTranslationX() * (1f - value));
                } else {
                    exhibitor.third.setTranslationX(exhibitor.third.getTranslationX() * (1f - value));
                }
            }

            public void finish() {
                ImageView imgV = (left) ? exhibitor.first : exhibitor.third;
                if (left) {
                    exhibitor.first = exhibitor.second;
                } else {
                    exhibitor.third = exhibitor.second;
                }
                exhibitor.second.setTranslationX((left) ? -Config.ScreenWidth : Config.ScreenWidth);
                exhibitor.second.setTranslationY(0);
                exhibitor.second = imgV;

                if (callback != null) {
                    callback.run();
                }
            }
        };
    }

    private void valueAnimator(boolean inAnime, final Task... tasks) {
        valueAnimator(500, inAnime, tasks);
    }

    private void valueAnimator(long duration, boolean inAnime, final Task... tasks) {
        valueAnimator(0f, 1f, duration, inAnime, 0, tasks);
    }

    /**
     * Runs tasks[done] on its own animator and starts the next task with done+1 when it ends, so
     * all tasks share the same range and duration and play one after another. The inAnime
     * parameter hides the field. When the parameter is true, the field is set as the first task
     * starts and cleared after the last one ends. A null or empty array runs nothing and leaves
     * the flag alone, and a null entry still takes its full duration.
     */
    private void valueAnimator(final float startValue, final float endValue, final long duration, final boolean inAnime, final int done, final Task... tasks) {
        if (tasks == null) {
            return;
        }
        int rest = tasks.length - done;
        if (rest <= 0) {
            return;
        }
        final Task task = tasks[done];
        final int remain = rest - 1;
        ValueAnimator anime = ValueAnimator.ofFloat(startValue, endValue);
        anime.setDuration(duration);
        anime.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (Float) valueAnimator.getAnimatedValue();
                if (task != null) {
                    task.update(valueAnimator, value);
                }
            }
        });
        anime.addListener(new MAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (task != null) {
                    task.finish();
                }
                if (remain == 0) {
                    if (inAnime) {
                        CorpPicExhibitionView.this.inAnime = false;
                    }
                } else {
                    valueAnimator(startValue, endValue, duration, inAnime, done + 1, tasks);
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {
                if (done == 0 && inAnime) {
                    CorpPicExhibitionView.this.inAnime = true;
                }
                if (task != null) {
                    task.start();
                }
            }
        });
        anime.start();
    }

    /**
     * The centre view is added last, so it draws above its neighbours in the RelativeLayout.
     */
    private void initView() {
        rootView = (RelativeLayout) RelativeLayout.inflate(mactivity, R.layout.pic_exhibition_layout, null);
        indexLabel = (TextView) rootView.findViewById(R.id.index_label);
        deleteBtn = (Button) rootView.findViewById(R.id.delete_btn);
        descLabel = (TextView) rootView.findViewById(R.id.desc_label);
        rootView.addView(exhibitor.first);
        rootView.addView(exhibitor.third);
        rootView.addView(exhibitor.second);
        setListeners();
    }

    /**
     * Sets up the gallery for a new config and clears gesture and animation flags. The centre view
     * loads with the center flag, so its bitmap triggers show. The description label appears only
     * for exhibit type 1.
     */
    private void commonInit() {
        pics = config.getPicUrls();
        picSize = pics.size();

        currentIndex = config.getCurrentIndex();

        deleteBtn.setVisibility(View.GONE);

        descLabel.setVisibility((config.getExhibitType() == 1) ? View.VISIBLE : View.GONE);

        deleteBtn.setText(MyContextWrapper.getContextWrapper().getResources().getString(R.string.delete));

        inEvent = false;
        exhibitorUpdating = false;
        inAnime = false;

        generateImgView(exhibitor.second, 0);
        generateImgView(exhibitor.first, -1);
        generateImgView(exhibitor.third, 1);

        updateIndex();
    }

    /**
     * The overlay starts fully transparent for the fade-in, and is moved into the activity's
     * content frame when it has a different parent or none.
     */
    private void updateView() {
        rootView.setAlpha(0);
        ViewGroup decorView = (ViewGroup) mactivity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView != null) {
            if (rootView.getParent() == null || (rootView.getParent() != null && rootView.getParent() != decorView)) {
                if (rootView.getParent() != null) {
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                }
                this.decorView = decorView;
                decorView.addView(rootView);
            }
        }
    }

    /**
     * Computes the translation and scale at which the fitted centre image covers the config's
     * offset rectangle; imgWidth and imgHeight must already have been set by the centre bitmap
     * load. The scale is the larger of the two size ratios. For example, a 900 by 600 image with a
     * 300 by 150 offset gives ratios 1/3 and 1/4, so 1/3. The (1 - scale)/2 terms correct for
     * scaling around the view's centre, and IMG_MARGIN cancels the layout margin.
     */
    private void initShowOffset() {
        float leftImg = (viewWidth - imgWidth) / 2;
        float topImg = (viewHeight - imgHeight) / 2;
        float scaleSrc = Math.max(config.getOffset().getWidth() / imgWidth, config.getOffset().getHeight() / imgHeight);
        float left = config.getOffset().getLeft() - scaleSrc * leftImg - viewWidth * (1f - scaleSrc) / 2 - IMG_MARGIN;
        float top = config.getOffset().getTop() - scaleSrc * topImg - viewHeight * (1f - scaleSrc) / 2 - IMG_MARGIN;
        scaleRect = new Rect(left, top, scaleSrc, scaleSrc);
        exhibitor.second.setScaleX(scaleSrc);
        exhibitor.second.setScaleY(scaleSrc);
        exhibitor.second.setTranslationX(left);
        exhibitor.second.setTranslationY(top);
    }

    private void show() {
        // Runs only when the overlay is not attached or is nearly transparent. It then fades in
        // and zooms from scaleRect to full size over 500ms, with touches blocked.
        if (!isShown() || rootView.getAlpha() <= 0.1) {
            CorpTaskDispatcher.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updateView();
                    initShowOffset();
                    Task show = new Task() {
                        @Override
                        public void update(ValueAnimator animation, float offset) {
                            rootView.setAlpha(offset);
                            exhibitor.second.setTranslationX(scaleRect.getLeft() - scaleRect.getLeft() * offset);
                            exhibitor.second.setTranslationY(scaleRect.getTop() - scaleRect.getTop() * offset);
                            exhibitor.second.setScaleX(scaleRect.getWidth() * (1f - offset) + offset);
                            exhibitor.second.setScaleY(scaleRect.getWidth() * (1f - offset) + offset);
                        }
                    };

                    valueAnimator(true, show);
                }
            });
        }
    }

    private void hide() {

        // The overlay is removed only if its parent is still the content view recorded when it was
        // attached.
        if (isShown()) {
            CorpTaskDispatcher.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (rootView.getParent() == decorView) {
                        decorView.removeView(rootView);
                    }
                }
            });
        }
    }

    private boolean isShown() {
        return rootView != null && rootView.getParent() != null && rootView.getParent() == decorView;
    }

    /**
     * The label is one-based, so index 0 of 5 shows 1/5. A missing or null description leaves the
     * previous text in place.
     */
    private void updateIndex() {
        indexLabel.setText((currentIndex + 1) + "/" + picSize);
        if (config.getExhibitType() == 1 && config.getDescriptions() != null) {
            if (currentIndex < config.getDescriptions().size()) {
                String s = (String) config.getDescriptions().get(currentIndex);
                if (s != null) {
                    descLabel.setText(s);
                }
            }
        }
    }

    /**
     * Fills the layout inside the margins above the delete button, places the view offset screen
     * widths sideways, and loads the picture at currentIndex plus offset.
     */
    private void generateImgView(ImageView imgView, int offset) {
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lps.setMargins(IMG_MARGIN, IMG_MARGIN, IMG_MARGIN, IMG_MARGIN);
        lps.addRule(RelativeLayout.ABOVE, R.id.delete_btn);
        imgView.setLayoutParams(lps);
        imgView.setBackgroundResource(com.ctrip.ct.corpdebug.R.color.transparent);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setTranslationX(Config.ScreenWidth * offset);
        displayImg(imgView, currentIndex + offset, offset == 0);
    }

    /**
     * An empty URL removes the Leoma handler and loads nothing. A view that already shows an image
     * gets the placeholder first. The fetch goes through CorpTaskDispatcher.httpPost, asking for a
     * bitmap sized to the view box. The result is applied through runOnUIThread only while the
     * view's tag still matches.
     */
    private void displayImg(final ImageView imgView, int index, final boolean center) {
        if (index >= picSize || index < 0) return;
        final String url = pics.get(index);
        if (TextUtils.isEmpty(url)) {
            Leoma.getInstance().removeHandlerFromMap("NativeScene.photo_gallery");
            return;
        }
        if (imgView.getDrawable() != null) {
            imgView.setImageResource(R.drawable.pic_default);
        }
        // The tag lets a pending load notice that the view has been given another picture
        final int tag = ++loadTag;
        imgView.setTag(tag);
        CorpTaskDispatcher.httpPost(new Runnable() {
            @Override
            public void run() {
                // Checking the tag before fetching skips pictures that were replaced before their
                // turn came.
                if (tag != (Integer) imgView.getTag()) {
                    Leoma.getInstance().removeHandlerFromMap("NativeScene.photo_gallery");
                    return;
                }

                final Bitmap bitmap = AppUtils.getWebImg(url, viewWidth, viewHeight);
                if (bitmap != null && tag == (Integer) imgView.getTag()) {
                    CorpTaskDispatcher.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tag != (Integer) imgView.getTag()) return;
                            imgView.setImageBitmap(bitmap);
                            if (center) {
                                // Fits the centre bitmap into the box. Example: a 2000 by 1000
                                // bitmap in a 1000 by 1500 box gives vs = 2, so imgWidth is 1000
                                // and imgHeight is 500.
                                float vs = Math.max(bitmap.getWidth() / viewWidth, bitmap.getHeight() / viewHeight);
                                imgWidth = bitmap.getWidth() / vs;
                                imgHeight = bitmap.getHeight() / vs;
                                show();
                            }
                        }
                    });
                } else {
                    Leoma.getInstance().removeHandlerFromMap("NativeScene.photo_gallery");
                }
            }
        });
    }

    private float imgWidth;
    private float imgHeight;
    /**
     * Grows with each load request, so each request's tag differs from those before it.
     */
    private int loadTag;

    /**
     * One shared instance is kept per activity: another activity gets its own views. A null config
     * is replaced with an empty one, and any current display is removed before the new config is
     * applied. commonInit starts the loads, and show() follows once the centre picture arrives.
     */
    public static CorpPicExhibitionView showExhibitor(BaseCorpActivity activity, ExhibitionObject eConfig) {
        if (eConfig == null) {
            eConfig = new ExhibitionObject();
        }

        if (instance != null && instance.mactivity != activity) {
            instance.hide();
            instance = null;
        }
        if (instance == null) {
            instance = new CorpPicExhibitionView(activity);
            instance.initView();
        }
        if (instance.isShown()) {
            instance.hide();
        }
        // The new config replaces the old one before commonInit reads it.
        instance.config = eConfig;
        instance.commonInit();
        return instance;
    }

    /**
     * Drops the shared instance when its activity is destroyed, so that activity is not kept.
     */
    public static void release(BaseCorpActivity activity) {
        if (instance != null && instance.mactivity == activity) {
            instance = null;
        }
    }

    /**
     * Does nothing when no instance exists; otherwise closes with the exit animation.
     */
    public static void hideExhibitor() {
        if (instance == null) return;
        instance.exit();
    }

    public static boolean isShowing(BaseCorpActivity activity) {
        if (instance == null) {
            return false;
        }
        // A null activity matches an instance whose activity is not null; otherwise the given
        // activity must be the instance's own.
        if (!((activity == null && instance.mactivity != null) || (activity != null && activity == instance.mactivity))) {
            return false;
        }
        return instance.isShown();
    }
}
