/*
 * Runs a DataXmlImporter on a background thread inside one database transaction while a modal
 * progress dialog is shown, then reports null on success or an error message to the listener. The
 * transaction is committed only in MODE_PROCESS, so MODE_VERIFY parses and writes and then rolls
 * back. Progress arrives as string arrays of message, steps to add and maximum, where an empty
 * string means no change.
 */
package com.ixlatec.dmeasures.restore;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.task.TaskListener;

public class ImportDataXmlTask extends AsyncTask<String, String, String> {

    public final static int MODE_PROCESS = 0;

    public final static int MODE_VERIFY = 1;

    protected String[] mArgs = null;

    protected SQLiteDatabase db;

    protected TaskListener mListener = null;

    protected int mMode = 0;

    protected ProgressDialog dialog;

    protected Context mContext;

    public ImportDataXmlTask(SQLiteDatabase db, Context context,
            TaskListener listener) {
        this(db, context, listener, 0);
    }

    public ImportDataXmlTask(SQLiteDatabase db, Context context,
            TaskListener listener, int mode) {
        mContext = context;
        dialog = new ProgressDialog(mContext);
        this.db = db;
        mMode = mode;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(mContext.getResources().getString(
                mMode == MODE_VERIFY ? R.string.import_xml_progress_message_verify
                        : R.string.import_xml_progress_message));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... args) {
        mArgs = args;
        // endTransaction in the finally block rolls back unless setTransactionSuccessful was
        // called.
        db.beginTransaction();

        String ret = null;
        try {
            DataXmlImporter importer = getDataXmlImporter(args);
            importer.setTask(this);
            beforeRestore();
            importer.restore(args, mMode);
            afterRestore();
            // Only MODE_PROCESS commits; in any other mode the writes are discarded.
            if (mMode == 0) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e(e.getMessage(), e);

            // An exception with no message is reported by its class name, so a failure never
            // returns null.
            ret = e.getMessage() != null && e.getMessage().length() != 0 ? e
                    .getMessage() : ("An unknown error has occurred : " + e
                    .getClass().getName());
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Returns a new importer on each call, bound to this task's database and context.
     */
    protected DataXmlImporter getDataXmlImporter(String... args) {
        return new DataXmlImporter(db, mContext);
    }

    @Override
    protected void onPostExecute(String ret) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (mListener != null) {
            mListener.onTaskExecuted(this, ret);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is the message, values[1] the steps to add and values[2] the maximum, where 0
        // selects an indeterminate spinner.
        if (values != null) {
            if (values.length > 2 && values[2].length() > 0) {
                int max = Integer.parseInt(values[2]);
                if (max == 0) {
                    // When the style changes, the dialog is replaced with a new non-cancelable one
                    // that carries the message.
                    if (!dialog.isIndeterminate()) {
                        dialog.dismiss();
                        dialog = new ProgressDialog(mContext);
                        dialog.setCancelable(false);
                        if (values[0].length() > 0) {
                            dialog.setMessage(values[0]);
                        }
                    }
                    dialog.setIndeterminate(true);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                } else {
                    if (dialog.isIndeterminate()) {
                        dialog.dismiss();
                        dialog = new ProgressDialog(mContext);
                        dialog.setCancelable(false);
                        if (values[0].length() > 0) {
                            dialog.setMessage(values[0]);
                        }
                    }
                    dialog.setIndeterminate(false);
                    dialog.setMax(max);
                    // A new maximum restarts the bar at 0.
                    dialog.setProgress(0);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                }
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
            if (values.length > 0 && values[0].length() > 0) {
                dialog.setMessage(values[0]);
            }
            if (values.length > 1 && values[1].length() > 0) {
                dialog.incrementProgressBy(Integer.parseInt(values[1]));
            }
        }
        super.onProgressUpdate(values);

    }

    public final void updateProgressMessage(int textId) {
        String value = mContext.getResources().getString(textId);
        // Publishes only a message, so progress and maximum stay as they are.
        publishProgress(new String[] {value
        });
    }

    public final void updateProgressMessage(int textId, int maximum) {
        String value = mContext.getResources().getString(textId);
        // Example: maximum 40 publishes [msg, "", "40"], which shows a horizontal bar from 0 to
        // 40.
        publishProgress(new String[] {value, "", Integer.toString(maximum)
        });
    }

    public final void updateProgress(int steps) {
        // Example: updateProgress(3) publishes ["", "3"], which adds 3 to the bar.
        publishProgress(new String[] {"", Integer.toString(steps)
        });
    }

    public final void updateMaximumProgress(int maximum) {
        publishProgress(new String[] {"", "", Integer.toString(maximum)
        });
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public int getMode() {
        return mMode;
    }

    public String[] getArguments() {
        return mArgs;
    }

    /**
     * When overriding this method, the task should call back to
     * updateProgressMessage to let the user know the current task.
     */
    protected void beforeRestore() {
    }

    /**
     * When overriding this method, the task should call back to
     * updateProgressMessage to let the user know the current task.
     */
    protected void afterRestore() {
    }
}
