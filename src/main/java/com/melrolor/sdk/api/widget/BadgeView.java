/*
 * A red pill-shaped counter drawn over another view. setBadgeLayout derives the text size, padding
 * and rounded background from a dp height. Every setter stores its value and then calls refresh,
 * which works out both visibility and text from the stored count, mode and hidden visibility.
 * bindTarget moves a target into a new FrameLayout so that the badge, added last, draws over it,
 * and the FrameLayout.LayoutParams from setBadgeLayout suit that container.
 */
package com.melrolor.sdk.api.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.util.DensityUtil;

/**
 * 红色圆形角标，显示白色数字。
 */
public class BadgeView extends TextView {

    /** 只显示红点 */
    private static final int MODE_DOT = 0;
    /** 显示数字 */
    private static final int MODE_NUMBER = 1;

    /**
     * A count of zero or below hides the badge, and this field starts at 0, so a new badge stays
     * hidden until a positive count is set.
     */
    private int count;
    private int mode = MODE_NUMBER;
    /**
     * Used only when the count is not positive; the default GONE means a hidden badge takes no
     * layout space.
     */
    private int hiddenVisibility = View.GONE;

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setIncludeFontPadding(false);
        // Default is a 16dp circle at the top end corner with no margin; refresh then hides it
        // because the count is still 0.
        setBadgeLayout(16, 16, Gravity.TOP | Gravity.END, 0);
        refresh();
    }

    /**
     * @param widthDp  最小宽度（dp），数字较长时变宽
     * @param heightDp 高度（dp）
     * @param gravity  在目标 view 上的位置，如 Gravity.RIGHT | Gravity.TOP
     * @param marginDp 距目标边缘的距离（dp）
     */
    public BadgeView setBadgeLayout(int widthDp, int heightDp, int gravity, int marginDp) {
        int width = dp(widthDp);
        int height = dp(heightDp);
        int margin = dp(marginDp);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, height, gravity);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
        setMinWidth(width);
        // Text is 70% of the badge height and side padding is a quarter of it, which keeps longer
        // text off the rounded ends; at density 2 a 16dp badge is 32px high, with 22.4px text and
        // 8px padding on each side.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.7f);
        setPadding(height / 4, 0, height / 4, 0);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // A radius of half the height gives a circle at minimum width and a pill once text such as
        // "99+" widens the view past it.
        background.setCornerRadius(height / 2f);
        setBackground(background);
        return this;
    }

    /**
     * @param visibility 数量为 0 时使用的可见性，如 View.GONE 或 View.INVISIBLE
     */
    public BadgeView setHiddenVisibility(int visibility) {
        this.hiddenVisibility = visibility;
        refresh();
        return this;
    }

    /**
     * 数量大于 99 显示 "99+"，不大于 0 时隐藏。
     */
    public BadgeView setBadgeCount(int count) {
        this.count = count;
        refresh();
        return this;
    }

    /**
     * @param mode 1 显示数字，0 只显示红点
     */
    public BadgeView setBadgeMode(int mode) {
        this.mode = mode;
        refresh();
        return this;
    }

    /**
     * 用一个 FrameLayout 替换 target 在父布局中的位置（同样的下标和布局参数），
     * 把 target 放进去，角标盖在其上。
     */
    public BadgeView bindTarget(View target) {
        // Detaching from an earlier container first lets the same badge be bound again, since
        // ViewGroup.addView throws for a child that still has a parent.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        FrameLayout container = new FrameLayout(getContext());
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        if (target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            // The container takes the target's slot at the same index with the target's own
            // params, so siblings keep their order; a target without a parent is wrapped but the
            // container is placed nowhere.
            int index = parent.indexOfChild(target);
            parent.removeViewAt(index);
            if (targetParams != null) {
                parent.addView(container, index, targetParams);
            } else {
                parent.addView(container, index);
            }
        }
        // With no target params the target wraps its content inside the container.
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (targetParams != null) {
            // 容器已占用 target 原来的尺寸，固定或撑满的尺寸在容器内撑满
            if (targetParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (targetParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        // The target is added before the badge so the badge draws on top.
        container.addView(target, new FrameLayout.LayoutParams(width, height));
        container.addView(this);
        return this;
    }

    private void refresh() {
        // Visibility and text are recomputed together, so the setters can be called in any order;
        // for example, count 120 in number mode shows "99+", and count 3 in dot mode shows an
        // empty red circle.
        if (count <= 0) {
            setVisibility(hiddenVisibility);
        } else {
            setVisibility(View.VISIBLE);
        }
        if (mode == MODE_DOT) {
            setText("");
        } else {
            setText(count > 99 ? "99+" : String.valueOf(count));
        }
    }

    private int dp(int value) {
        return DensityUtil.dipToPx(getResources(), value);
    }
}
