package com.selvetix.group.ui.widget;

import android.animation.ValueAnimator;

/**
 * Animation对象封装类
 */
class Task {
    /**
     * Every hook is empty, so a subclass overrides only the animation steps it needs.
     */
    public Task() {
    }

    /**
     * 开始动画
     */
    public void start() {
    }

    /**
     * 动画对应的view刷新
     *
     * @param animator           ValueAnimator对象
     * @param animatedFraction   动画完成度
     */
    public void update(ValueAnimator animator, float animatedFraction) {
    }

    /**
     * 动画完成
     */
    public void finish() {
    }
}
