package com.selvetix.group.corpfoundation.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities in creation order. MainApplication pushes each activity in
 * onActivityCreated and removes it in onActivityDestroyed, so the last element is the newest.
 */
public class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    private ActivityStack() {
    }

    public static ActivityStack Instance() {
        return INSTANCE;
    }

    public synchronized void push(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The most recently created activity still alive, or null when there is none.
     */
    public synchronized Activity curr() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * A copy in creation order; callers may reorder it without touching the stack.
     */
    public synchronized List<Activity> all() {
        return new ArrayList<>(activities);
    }

    /**
     * Takes the activity off the stack and, when finish is true, finishes it.
     */
    public void pop(Activity activity, boolean finish) {
        if (activity == null) {
            return;
        }
        remove(activity);
        if (finish && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every activity on the stack, newest first, and empties it.
     */
    public void finishAll() {
        List<Activity> list = all();
        synchronized (this) {
            activities.clear();
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            Activity activity = list.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
