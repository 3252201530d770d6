/*
 * Makes the content view follow the visible window area, since adjustResize does not act in full
 * screen. The constructor hooks a global layout listener on the content's first child. When the
 * visible height changes, the child's height is set and a new layout is requested.
 */
package com.elmevo.elevator;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

//全屏时 adjustResize 无效：软键盘弹出或收起时，让内容的高度跟随可见区域
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {
        // Must run after setContentView: with no child this is null and the next line throws.
        mChildOfContent = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: root 1920 and visible 1000 differ by 920, above 480, so the height becomes
            // 1000; visible 1800 differs by 120, so the height returns to 1920.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // 软键盘占去较大部分屏幕
                frameLayoutParams.height = usableHeightNow;
            } else {
                // 软键盘已收起
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            // Starts at 0, so the first layout with a nonzero visible height always resizes.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
