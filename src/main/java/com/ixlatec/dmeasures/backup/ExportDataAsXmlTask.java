/*
 * Runs an export of the app database to XML on a background thread while a progress dialog is
 * shown, then reports the outcome in an alert. onPreExecute shows the progress dialog,
 * doInBackground builds the exporter through getDataXmlExporter and passes it the same params, and
 * onPostExecute closes the progress dialog. The String result carries the outcome: null means
 * success, and any other value is the IOException message shown to the user.
 */
package com.ixlatec.dmeasures.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixlatec.dmeasures.Log;
import com.ixlatec.dmeasures.R;
import com.ixlatec.dmeasures.db.DatabaseEntities;

import java.io.IOException;

public class ExportDataAsXmlTask extends AsyncTask<String, Void, String> {

    protected ProgressDialog dialog;

    protected Context mContext;

    public ExportDataAsXmlTask(Context context) {
        this.mContext = context;
        // The progress dialog is created here so it already exists when onPreExecute shows it.
        this.dialog = new ProgressDialog(mContext);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(mContext.getResources().getString(R.string.export_xml_progress_message));
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        DataXmlExporter dataXmlExporter = this.getDataXmlExporter(params);
        // Attempt to export the database
        try {
            dataXmlExporter.export(params);
            // A null result is what onPostExecute treats as success.
            return null;
        } catch (IOException e) {
            Log.e(e.getMessage(), e);
            return e.getMessage();
        }
    }

    /**
     * The default exporter ignores params and reads the readable database from the helper for this
     * context; a subclass can override this to supply another exporter.
     */
    protected DataXmlExporter getDataXmlExporter(String... params) {
        return (new DataXmlExporter(DatabaseEntities.getDatabaseHelper(mContext).getReadableDatabase(), mContext));
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog is dismissed only if it is still showing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        int iconId;
        if (result == null) {
            adb.setMessage(R.string.export_xml_success);
            adb.setTitle(R.string.title_done);
            iconId = android.R.drawable.ic_dialog_info;
        } else {
            // The failure text is followed by " - " and the exception message.
            adb.setMessage(mContext.getResources().getString(R.string.export_xml_failure) + " - " + result);
            adb.setTitle(R.string.title_error);
            iconId = android.R.drawable.ic_dialog_alert;
        }
        adb.setIcon(iconId);
        // The alert cannot be cancelled, so it closes only through OK.
        adb.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = adb.create();
        alert.show();
    }

}
