/*
 * Lists the protection types (0 none, 1 fingerprint, 2 app lock) as radio rows in a RecyclerView
 * and lets the user switch between them. onCreate reads the saved type into mProtectType, and
 * changeProtectType writes a new one back and redraws every row. Leaving the current protection
 * usually needs confirmation. For fingerprint that is a scanner dialog whose result reaches
 * TheHolder.onSuccess; for app lock it is a password check whose result reaches onActivityResult.
 * While either is pending, mTargetType holds the requested type, and it is reset to -1 once
 * applied.
 */
package com.evrarel.lib_protect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrarel.frame.DoMoFragment;
import com.evrarel.frame.util.Util;
import com.evrarel.libs_plugins.PluginUtil;
import com.evrarel.widget.CustomDialog;

public class AdvanceProtectFragment extends DoMoFragment {

    private RecyclerView mRecyclerView;
    /**
     * Type codes shown, one row each; code 1 is included only when fingerprint hardware is
     * detected.
     */
    private int[] mTypes;
    /**
     * -1 means no switch is pending; otherwise this is the type to apply once the current
     * protection is confirmed.
     */
    private int mTargetType = -1;
    /**
     * Saved protection type; each row checks its radio button when its own type equals this.
     */
    private int mProtectType = 0;
    /**
     * Scanner dialog last opened by selectType. It may be null when no scanner lock could be
     * created.
     */
    private CustomDialog mShowingDialog;

    /**
     * One list row. It also acts as the fingerprint callback handed to the scanner dialog, so a
     * successful scan lands in this class.
     */
    private class TheHolder extends RecyclerView.ViewHolder implements View.OnClickListener, FingerprintUiHelper.Callback {

        /**
         * Type code of the bound row, set in bind and read when the row is tapped.
         */
        private int type;

        private RadioButton radioButton;
        private ImageView iconView;
        private TextView titleView;
        private TextView summaryView;

        public TheHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            radioButton = (RadioButton) itemView.findViewById(android.R.id.checkbox);
            iconView = (ImageView) itemView.findViewById(android.R.id.icon);
            titleView = (TextView) itemView.findViewById(android.R.id.title);
            summaryView = (TextView) itemView.findViewById(android.R.id.summary);
        }

        public void bind(int type) {
            this.type = type;

            // After notifyDataSetChanged each row re-checks itself against mProtectType, so the
            // radio buttons follow the saved type.
            radioButton.setChecked(mProtectType == type);
            switch (type) {
                case 0:
                    titleView.setText(R.string.title_protect_none);
                    summaryView.setText(R.string.summary_protect_none);
                    iconView.setImageResource(R.drawable.icon_unlock);
                    break;
                case 1:
                    titleView.setText(R.string.title_protect_fingerprint);
                    summaryView.setText(R.string.summary_protect_by_fingerprint);
                    iconView.setImageResource(R.drawable.icon_fingerprint);
                    break;
                case 2:
                    titleView.setText(R.string.title_protect_applock);
                    summaryView.setText(R.string.summary_protect_by_applock);
                    iconView.setImageResource(R.drawable.icon_applock);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping the row that is already selected does nothing.
            if (type == mProtectType)
                return;
            // Choosing none has no prerequisite, though selectType may still ask to confirm the
            // current protection.
            if (type == 0)
                selectType(type);
            else if (type == 2) {
                // App lock can be chosen only when its package is installed and initialized.
                // Otherwise the user is sent to the market page or to the app's launcher, and the
                // type stays as it was.
                if (!PluginUtil.isAppLockInstalled(mActivity)) {
                    Util.showToastRes(mActivity, R.string.lib_protect_alert_please_install_applock);
                    Util.openMarket(mActivity, "com.evrarel.applock");

                } else if (!PluginUtil.isAppLockInitialized(mActivity)) {
                    Util.showToastRes(mActivity, R.string.lib_protect_alert_please_init_applock);
                    // Any exception while launching the app is ignored.
                    try {
                        mActivity.startActivity(mActivity.getPackageManager().getLaunchIntentForPackage("com.evrarel.applock"));

                    } catch (Exception e) {
                    }

                } else {
                    selectType(type);
                }

            } else if (type == 1) {
                // Fingerprint can be chosen only with hardware present and at least one enrolled
                // finger; otherwise an OK-only notice explains why.
                if (!Utils.isFingerprintReady(mActivity)) {
                    CustomDialog cd = new CustomDialog(mActivity);
                    cd.setMessage(mActivity.getString(R.string.lib_protect_alert_please_enrolled_fingerprint_first, mActivity.getString(R.string.title_protect_fingerprint)));
                    cd.setCancelable(true)
                            .setPositiveButton(android.R.string.ok, null).show();

                } else {
                    selectType(type);
                }
            }

        }

        /**
         * Switches to the given type directly, or first asks the user to confirm
         * with the current protection; returns false while that confirmation is pending.
         */
        private boolean selectType(int type) {
            boolean result = true;

            // From none, the switch is applied at once.
            if (mProtectType == 0) {
                changeProtectType(type);

            } else if (mProtectType == 1) {
                // If fingerprint is no longer ready, the current protection cannot be confirmed,
                // so the switch is applied directly.
                if (!Utils.isFingerprintReady(mActivity)) {
                    changeProtectType(type);

                } else {
                    mTargetType = type;

                    // The dialog reports to this holder, whose onSuccess later applies
                    // mTargetType.
                    mShowingDialog = Utils.showFingerprintDialog(mActivity, this);
                    result = false;
                }

            } else if (mProtectType == 2) {
                // With app lock uninstalled the switch is immediate; otherwise the password result
                // arrives in the fragment's onActivityResult.
                if (!PluginUtil.isAppLockInstalled(mActivity)) {
                    changeProtectType(type);

                } else {
                    mTargetType = type;

                    Util.showToastRes(mActivity, R.string.lib_protect_alert_please_confirm_password);
                    PluginUtil.confirmPassword(mActivity, AdvanceProtectFragment.this, "key_applock_protect_status");
                    result = false;
                }

            } else {
                result = false;
            }

            return result;
        }

        /**
         * Shows the error text and closes the scanner dialog one second later; the pending
         * mTargetType is kept.
         */
        @Override
        public void onError(int errorCode, CharSequence errorString) {
            Util.showToast(mActivity, errorString.toString());
            if (mShowingDialog != null) {
                mShowingDialog.dismissDelayed(1000L);
            }
        }

        @Override
        public void onSuccess() {
            // Success is ignored unless a switch is pending. The dialog closes 2000 ms later,
            // after the state view has already been set to success.
            if (mTargetType > -1) {
                if (mShowingDialog != null) {
                    mShowingDialog.dismissDelayed(2000L);
                }
                changeProtectType(mTargetType);
                mTargetType = -1;
            }
        }

        /**
         * Nothing to do here; the state view was already set to failed by the wrapper in
         * Utils.showFingerprintDialog.
         */
        @Override
        public void onFailed() {

        }
    }

    /**
     * Adapter over mTypes, with one TheHolder per entry.
     */
    private class AdvanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new TheHolder(LayoutInflater.from(mActivity).inflate(R.layout.fragment_advance_protect_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TheHolder) holder).bind(mTypes[position]);
            // The app lock icon is drawn untinted. Clearing the filter matters because recycled
            // holders may carry a previous row's tint.
            if (mTypes[position] == 2)
                ((TheHolder) holder).iconView.setColorFilter(null);
            else {
                // Other icons are tinted with the color named by the theme attribute; if that
                // cannot be resolved, the icon keeps whatever filter it had.
                try {
                    int colorId = Util.resolveAttrResId(mActivity, R.attr.libProtectItemIconTintColor);
                    ((TheHolder) holder).iconView.setColorFilter(ResourcesCompat.getColor(mActivity.getResources(), colorId, null));

                } catch (Exception  e){}
            }
        }

        @Override
        public int getItemCount() {
            return mTypes.length;
        }
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; findViewById below presumably searches this rootView.
        rootView = inflater.inflate(R.layout.activity_advance_protect_fragment, null);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(new AdvanceAdapter());
    }

    @Override
    public void ui(int what, Message msg) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the password confirmation started in selectType
        if (PluginUtil.REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            // Only acts when a switch is pending, then clears it so a repeated result cannot apply
            // it twice.
            if (mTargetType > -1) {
                changeProtectType(mTargetType);
                mTargetType = -1;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProtectType = Utils.getProtectType(mActivity);
        // The fingerprint row is offered only when hardware is detected, even if no finger is
        // enrolled yet.
        if (Utils.isFingerprintHardwareDetected(mActivity))
            mTypes = new int[]{0, 1, 2};
        else mTypes = new int[]{0, 2};

        PluginUtil.prepare(mActivity);
    }

    /**
     * Persists the type, updates mProtectType and toasts the new type for 1 or 2 (none is silent).
     * It then rebinds all rows so exactly the selected radio follows mProtectType.
     */
    private void changeProtectType(int type) {
        Utils.setProtectType(mActivity, type);
        mProtectType = type;

        if (mProtectType == 2)
            Util.showToast(mActivity, mActivity.getString(R.string.lib_protect_alert_current_protect_type, mActivity.getString(R.string.title_protect_applock)));
        else if (mProtectType == 1)
            Util.showToast(mActivity, mActivity.getString(R.string.lib_protect_alert_current_protect_type, mActivity.getString(R.string.title_protect_fingerprint)));

        mRecyclerView.getAdapter().notifyDataSetChanged();
    }
}
