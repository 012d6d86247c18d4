/*
 * Builds a dialog from a fixed layout with a title, a positive and a negative button and a
 * progress area, and keeps references to those views so the caller can update them after the
 * dialog is shown. Builder setters only store values until create inflates the layout and wires
 * them in. setPositiveButtonText, showProgress, hideProgress and setProgress use views looked up
 * in create, so they must be called after it.
 */
package app.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

public class UpdateDialog extends Dialog {

    /**
     * res is the theme style resource passed on to Dialog.
     */
    public UpdateDialog(Context context, int res) {
        super(context, res);
    }

    /**
     * create stores the dialog and its views in fields, so calling it again replaces them and the
     * view methods then act on the newest dialog.
     */
    public static class Builder {

        private Context context;
        private ProgressBar progressBar;
        private String positiveText;
        private String negativeText;
        private String title;
        private boolean showPositive = true;
        private boolean showNegative = true;
        private UpdateDialog dialog;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private TextView positiveButton;
        private View progressLayout;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener onClickListener) {
            this.negativeText = negativeText;
            negativeListener = onClickListener;
            return this;
        }

        public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener onClickListener) {
            this.positiveText = positiveText;
            positiveListener = onClickListener;
            return this;
        }

        public Builder setShowNegativeButton(boolean showNegativeButton) {
            showNegative = showNegativeButton;
            return this;
        }

        /**
         * positiveButton is null until create runs.
         */
        public Builder setPositiveButtonText(@StringRes int textId) {
            positiveButton.setText(textId);
            return this;
        }

        public void showProgress() {
            progressLayout.setVisibility(View.VISIBLE);
        }

        public void hideProgress() {
            progressLayout.setVisibility(View.GONE);
        }

        /**
         * Zero or a negative value hides the bar and any positive value shows it, e.g. 0 hides, 1
         * shows.
         */
        public void setProgress(int progress) {
            progressBar.setProgress(progress);
            progressBar.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Returns null when the builder has no context; isCancelable is unboxed, so it must not be
         * null.
         */
        public UpdateDialog create(Boolean isCancelable) {
            if (context == null) {
                return null;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new UpdateDialog(this.context, R.style.Theme_Lh_Dlg);
            View layout = inflater.inflate(R.layout.include_dlg_progress, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (title != null) {
                ((TextView) layout.findViewById(R.id.dlg_title)).setText(title);
            }
            positiveButton = layout.findViewById(R.id.btn_positive);
            if (showPositive) {
                // Empty text keeps the layout's default label. A positive click only calls the
                // listener and leaves the dialog open.
                if (!TextUtils.isEmpty(positiveText)) {
                    positiveButton.setText(positiveText);
                }
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            TextView negativeButton = layout.findViewById(R.id.btn_negative);
            if (showNegative) {
                if (!TextUtils.isEmpty(negativeText)) {
                    negativeButton.setText(negativeText);
                }
                // A negative click runs the listener first and then dismisses the dialog, even
                // when no listener was set.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            // Stored in fields so the progress methods can reach these views after create returns.
            progressBar = layout.findViewById(R.id.progress_bar);
            progressLayout = layout.findViewById(R.id.progress_layout);
            dialog.setContentView(layout);
            dialog.setCancelable(isCancelable);
            return dialog;
        }
    }
}
