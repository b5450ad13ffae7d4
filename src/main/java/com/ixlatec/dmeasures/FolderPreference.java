/*
 * A preference that opens FolderDialog to choose a folder instead of showing its own dialog, and
 * shows the chosen path in its summary. The hosting activity receives the pick under
 * PICK_FOLDER_RESULT, with the preference key in EXTRA_PREF_KEY. The chosen path reaches this
 * object only through setResultFolder.
 */
package com.ixlatec.dmeasures;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.dmeasures.util.FileUtil;

public class FolderPreference extends DialogPreference
{
    public static final String EXTRA_PREF_KEY = "EXTRA_PREF_KEY";
    public static final int PICK_FOLDER_RESULT = 0x289;
    private String resultFolder;
    public FolderPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onClick()
    {
        // The dialog opens at the stored value, or at the default save folder when none is stored.
        String startPath = getSharedPreferences().getString(getKey(), FileUtil.getDefaultSaveFolder().getAbsolutePath());
        Intent intent = new Intent();
        intent.setClass(getContext(), FolderDialog.class);
        intent.putExtra("START_PATH", startPath);
        intent.putExtra("SHOW_UNWRITABLE_FOLDERS", true);
        intent.putExtra(EXTRA_PREF_KEY, getKey());
        ( (Activity) getContext()).startActivityForResult(intent, PICK_FOLDER_RESULT);
    }

    /**
     * Get the folder chosen in the dialog.
     */
    public String getResultFolder()
    {
        return resultFolder;
    }

    /**
     * Set the folder chosen in the dialog and show it in the summary.
     *
     * @param resultFolder
     */
    public void setResultFolder(String resultFolder)
    {
        this.resultFolder = resultFolder;
        // The path is inserted into the export_folder_summary format string.
        setSummary(String.format(getContext().getResources().getString(R.string.export_folder_summary), resultFolder));
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        TextView textView = (TextView) view.findViewById(android.R.id.summary);
        // Allows up to ten summary lines so a long path is shown in full rather than cut short.
        textView.setMaxLines(10);
    }
}
