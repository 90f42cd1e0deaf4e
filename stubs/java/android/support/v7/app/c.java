package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's obfuscated alert dialog {@code android.support.v7.app.c},
 * which no served jar holds. It is the framework's {@link android.app.AlertDialog}, built by
 * {@link a} with the members the screens call.
 */
public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The dialog's builder. */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Lets the back key and a touch outside cancel the dialog. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** Adds the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** Sets what runs when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Sets the dialog's message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }
    }
}
