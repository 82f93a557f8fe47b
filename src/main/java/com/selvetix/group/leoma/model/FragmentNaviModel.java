/*
 * Parameter object describing one fragment switch: the fragment to add, show and hide, the
 * fragments to remove and the animation values. Everything is set in the constructor and there are
 * no setters. Any argument may be null since nothing is checked, and the list and array are stored
 * and returned as the caller's own objects.
 */
package com.selvetix.group.leoma.model;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * 切换模型，作为方法传递参数使用
 */
public class FragmentNaviModel {
    private Fragment fragmentToAdd;
    private Fragment fragmentToShow;
    private Fragment fragmentToHide;
    private ArrayList<Fragment> fragmentToRemove;
    private int[] animates;

    public FragmentNaviModel(Fragment fragmentToAdd, Fragment fragmentToShow, Fragment fragmentToHide, ArrayList<Fragment> fragmentToRemove, int[] animates) {
        this.fragmentToAdd = fragmentToAdd;
        this.fragmentToShow = fragmentToShow;
        this.fragmentToHide = fragmentToHide;
        this.fragmentToRemove = fragmentToRemove;
        this.animates = animates;
    }

    public int[] getAnimates() {
        return animates;
    }

    public Fragment getFragmentToAdd() {
        return fragmentToAdd;
    }

    public Fragment getFragmentToHide() {
        return fragmentToHide;
    }

    public ArrayList<Fragment> getFragmentToRemove() {
        return fragmentToRemove;
    }

    public Fragment getFragmentToShow() {
        return fragmentToShow;
    }
}
