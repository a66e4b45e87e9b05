// A small stand-in for the support library class, written for this project.
// The code calls it by its shrunk names: c.a_2 is the alert dialog builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Holds the alert dialog builder. */
public class c {

    private c() {
    }

    /** Builds an alert dialog with a message or a view, OK and Cancel buttons. */
    public static class a_2 {

        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Makes the dialog cancelable (back key and outside touch). */
        public a_2 a() {
            builder.setCancelable(true);
            return this;
        }

        /** Sets the message. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the OK button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the Cancel button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets the listener called when the dialog is cancelled. */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Builds the dialog without showing it. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
