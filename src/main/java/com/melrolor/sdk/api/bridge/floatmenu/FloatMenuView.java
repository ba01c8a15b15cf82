/*
 * Shows a draggable floating logo as a panel window over an Activity, with a pop-out menu of four
 * items whose clicks reach a MenuClickListener as codes 100 to 103. The constructor adds the view
 * to the WindowManager and hides it at once. show() makes it opaque and starts a 3-second Timer
 * whose task posts msgHide to this view's Handler, which dims the logo, swaps in an edge image and
 * closes the menu. Touches cancel that task, drag the window by rewriting layoutParams.x/y, and on
 * release slide it to the nearer side. dockedRight, layoutParams and autoHideArmed are shared by
 * the touch code, the handler and the configuration callback; release() detaches the window and
 * stops the timer and queued messages.
 */
package com.melrolor.sdk.api.bridge.floatmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ResourceUtil;
import com.melrolor.sdk.api.widget.BadgeView;

import java.util.Timer;
import java.util.TimerTask;

public class FloatMenuView extends FrameLayout implements View.OnTouchListener {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private int screenWidth, screenHeight;
    private Context context;

    private ImageView logoView;
    private FrameLayout logoContainer;
    private LinearLayout menuLayout;
    private TextView accountView, feedbackView, shareView,gzhView;

    /**
     * True after the last release landed on the right half. It picks the right-side edge image,
     * the right-side margins and the slide direction, and a rotation moves x to the new
     * screenWidth.
     */
    private boolean dockedRight;
    /**
     * Where inside the touched view the finger went down, in view-local pixels. Subtracting these
     * from raw screen coordinates keeps that grab point under the finger while dragging; they are
     * zeroed on release.
     */
    private float touchDownX, touchDownY;
    /**
     * Set once a move passes the 3 px threshold and cleared on the next ACTION_DOWN. The root
     * view's click listener reads it so a drag does not also toggle the menu.
     */
    private boolean dragging;

    public FloatMenuView(Activity activity, final MenuClickListener listener) {
        super(activity);
        init(activity, listener);
    }

    private void init(Activity activity, final MenuClickListener listener) {
        this.context = activity;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        layoutParams = new WindowManager.LayoutParams();
        // Uses a translucent-capable format so the alpha changes to 0.7 and 1 can show through to
        // the activity.
        layoutParams.format = PixelFormat.RGBA_8888;
        // 设置flag
        int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // 不能抢占聚焦点
        flags = flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags = flags;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 0;
        // Starts at the left edge, a third of the way down; on a 1920 px tall display that is y =
        // 640.
        layoutParams.y = screenHeight / 3;
        // TYPE_APPLICATION_PANEL requires the activity's window token set on the next line; the
        // decor view must already be attached, or the token is null and addView fails.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.token = activity.getWindow().getDecorView().getWindowToken();
        //添加subView
        View subView = createView(activity, listener);
        addView(subView);
        // The view is added to the window before hide() runs, so later updateViewLayout calls have
        // a window to update.
        windowManager.addView(this, layoutParams);
        hideTimer = new Timer();
        // autoHideArmed is still false here, so the msgHide this posts changes nothing; only the
        // view itself becomes GONE until show() is called.
        hide();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the display size because width and height swap on rotation. A right-docked view
        // is moved to x = screenWidth so it stays on the new right edge, while a left-docked one
        // keeps its x and y. Both orientation cases do the same. Any other orientation value
        // leaves the params as they were but still pushes them to the window.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        int x = layoutParams.x;
        int y = layoutParams.y;

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (dockedRight) {
                    layoutParams.x = screenWidth;
                    layoutParams.y = y;
                } else {
                    layoutParams.x = x;
                    layoutParams.y = y;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (dockedRight) {
                    layoutParams.x = screenWidth;
                    layoutParams.y = y;
                } else {
                    layoutParams.x = x;
                    layoutParams.y = y;
                }
                break;
        }
        windowManager.updateViewLayout(this, layoutParams);
    }

    private Handler handler = new Handler() {
        // Runs on the thread that built the view and performs every deferred window change: the
        // auto-hide from the timer and the 5 ms slide steps queued by onTouch and by itself.
        public void handleMessage(android.os.Message msg) {
            if (msg.what == msgHide) {
                //隐藏
                if (autoHideArmed) {
                    autoHideArmed = false;
                    if (dockedRight) {
                        logoView.setImageResource(ResourceUtil.getDrawableId(context, "gz_menu_logo_right"));
                    } else {
                        logoView.setImageResource(ResourceUtil.getDrawableId(context, "gz_menu_logo_left"));
                    }

                    layoutParams.alpha=0.7f;
                    windowManager.updateViewLayout(FloatMenuView.this,layoutParams);
                    applyDockLayout(dockedRight);
                    menuLayout.setVisibility(GONE);
                }
            } else if (msg.what == msgSlideLeft) {
                // Moves 10 px left every 5 ms while x is above 0. Example: from x = 95 it takes
                // ten steps to reach -5, and the next tick stops the loop.
                int x = layoutParams.x;
                if (x > 0) {
                    // Drops any queued right step so the two slide loops cannot pull against each
                    // other.
                    handler.removeMessages(msgSlideRight);
                    layoutParams.x = x - 10;
                    windowManager.updateViewLayout(FloatMenuView.this, layoutParams);
                    handler.sendEmptyMessageDelayed(msgSlideLeft, 5);
                } else {
                    handler.removeMessages(msgSlideLeft);
                }
            } else if (msg.what == msgSlideRight) {
                // Moves 10 px right every 5 ms until x reaches screenWidth. The stop value is
                // screenWidth itself, not screenWidth minus the view's width.
                int x = layoutParams.x;
                if (x < screenWidth) {
                    layoutParams.x = x + 10;
                    windowManager.updateViewLayout(FloatMenuView.this, layoutParams);
                    handler.sendEmptyMessageDelayed(msgSlideRight, 5);
                } else {
                    handler.removeMessages(msgSlideRight);
                }
            }
            super.handleMessage(msg);
        }

        ;
    };
    /**
     * Message codes for this view's own handler. They are separate from the 100 to 103 item codes
     * given to MenuClickListener.
     */
    private final int msgHide = 100, msgSlideLeft = 102, msgSlideRight = 103;

    /**
     * Inflates the layout and finds its children by resource name through ResourceUtil. Each menu
     * item closes the menu and reports its own code: account 100, feedback 101, share 102, gzh
     * 103. The inflated root becomes both the drag target and the menu toggle.
     */
    private View createView(Context context, final MenuClickListener listener) {
        View view = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "gz_widget_float_view"),
                null);
        logoContainer = (FrameLayout) view.findViewById(ResourceUtil.getId(context, "gz_fl_float"));
        logoView = (ImageView) view.findViewById(ResourceUtil.getId(context, "gz_iv_float_logo"));
        menuLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(context, "gz_ll_menu"));
        accountView = (TextView) view.findViewById(ResourceUtil.getId(context, "gz_tv_account"));
        accountView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(GONE);
                listener.onMenuClick(100);
            }
        });
        feedbackView = (TextView) view.findViewById(ResourceUtil.getId(context, "gz_tv_feedback"));
        shareView = (TextView) view.findViewById(ResourceUtil.getId(context, "gz_tv_share"));
        gzhView = (TextView) view.findViewById(ResourceUtil.getId(context, "gz_tv_gzh"));
        feedbackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(GONE);
                listener.onMenuClick(101);
            }
        });
        shareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(GONE);
                listener.onMenuClick(102);
            }
        });
        gzhView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(GONE);
                listener.onMenuClick(103);
            }
        });
        // The touch listener sits on the inflated root rather than on FloatMenuView, so getX/getY
        // in onTouch are relative to that root.
        view.setOnTouchListener(this);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A release after a drag still produces a click, because onTouch returns false.
                // The dragging flag turns that click into a no-op.
                if (!dragging) {
                    if (menuLayout.getVisibility() == VISIBLE) {
                        menuLayout.setVisibility(GONE);
                    } else {
                        menuLayout.setVisibility(VISIBLE);
                    }
                }
            }
        });

        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Badges sit on the logo and on the account item, both starting at count 0; setBadgeText
        // keeps their counts equal.
        logoBadge = new BadgeView(context).setBadgeLayout(10, 10, Gravity.RIGHT| Gravity.TOP,4)
                .setHiddenVisibility(View.GONE)
                .setBadgeCount(0)
                .setBadgeMode(1)
                .bindTarget(logoView);
        accountBadge = new BadgeView(context).setBadgeLayout(10, 10, Gravity.RIGHT| Gravity.TOP,4)
                .setHiddenVisibility(View.GONE)
                .setBadgeCount(0)
                .setBadgeMode(1)
                .bindTarget(accountView);

        return view;
    }

    private Timer hideTimer;
    private TimerTask hideTask;

    private BadgeView logoBadge, accountBadge;

    /**
     * Sets one count on both badges, so the logo and the account item always show the same number.
     */
    public void setBadgeText(int count) {
        if (logoBadge != null) {
            logoBadge.setBadgeCount(count);
        }
        if (accountBadge != null) {
            accountBadge.setBadgeCount(count);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event cancels the pending hide task; ACTION_UP and ACTION_CANCEL arm a new
        // one.
        cancelAutoHide();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();

                // Pressing restores the full logo at alpha 1, undoing the dimmed edge look the
                // auto-hide applies.
                logoView.setImageResource(ResourceUtil.getDrawableId(context, "gz_menu_logo"));
                layoutParams.alpha=1f;
                windowManager.updateViewLayout(this, layoutParams);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // A move of more than 3 px on either axis starts the drag; from then on the logo
                // follows the finger, as the view-local position stays at the grab point.
                if (dragging || Math.abs(touchDownX - moveX) > 3 || Math.abs(touchDownY - moveY) > 3) {
                    dragging = true;
                    // Places the window so the grab point follows the finger. Example: raw x 500
                    // with touchDownX 30 gives window x 470.
                    layoutParams.x = (int) (x - touchDownX);
                    layoutParams.y = (int) (y - touchDownY);
                    windowManager.updateViewLayout(this, layoutParams);
                    menuLayout.setVisibility(GONE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The side is decided from the window's left x, not its centre. With screenWidth
                // 1080, x = 540 docks right and x = 539 docks left.
                if (layoutParams.x >= screenWidth / 2) {
                    dockedRight = true;
                    // The opposite slide is removed before the new one starts, so a quick second
                    // release reverses the direction cleanly.
                    handler.removeMessages(msgSlideLeft);
                    handler.sendEmptyMessageDelayed(msgSlideRight,5);
                } else {
                    dockedRight = false;
                    handler.removeMessages(msgSlideRight);
                    handler.sendEmptyMessageDelayed(msgSlideLeft,5);
                }
                logoView.setImageResource(ResourceUtil.getDrawableId(context, "gz_menu_logo"));
                applyDockLayout(dockedRight);
                // Re-arms the 3 s countdown; the logo dims only if no further touch arrives before
                // it fires.
                scheduleAutoHide();
                touchDownY = 0;
                touchDownX = 0;
                break;
            default:
                break;
        }
        // Returning false lets the root view's own touch handling continue, which is what delivers
        // the click used to toggle the menu.
        return false;
    }

    /**
     * Cancels only the TimerTask; the Timer thread stays alive for scheduleAutoHide to reuse.
     */
    private void cancelAutoHide() {
        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }
    }

    /**
     * removeViewImmediate detaches the window synchronously. windowManager is set to null only
     * when that succeeds; any exception is printed and dropped.
     */
    private void removeFromWindow() {
        try {
            windowManager.removeViewImmediate(this);
            windowManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives item codes 100 to 103 from the four menu entries.
     */
    public interface MenuClickListener {
        void onMenuClick(int item);
    }

    /**
     * Hides the whole view and posts msgHide, which dims the logo and closes the menu only if an
     * auto-hide was armed. It then drops the pending timer task.
     */
    public void hide() {
        setVisibility(GONE);
        android.os.Message message = handler.obtainMessage();
        message.what = msgHide;
        handler.sendMessage(message);
        cancelAutoHide();
    }

    /**
     * Does nothing if the view is already visible. Otherwise it shows the full logo at alpha 1 and
     * starts the 3 s auto-hide countdown.
     */
    public void show() {
        if (getVisibility()!=VISIBLE){
            setVisibility(VISIBLE);
            logoView.setImageResource(ResourceUtil.getDrawableId(context, "gz_menu_logo"));
            layoutParams.alpha=1f;
            windowManager.updateViewLayout(this, layoutParams);
            scheduleAutoHide();
        }
    }

    private boolean autoHideArmed;

    /**
     * Aligns the logo and its container to the docked side and sets the item margins. On the
     * right, items get 4 dp each side and the gzh item 48 dp on its right. On the left, items get
     * 5 dp, and the account item 48 dp on its left. The casts require the account view's parent to
     * be a FrameLayout and the other three items' parent to be a LinearLayout. Values are
     * truncated to whole pixels, so 48 dp at density 3 is 144 px.
     */
    private void applyDockLayout(boolean rightDock) {
        if (rightDock) {
            FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) this.logoView.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            this.logoView.setLayoutParams(params);

           FrameLayout.LayoutParams  flParamslogo = ( FrameLayout.LayoutParams) this.logoContainer.getLayoutParams();

            flParamslogo.gravity = Gravity.RIGHT;

            this.logoContainer.setLayoutParams(flParamslogo);

            int margingLeft= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,4,context.getResources().getDisplayMetrics());
            int margingLeftLeft= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48, context.getResources().getDisplayMetrics());

            //账号
            FrameLayout.LayoutParams  mLayoutParamsAccountView = ( FrameLayout.LayoutParams) this.accountView.getLayoutParams();
            mLayoutParamsAccountView.rightMargin = margingLeft;
            mLayoutParamsAccountView.leftMargin = margingLeft;
            this.accountView.setLayoutParams(mLayoutParamsAccountView);

            //反馈
            LinearLayout.LayoutParams  mLayoutParamsfeedbackView = ( LinearLayout.LayoutParams) this.feedbackView.getLayoutParams();
            mLayoutParamsfeedbackView.rightMargin = margingLeft;
            mLayoutParamsfeedbackView.leftMargin = margingLeft;
            this.feedbackView.setLayoutParams(mLayoutParamsfeedbackView);
            //分享
            LinearLayout.LayoutParams  mLayoutParamsshareView = ( LinearLayout.LayoutParams) this.shareView.getLayoutParams();
            mLayoutParamsshareView.rightMargin = margingLeft;
            mLayoutParamsshareView.leftMargin = margingLeft;
            this.shareView.setLayoutParams(mLayoutParamsshareView);

            //公众号
            LinearLayout.LayoutParams  mLayoutParamsgzhView = ( LinearLayout.LayoutParams) this.gzhView.getLayoutParams();
            mLayoutParamsgzhView.rightMargin = margingLeftLeft;
            mLayoutParamsgzhView.leftMargin = margingLeft;
            this.gzhView.setLayoutParams(mLayoutParamsgzhView);
        } else {
            FrameLayout.LayoutParams  params1= (FrameLayout.LayoutParams) this.logoView.getLayoutParams();
            params1.setMargins(0,0,0,0);
            params1.gravity = Gravity.LEFT;
            this.logoView.setLayoutParams(params1);

            FrameLayout.LayoutParams  flParamslogo = ( FrameLayout.LayoutParams) this.logoContainer.getLayoutParams();
            flParamslogo.gravity = Gravity.LEFT;
            this.logoContainer.setLayoutParams(flParamslogo);
            int margingLeft= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,5,context.getResources().getDisplayMetrics());
            int margingLeftLeft= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48,context.getResources().getDisplayMetrics());
            //账号
            FrameLayout.LayoutParams  mLayoutParamsAccountView = ( FrameLayout.LayoutParams) this.accountView.getLayoutParams();
            mLayoutParamsAccountView.leftMargin = margingLeftLeft;
            mLayoutParamsAccountView.rightMargin = margingLeft;
            this.accountView.setLayoutParams(mLayoutParamsAccountView);

            //反馈
            LinearLayout.LayoutParams  mLayoutParamsfeedbackView = ( LinearLayout.LayoutParams) this.feedbackView.getLayoutParams();
            mLayoutParamsfeedbackView.rightMargin = margingLeft;
            mLayoutParamsfeedbackView.leftMargin = margingLeft;
            this.feedbackView.setLayoutParams(mLayoutParamsfeedbackView);
            //分享
            LinearLayout.LayoutParams  mLayoutParamsshareView = ( LinearLayout.LayoutParams) this.shareView.getLayoutParams();
            mLayoutParamsshareView.rightMargin = margingLeft;
            mLayoutParamsshareView.leftMargin = margingLeft;
            this.shareView.setLayoutParams(mLayoutParamsshareView);

            //公众号
            LinearLayout.LayoutParams  mLayoutParamsgzhView = ( LinearLayout.LayoutParams) this.gzhView.getLayoutParams();
            mLayoutParamsgzhView.rightMargin = margingLeft;
            mLayoutParamsgzhView.leftMargin = margingLeft;
            this.gzhView.setLayoutParams(mLayoutParamsgzhView);

        }
    }

    /**
     * Replaces any pending task with a new TimerTask, because a cancelled task cannot be scheduled
     * again. It fires after 3000 ms and then every 3000 ms on the Timer's thread, posting msgHide
     * so the UI change runs on the handler's thread. Only the first delivery has an effect, since
     * the handler clears autoHideArmed.
     */
    private void scheduleAutoHide() {
        autoHideArmed=true;
        if (hideTask != null) {
            try {
                hideTask.cancel();
                hideTask = null;
            } catch (Exception e) {
            }
        }
        hideTask = new TimerTask() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                message.what = msgHide;
                handler.sendMessage(message);
            }
        };
        if (autoHideArmed) {
            hideTimer.schedule(hideTask, 3000, 3000);
        }
    }

    /**
     * hide() posts a msgHide before the window is removed. Clearing the handler queue after
     * removal also discards that message and any slide steps still queued.
     */
    public void release() {
        hide();
        removeFromWindow();
        cancelAutoHide();
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        try {
            // drop pending hide/slide messages so they don't touch the released window
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
    }

}
