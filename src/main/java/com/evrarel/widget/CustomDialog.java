/*
 * Builds a card-style dialog by inflating one layout and adding it straight to the WindowManager
 * as a full-screen application panel. Builder setters fill in the title, icon, message, custom
 * view, list and buttons. Then show() posts a runnable on the activity's decor view that attaches
 * the view and starts the appear animation. Dismissing goes through dismissDelayed, which starts
 * the disappear animation. At its end, the shared animation listener posts the window removal and
 * runs the clicked button's listener. The fields animating, dismissAfterAnim and pendingListener
 * carry state between these asynchronous steps.
 */
package com.evrarel.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrarel.appkit.R;
import com.evrarel.frame.SimpleListeners;
import com.evrarel.frame.util.Util;
import com.evrarel.graphics.drawables.LollipopDrawablesCompat;

public class CustomDialog implements View.OnClickListener, View.OnKeyListener {

    public View parentPanel;
    public CardView cardView;
    public LinearLayout middlePanel;
    public TextView titleView;
    public TextView messageView;
    public ScrollView scrollView;

    private View decorView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    /**
     * Package-private so that CheckedItemClickListener and CheckedStateArrayAdapter can read and
     * set row check states on it.
     */
    ListView listView;

    private View dialogView;
    private TextView okButton;
    private TextView cancelButton;
    private TextView middleButton;
    private View animView;
    private View panelLayout;
    /**
     * When true, the back key dismisses the dialog (see onKey).
     */
    private boolean cancelable;
    /**
     * The button listener chosen in onClick. It runs, with a null view, only after the disappear
     * animation ends.
     */
    private View.OnClickListener pendingListener;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private View.OnClickListener middleListener;
    private PopupWindow.OnDismissListener dismissListener;
    private Activity activity;
    private Animation appearAnimation;
    private Animation disappearAnimation;
    private Animation fadeInAnimation;
    private View topPanel;
    private ImageView iconView;

    /**
     * Zero or less means no explicit style, and init then resolves one from the theme.
     */
    private int styleRes;
    /**
     * When set, the end of the appear animation puts the dim background behind the card and fades
     * it in.
     */
    private boolean dimOnShow = true;
    /**
     * Set when the disappear animation starts and cleared when any animation ends. While it is
     * true, dismissDelayed posts nothing, so repeated dismiss calls do not restart the animation.
     */
    private boolean animating = false;
    /**
     * Records a dismiss that was asked for while the dialog was not yet attached. The end of the
     * appear animation honours it, using dismissAfterAnimDelay as the delay.
     */
    private boolean dismissAfterAnim = false;
    private long dismissAfterAnimDelay;
    /**
     * When true, a click on dialogView itself, the full-screen area around the card, dismisses the
     * dialog.
     */
    private boolean canceledOnTouchOutside = false;

    public CustomDialog(Activity activity) {
        this.activity = activity;
        init();
    }

    public CustomDialog(Activity activity, int styleRes) {
        this.activity = activity;
        this.styleRes = styleRes;
        init();
    }

    private View findViewById(int id) {
        return dialogView.findViewById(id);
    }

    /**
     * Posting defers the window removal to a later pass of the message loop, instead of removing
     * the view inside the animation callback.
     */
    private void postDismiss() {
        dialogView.post(dismissRunnable);
    }

    /**
     * The parent is non-null only between WindowManager.addView and removeView.
     */
    private boolean isAttachedToWindow() {
        return dialogView != null && dialogView.getParent() != null;
    }

    /**
     * Shared by both animations. The end of each animation decides the next step by comparing it
     * with appearAnimation or disappearAnimation.
     */
    private SimpleListeners.SimpleAnimListener animListener = new SimpleListeners.SimpleAnimListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;

            if (animation == appearAnimation) {
                if (dimOnShow) {
                    panelLayout.setBackgroundResource(R.drawable.dim_dialog_background_holo_light);
                    panelLayout.startAnimation(fadeInAnimation);
                    cardView.invalidate();
                }

                // a dismiss requested before the dialog was attached is carried out once the
                // animation is done, after the delay it asked for
                if (dismissAfterAnim) {
                    dismissDelayed(dismissAfterAnimDelay);
                }
            }
            else if (animation == disappearAnimation) {
                // Removal is queued first, then the pending button listener runs. The listener is
                // then cleared so that a later dismissal does not call it a second time.
                postDismiss();
                if(pendingListener != null){
                    pendingListener.onClick(null);
                }
                pendingListener = null;
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Only the disappear animation marks the dialog as animating. This is what makes
            // dismissDelayed ignore requests until that animation finishes.
            if (animation == disappearAnimation) {
                animating = true;
            }
        }

    };

    public Context getContext(){
        // The activity is used when present. Otherwise it falls back to the decor view's context,
        // which is set by show().
        return activity == null ? decorView.getContext() : activity;
    }

    public CustomDialog setNegativeButton(int stringId, View.OnClickListener listener) {
        return setNegativeButton(getContext().getString(stringId), listener);
    }

    /**
     * A null drawable hides the icon, and it hides the whole top panel only when the title is also
     * empty. A real drawable shows the panel and removes the title's padding.
     */
    public CustomDialog setIcon(Drawable drawable) {
        if (drawable == null) {
            iconView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(titleView.getText())) {
                topPanel.setVisibility(View.GONE);
            }
        } else {
            iconView.setImageDrawable(drawable);
            iconView.setVisibility(View.VISIBLE);
            titleView.setPadding(0, 0, 0, 0);
            iconView.setAdjustViewBounds(true);
            topPanel.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public CustomDialog setView(View view) {
        return setView(view, false);
    }

    public CustomDialog setView(View view, boolean isSuitContent) {
        return setView(view, isSuitContent, false);
    }

    /**
     * With removeCardStyle, the card becomes transparent, flat and square, so only the supplied
     * view is visible. With isSuitContent, the card wraps its content instead of keeping the width
     * computed in init.
     */
    public CustomDialog setView(View view, boolean isSuitContent, boolean removeCardStyle) {
        if (removeCardStyle) {
            cardView.setBackgroundColor(Color.TRANSPARENT);
            cardView.setCardBackgroundColor(Color.TRANSPARENT);
            cardView.setPreventCornerOverlap(false);
            cardView.setCardElevation(0f);
            cardView.setRadius(0f);
        }

        // Earlier children of the middle panel are dropped, so the new view replaces any content
        // that was previously set there.
        middlePanel.removeAllViews();
        middlePanel.setVisibility(View.VISIBLE);
        // Height 0 with weight 1 makes the view fill the panel's height rather than measure its
        // own.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        middlePanel.addView(view, lp);

        // The middle panel itself gets weight 1, so it takes the card's height left over after the
        // title and buttons.
        lp = (LinearLayout.LayoutParams) middlePanel.getLayoutParams();
        lp.weight = 1;

        if (isSuitContent) {
            ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cardView.setLayoutParams(layoutParams);
        }
        return this;
    }

    /**
     * Shows the adapter's rows in single-choice mode in place of the message. The given listener
     * receives row clicks directly, and a row click does not dismiss the dialog.
     */
    public CustomDialog setAdapter(BaseAdapter adapter,final int currChoice, final AdapterView.OnItemClickListener listener) {
        middlePanel.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        middlePanel.setLayoutParams(lp);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        listView.setLayoutParams(lp);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(listener);
        listView.setVisibility(View.VISIBLE);

        messageView.setVisibility(View.GONE);
        listView.setAdapter(adapter);

        // A value of -1 or below leaves every row unchecked. For example, currChoice 2 scrolls to
        // row 2 and checks it.
        if (currChoice > -1) {
            listView.setSelection(currChoice);
            listView.setItemChecked(currChoice, true);
        }

        return this;
    }

    public CustomDialog setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    /**
     * An empty or null message only hides the message view. The middle panel keeps its current
     * visibility.
     */
    public CustomDialog setMessage(CharSequence msg) {
        if(TextUtils.isEmpty(msg)) {
            messageView.setVisibility(View.GONE);
        } else {

            messageView.setVisibility(View.VISIBLE);
            middlePanel.setVisibility(View.VISIBLE);
            messageView.setText(msg);

            // long messages are limited to 40% of the screen height and scroll
            final Point screenSize = Util.getScreenSize((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
            // For example, a 1920-pixel-tall screen gives maxHeight 768. A message that measures
            // 768 or more then fixes the scroll view at 768 pixels and scrolls inside it.
            final int maxHeight = (int) (screenSize.y * 0.4);

            // Measured at the card width set in init, so the height matches the width the text
            // will wrap to.
            int widthSpec = View.MeasureSpec
                    .makeMeasureSpec(cardView.getLayoutParams().width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            messageView.measure(widthSpec, heightSpec);

            if (messageView.getMeasuredHeight() >= maxHeight) {
                scrollView.getLayoutParams().height = maxHeight;
            }
        }

        return this;
    }

    public CustomDialog setNegativeButton(@Nullable CharSequence text, @Nullable View.OnClickListener listener) {
        return setNegativeButton(text, listener, true);
    }

    /**
     * Empty text hides the button, and text is shown in upper case. When isDismiss is true or the
     * listener is null, the listener is kept and run after the dialog closes. Otherwise it
     * replaces the button's click handler: the dialog's onClick then never sees that button, the
     * dialog is not dismissed, and the listener receives the button view at once.
     */
    public CustomDialog setNegativeButton(@Nullable CharSequence text, @Nullable View.OnClickListener listener, boolean isDismiss) {
        if(!TextUtils.isEmpty(text)) {
            cancelButton.setText(text.toString().toUpperCase());
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        if (isDismiss || listener == null) {
            cancelListener = listener;
        } else {
            cancelButton.setOnClickListener(listener);
        }

        return this;
    }

    /**
     * The top panel is hidden only when the title is empty and no icon drawable is set.
     */
    public CustomDialog setTitle(String title) {

        if (TextUtils.isEmpty(title) && iconView.getDrawable() == null) {
            topPanel.setVisibility(View.GONE);
        } else {
            topPanel.setVisibility(View.VISIBLE);
        }

        titleView.setText(title);
        return this;
    }

    public CustomDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public CustomDialog setSingleChoiceItems(final CharSequence[] items,final int currChoice, final AdapterView.OnItemClickListener listener) {
        return setSingleChoiceItems(items, currChoice, null, listener, true);
    }

    /**
     * Null items leave the dialog unchanged. Otherwise this builds an inline adapter whose rows
     * are CheckedTextViews, and passes it to setAdapter with the same choice and listener.
     */
    public CustomDialog setSingleChoiceItems(final CharSequence[] items,
                                             final int currChoice, final Drawable[] icons, final AdapterView.OnItemClickListener listener, final boolean showCheck) {
        return items == null ? this : setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView textView = null;
                // A new row is built only when there is no view to recycle. Reused rows keep their
                // padding, height and check mark, and only get new text and an icon here.
                if (convertView == null) {
                    final Context context = getContext();
                    final Resources res = context.getResources();
                    int padding = res.getDimensionPixelSize(R.dimen.custom_dialog_single_choice_checked_mark_padding);
                    int height = res.getDimensionPixelSize(R.dimen.custom_dialog_single_choice_checked_mark_height);

                    textView = new CheckedTextView(getContext());
                    // With showCheck false, a transparent mark is used in place of the check box,
                    // so rows keep the same layout without a visible check.
                    textView.setCheckMarkDrawable(showCheck ? R.drawable.btn_check_material : R.drawable.transparent);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setPadding(padding, 0, padding, 0);
                    textView.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            height));
                    textView.setTextSize(20);
                    textView.setSingleLine();
                } else {
                    textView = (CheckedTextView) convertView;
                }
                textView.setText(items[position]);
                // An icons array shorter than items gives icons only to the first icons.length
                // rows. For example, 2 icons for 5 items sets icons on rows 0 and 1.
                if (icons != null && position < icons.length) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(icons[position], null, null, null);
                }
                return textView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public int getCount() {
                return items.length;
            }
        }, currChoice, listener);
    }

    /**
     * The mode is always stored in windowParams. A dialog that is already attached has its window
     * updated at once, and otherwise the mode applies at the next addView.
     */
    public void setSoftInputMode(int mode) {
        windowParams.softInputMode = mode;
        if (dialogView.getParent() != null) {
            windowManager.updateViewLayout(dialogView, windowParams);
        }
    }

    /**
     * Dismisses after the given delay in milliseconds. When the dialog is showing and not already
     * animating out, the disappear animation is posted after the delay. When the dialog is not
     * attached, the request is kept for the end of the appear animation. Because show() clears
     * that flag, the request survives only if it is made between show() and the posted attach.
     */
    public void dismissDelayed(long duration) {
        if (windowManager != null && isShowing()) {
            if (!animating) {
                dialogView.postDelayed(delayedDismissRunnable, duration);
            }
        } else {
            // Nothing is posted yet, so a show still pending finishes its appear animation and
            // then dismisses after the same delay.
            dismissAfterAnim = true;
            dismissAfterAnimDelay = duration;
        }
    }

    public CustomDialog setTitle(int resId) {
        return setTitle(getContext().getString(resId));
    }

    public CustomDialog setPositiveButton(int strId, View.OnClickListener listener) {
        return setPositiveButton(getContext().getString(strId), listener);
    }

    public CustomDialog setPositiveButton(@Nullable CharSequence value, @Nullable View.OnClickListener listener) {
        return setPositiveButton(value, listener, true);
    }

    public CustomDialog setPositiveButton(@Nullable CharSequence value, @Nullable View.OnClickListener listener, boolean isDismiss) {
        if(!TextUtils.isEmpty(value)) {
            okButton.setText(value.toString().toUpperCase());
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }

        if (isDismiss || listener == null) {
            okListener = listener;
        } else {
            okButton.setOnClickListener(listener);
        }

        return this;
    }

    public CustomDialog setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    /**
     * Inflates the layout, finds the views, wires the click and key listeners, loads the
     * animations, builds the window parameters and applies a style. CustomDialog's constructors
     * call it, and show() calls it again when windowManager is null.
     */
    public void init() {
        Resources res = getContext().getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        // Uses the shorter screen side, so the card width does not change with orientation.
        final float width = Math.min(metrics.widthPixels, metrics.heightPixels);
        final int widthDp = (int) Math.ceil(width / metrics.density);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        dialogView = inflater.inflate(R.layout.custom_dialog_holo, null);
        animView = findViewById(R.id.custom_dialog_animView);
        panelLayout = findViewById(R.id.custom_dialog_panelLayout);
        cardView = (CardView) findViewById(R.id.custom_dialog_cardview);
        parentPanel = findViewById(R.id.custom_dialog_parentPanel);
        topPanel = findViewById(R.id.custom_dialog_topPanel);
        iconView = (ImageView) findViewById(R.id.custom_dialog_icon);
        titleView = (TextView) findViewById(R.id.custom_dialog_title);


        // card width depends on the shorter screen side in dp
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        float widthValue = width - lp.leftMargin - lp.rightMargin;
        // Up to 380dp, the card spans the shorter side minus its margins. From 381dp to 500dp, it
        // uses the fixed max-width dimension. Above 500dp, it takes 70% of the shorter side. For
        // example, 1600 pixels at density 2 is 800dp, which gives ceil(1120) = 1120 pixels.
        if (widthDp > 380 && widthDp <= 500) {
            widthValue = res.getDimensionPixelSize(R.dimen.custom_dialog_max_width);
        } else if (widthDp > 500) {
            widthValue = (float) Math.ceil(width * 0.7f);
        }

        lp.width = (int) widthValue;

        listView = (ListView) findViewById(R.id.custom_dialog_list);
        messageView = (TextView) findViewById(R.id.custom_dialog_message);
        scrollView = (ScrollView) findViewById(R.id.custom_dialog_scrollView);
        middlePanel = (LinearLayout) findViewById(R.id.custom_dialog_middlePanel);
        okButton = (TextView) findViewById(R.id.custom_dialog_ok);
        middleButton = (TextView) findViewById(R.id.custom_dialog_mid_button);
        cancelButton = (TextView) findViewById(R.id.custom_dialog_cancel);
        okButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The dialog view must hold focus to receive key events, which lets onKey see the back
        // key.
        dialogView.setFocusableInTouchMode(true);
        dialogView.setFocusable(true);
        dialogView.requestFocus();
        cardView.setOnClickListener(this);
        dialogView.setOnClickListener(this);
        dialogView.setOnKeyListener(this);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeInAnimation.setDuration(300);

        appearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_dialog_appear);
        disappearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.custom_dialog_disappear);

        appearAnimation.setAnimationListener(animListener);
        disappearAnimation.setAnimationListener(animListener);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();
        // A full-screen, match-parent panel that is not touch-modal. The dialog view covers the
        // whole screen, so touches outside the card reach dialogView's click listener.
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.CENTER;
        windowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;


        // without an explicit style, fall back to the theme's customDialogStyle
        if (this.styleRes <= 0) {
            try {
                TypedValue outValue = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.customDialogStyle, outValue, true);
                this.styleRes = outValue.resourceId;
            } catch (Exception ignored) {

            }
        }

        applyStyle(this.styleRes > 0 ? this.styleRes : R.style.custom_dialog_holo_light);
    }

    public CustomDialog setMessage(int resId) {
        return setMessage(getContext().getString(resId));
    }

    @Deprecated
    public void setUnusedFlag(boolean deadInsets) {
    }

    /**
     * Stays true while the disappear animation runs, until dismissRunnable removes the view.
     */
    public boolean isShowing() {
        return dialogView != null && dialogView.getParent() != null;
    }

    /**
     * Runs later than show(), so it checks again whether the activity is finishing. Any exception
     * from addView is swallowed, and the dialog then simply stays hidden.
     */
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if ((activity == null || !activity.isFinishing())
                        && decorView != null) {
                    windowManager.addView(dialogView, windowParams);
                    animView.startAnimation(appearAnimation);
                }
            } catch (Exception ignored) {}
        }
    };

    /**
     * The dismiss listener fires only when a view was actually removed, so a second run does
     * nothing.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isAttachedToWindow()) {
                    windowManager.removeView(dialogView);
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * The dim background is cleared as soon as the card starts animating out.
     */
    private Runnable delayedDismissRunnable = new Runnable() {
        @Override
        public void run() {
            animView.startAnimation(disappearAnimation);
            panelLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    };
    /**
     * Clears any earlier dismiss request, takes the decor view from the activity on first use, and
     * posts the attach only while the dialog is not yet showing.
     */
    public synchronized CustomDialog show() {
        dismissAfterAnim = false;

        if (decorView == null) {
            decorView = activity.getWindow().getDecorView();
        }

        if ((activity == null || !activity.isFinishing())
                && decorView != null) {
            if (windowManager == null) {
                init();
            }
            if (!isShowing()) {
                decorView.post(showRunnable);
            }
        }
        return this;
    }

    /**
     * Reads the CustomDialog attributes from the given style, with a built-in default for each
     * one. All three buttons share the same flat background default. A resId of 0 changes nothing.
     */
    public void applyStyle(int resId) {
        if (resId == 0) {
            return;
        }

        final Resources res = getContext().getResources();
        final TypedArray a = getContext().obtainStyledAttributes(resId, R.styleable.CustomDialog);
        cardView.setCardBackgroundColor(a.getColor(
                R.styleable.CustomDialog_dialogFullBackgroundColor,
                ResourcesCompat.getColor(res, R.color.cardview_light_background, null)));

        cardView.setCardElevation(a.getDimension(
                R.styleable.CustomDialog_dialogCardViewElevation,
                res.getDimension(R.dimen.cardview_default_elevation)));


        titleView.setTextColor(a.getColor(
                R.styleable.CustomDialog_dialogTitleTextColor,
                ResourcesCompat.getColor(res, R.color.material_deep_teal_500, null)));
        titleView.setShadowLayer(1f, 0f, 1f, a.getColor(
                R.styleable.CustomDialog_dialogTitleShadowColor,
                ResourcesCompat.getColor(res, R.color.material_deep_teal_500, null)));

        messageView.setTextColor(a.getColor(
                R.styleable.CustomDialog_dialogMessageTextColor,
                Color.BLACK));


        cancelButton.setTextColor(a.getColor(
                R.styleable.CustomDialog_dialogLeftButtonTextColor,
                Color.BLACK));
        int defaultValue = R.drawable.background_button_flat;
        LollipopDrawablesCompat.setBackground(cancelButton, a.getResourceId(
                R.styleable.CustomDialog_dialogLeftButtonBackground, defaultValue), null);

        middleButton.setTextColor(a.getColor(
                R.styleable.CustomDialog_dialogMiddleButtonTextColor,
                Color.BLACK));
        LollipopDrawablesCompat.setBackground(middleButton, a.getResourceId(
                R.styleable.CustomDialog_dialogMiddleButtonBackground, defaultValue), null);
        okButton.setTextColor(a.getColor(
                R.styleable.CustomDialog_dialogRightButtonTextColor,
                Color.BLACK));
        LollipopDrawablesCompat.setBackground(okButton, a.getResourceId(
                R.styleable.CustomDialog_dialogRightButtonBackground, defaultValue), null);

        // The TypedArray must be recycled after its values are read.
        a.recycle();
    }

    @Deprecated
    public void setUnusedFlag2(boolean flag) {

    }

    public void dismiss() {
        dismissDelayed(0);
    }

    /**
     * dismiss() is called before pendingListener is assigned. This works because the listener is
     * only read when the disappear animation ends. Whichever button is clicked last before that
     * end supplies the listener. Clicks on the card match no branch, so they are consumed without
     * dismissing.
     */
    @Override
    public void onClick(View v) {
        if (v == okButton) {
            dismiss();
            pendingListener = okListener;
        } else if (v == cancelButton) {
            dismiss();
            pendingListener = cancelListener;
        } else if (v == middleButton) {
            dismiss();
            pendingListener = middleListener;
        } else if (v == dialogView) {
            if (canceledOnTouchOutside) {
                dismiss();
            }
        }
    }

    /**
     * Only the first ACTION_DOWN of the back key counts. When the dialog is not cancelable, false
     * is returned, so the key continues to other handlers.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            if (cancelable) {
                dismiss();
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Called by CheckedItemClickListener with the row position and its new checked state.
     */
    public interface OnMultiChoiceClickListener {
        void onItemChecked(CustomDialog dialog, int id, boolean isChecked);
    }
}
