// Stand-in for the support library's AlertDialog, under the short builder member names its
// callers use; it is the framework AlertDialog underneath.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
            dialog.setCancelable(true);
        }

        /** Callers chain it first; it leaves the dialog as it is. */
        public Builder a() {
            return this;
        }

        /** The content view. */
        public Builder a(View view) {
            dialog.setView(view);
            return this;
        }

        /** The positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getString(android.R.string.ok), listener);
            return this;
        }

        /** The negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** The message. */
        public Builder b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** The dialog, ready to show. */
        public AlertDialog b() {
            return dialog;
        }
    }
}
