/*
 * Provides a themed alert dialog put together by a builder from an inflated general alert layout.
 * Builder setters only record title, message, button texts, listeners and flags. create() then
 * applies them to the content view: it hides the title bar, the message or any button container
 * whose text was never set, picks one of two colour and background schemes from the error flag,
 * and wires each shown button to call its listener before dismissing. show() creates the dialog
 * but displays it only when the context is an Activity that is not finishing.
 */
package com.normelor.receive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldenia.normelor.R;

public class CamAlertDialog extends Dialog {
    private Context mContext;

    /**
     * When isFullscreen is true the context is cast to Activity and made the owner, so a
     * non-Activity context throws ClassCastException.
     */
    public CamAlertDialog(Context context, int theme, boolean isFullscreen) {
        super(context, theme);
        mContext = context;

        if (isFullscreen) {
            setOwnerActivity((Activity) context);
        }
    }

    public CamAlertDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public CamAlertDialog(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline and truncates the result; 14 dp at 480 dpi
     * gives 14 * 3 = 42 pixels, and at 240 dpi gives 21.
     */
    public static int convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static class Builder {

        private Context mContext;
        private String mTitle;
        private String mMessage;
        private String mNegativieBtnText;
        private String mNeutralBtnText;
        private String mPositivieBtnText;
        private DialogInterface.OnClickListener mNegativeBtnListener;
        private DialogInterface.OnClickListener mNeutralBtnListener;
        private DialogInterface.OnClickListener mPositiveBtnListener;

        /**
         * The back key follows this flag, but touches outside the dialog never cancel it, because
         * create() always sets that to false.
         */
        private boolean mCancelable = true;
        private boolean mIsError = false;
        /**
         * Passed to the dialog constructor in create(), so true requires the builder's context to
         * be an Activity.
         */
        private boolean mIsFullscreen = false;

        private View mContentView;

        public Builder(Context context) {
            mContext = context;
            // Inflated once per builder; setView adds views into it, and create() looks up every
            // title, message and button id in whatever mContentView holds at that moment.
            mContentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_alert_general, null);
        }

        public boolean isIsFullscreen() {
            return mIsFullscreen;
        }

        /**
         * Unlike the other setters this returns nothing, so it cannot be chained.
         */
        public void setIsFullscreen(boolean isFullscreen) {
            mIsFullscreen = isFullscreen;
        }

        public Builder setIsError(boolean isError) {
            mIsError = isError;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getString(messageId);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getString(titleId);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener positiveListener) {
            mPositivieBtnText = mContext.getString(textId);
            mPositiveBtnListener = positiveListener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener positiveListener) {
            mPositivieBtnText = text;
            mPositiveBtnListener = positiveListener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener negativeListener) {
            mNegativieBtnText = mContext.getString(textId);
            mNegativeBtnListener = negativeListener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener negativeListener) {
            mNegativieBtnText = text;
            mNegativeBtnListener = negativeListener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener neutralListener) {
            mNeutralBtnText = mContext.getString(textId);
            mNeutralBtnListener = neutralListener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener neutralListener) {
            mNeutralBtnText = text;
            mNeutralBtnListener = neutralListener;
            return this;
        }

        public Builder setView(View view) {
            ((ViewGroup) mContentView.findViewById(R.id.custom_view)).addView(view);
            return this;
        }

        /**
         * create() dereferences its id lookups directly on this view, so a replacement without the
         * title bar, title, separator, message or positive button views makes it throw a
         * NullPointerException.
         */
        public Builder replaceContentView(View view) {
            mContentView = view;
            return this;
        }

        public CamAlertDialog create() {
            final CamAlertDialog dialog = new CamAlertDialog(mContext, R.style.Dialog_General, mIsFullscreen);
            dialog.setContentView(mContentView);
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(false);

            View titleBar = mContentView.findViewById(R.id.title_bar);
            TextView titleView = mContentView.findViewById(R.id.title);
            View titleSeparator = mContentView.findViewById(R.id.title_separator);
            // Title text and separator share one of two ARGB colours chosen by mIsError, matching
            // the positive button background picked below.
            int color = mIsError ? 0xffd11f30 : 0xff7ccb21;
            titleView.setTextColor(color);
            titleSeparator.setBackgroundColor(color);
            if (mTitle != null) {
                titleBar.setVisibility(View.VISIBLE);
                titleView.setText(mTitle);
            } else {
                titleBar.setVisibility(View.GONE);
            }

            // Only null hides the message; an empty string still shows an empty message view, and
            // the title follows the same rule.
            if (mMessage != null) {
                mContentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
                ((TextView) mContentView.findViewById(R.id.message)).setText(mMessage);
            } else {
                mContentView.findViewById(R.id.message).setVisibility(View.GONE);
            }

            Button positiveBtn = mContentView.findViewById(R.id.positive_btn);
            Button neutralBtn = mContentView.findViewById(R.id.Neutral_btn);
            Button negativeBtn = mContentView.findViewById(R.id.negative_btn);
            LinearLayout positiveLayout = mContentView.findViewById(R.id.layout_positive_btn);
            LinearLayout neutralLayout = mContentView.findViewById(R.id.layout_Neutral_btn);
            LinearLayout negativeLayout = mContentView.findViewById(R.id.layout_negative_btn);

            if (mIsError) {
                positiveBtn.setBackgroundResource(R.drawable.btn_dialog_error_positive);
            } else {
                positiveBtn.setBackgroundResource(R.drawable.btn_dialog_positive);
            }
            // A button shows only when its text was set; without text its whole container layout
            // is hidden, not just the button.
            if (mPositivieBtnText != null) {
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(mPositivieBtnText);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss and receives this dialog and
                        // BUTTON_POSITIVE; with no listener the button only dismisses the dialog.
                        if (mPositiveBtnListener != null) {
                            mPositiveBtnListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                positiveLayout.setVisibility(View.GONE);
            }

            if (mNeutralBtnText != null) {
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setText(mNeutralBtnText);
                neutralBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNeutralBtnListener != null) {
                            mNeutralBtnListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                neutralLayout.setVisibility(View.GONE);
            }

            if (mNegativieBtnText != null) {
                negativeBtn.setVisibility(View.VISIBLE);
                negativeBtn.setText(mNegativieBtnText);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNegativeBtnListener != null) {
                            mNegativeBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                negativeLayout.setVisibility(View.GONE);
            }

            // With both positive and negative buttons the positive container loses its padding;
            // with all three the neutral container gets 14 dp on each side, converted for the
            // current density.
            if (mPositivieBtnText != null && mNegativieBtnText != null) {
                positiveLayout.setPadding(0, 0, 0, 0);
            }
            if (mPositivieBtnText != null && mNeutralBtnText != null && mNegativieBtnText != null) {
                neutralLayout.setPadding(convertDpToPixel(mContext, 14), 0, convertDpToPixel(mContext, 14), 0);
            }

            return dialog;
        }

        public CamAlertDialog show() {
            CamAlertDialog dialog = create();
            // The dialog is returned even when it is not shown, for a non-Activity context or a
            // finishing Activity, so callers cannot assume it is visible.
            if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                dialog.show();
            }
            return dialog;
        }
    }
}
