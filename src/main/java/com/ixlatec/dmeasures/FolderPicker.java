/*
 * Shows the folders from a content provider as a list, lets the user mark one and returns its URI
 * as the activity result when OK is pressed. onCreate reads the preselected folder and the
 * root-visibility flag from the intent or from saved state, picks the base URI, wires the list and
 * buttons, and then calls setSortMode, which posts the first asynchronous query. doQuery builds
 * the selection and either queries directly or hands off to QueryHandler, whose onQueryComplete
 * swaps the cursor into the adapter and restores any saved list position. mSelectedId and
 * mSelectedUri are shared by list clicks, the adapter highlight, the create-folder result and the
 * OK button. onStop drops the cursor and onRestart queries again.
 */
package com.ixlatec.dmeasures;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlatec.dmeasures.db.FolderColumns;
import com.ixlatec.dmeasures.db.Folders;

import java.text.Collator;
import java.util.Formatter;
import java.util.Locale;

public class FolderPicker extends ListActivity implements View.OnClickListener, ASyncQueryActivity
{
    static final String TAG = "FolderPicker";
    static final boolean DBG = false;
    // Menu items
    static final int MENU_ADD = 1;
    static final int MENU_ASC = 2;
    static final int MENU_DESC = 3;
    // Saved instance state keys
    static final String SORT_MODE_KEY = "sortMode";
    static final String LIST_STATE_KEY = "liststate";
    static final String FOCUS_KEY = "focused";
    static final String SELECTED_ID_KEY = "selectedId";
    /**
     * Tags every asynchronous query from this activity, so doQuery can cancel a pending one before
     * posting the next.
     */
    static final int MY_QUERY_TOKEN = 42;
    /** The intent action associated with picking a folder */
    public static final String PICK_ACTION = "com.ixlatec.dmeasures.PICK_FOLDER";
    /**
     * Used both as the intent extra for the folder to preselect and as the saved-state key for the
     * current selection.
     */
    public static final String EXTRA_FOLDER_EXISTING_URI = "EXTRA_FOLDER_EXISTING_URI";
    /**
     * When true, rows named '$UP$' stay in the list; otherwise doQuery filters them out.
     */
    public static final String EXTRA_SHOW_ROOT = "EXTRA_SHOW_ROOT";
    QueryHandler mQueryHandler;
    FolderListAdapter mAdapter;
    View mProgressContainer;
    View mListContainer;
    boolean mListShown;
    boolean mListHasFocus;
    Uri mBaseUri;
    View mOkayButton;
    View mCancelButton;
    /**
     * A negative value means nothing is selected, and the OK button then does nothing.
     */
    long mSelectedId = -1L;
    Uri mSelectedUri;
    /**
     * Holds the list position taken from saved state until the first query completes, because it
     * can only be applied once rows exist.
     */
    Parcelable mListState = null;
    static StringBuilder sFormatBuilder = new StringBuilder();
    static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    static final Object[] sTimeArgs = new Object[5];
    /**
     * Starts at -1, which matches neither sort id, so the setSortMode call at the end of onCreate
     * is not rejected as unchanged and does post the first query.
     */
    int mSortMode = -1;
    String mSortOrder;
    static final String [] CURSOR_COLS = FolderColumns.QUERY_COLUMNS;
    /**
     * Request codes that onActivityResult uses to tell the create and rename results apart.
     */
    private static final int NEW_FOLDER = 1;
    private static final int RENAME_FOLDER = 3;
    boolean mShowRoot = false;

    /**
     * Runs the folder query off the UI thread and delivers the cursor back on it through
     * onQueryComplete.
     */
    private final class QueryHandler extends AsyncQueryHandler
    {
        public QueryHandler(Context context)
        {
            // AsyncQueryHandler only uses this ContentResolver to get at the underlying ContentProvider.
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c)
        {
            // Once the activity is finishing, the cursor is closed here instead of being handed to
            // the adapter, so it is not left open.
            if (isFinishing())
            {
                c.close();
                return;
            }
            mAdapter.setLoading(false);
            mAdapter.changeCursor(c);
            // Now that the cursor is populated again, it's possible to restore the list state
            setProgressBarIndeterminateVisibility(false);
            // Restores the scroll position only after the new cursor is in place, and gives focus
            // back only if the list had it when state was saved. Both fields are cleared so later
            // requeries keep the current position.
            if (mListState != null)
            {
                getListView().onRestoreInstanceState(mListState);
                if (mListHasFocus)
                {
                    getListView().requestFocus();
                }
                mListHasFocus = false;
                mListState = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        if (DBG)
        {
            Log.v(TAG, "onCreate");
        }
        super.onCreate(icicle);
        // Window features have to be requested before setContentView, which is called further
        // down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int sortMode = MENU_ASC;
        // A fresh start reads the selection and root flag from the intent. A recreated activity
        // reads them from the bundle, along with the selected id, list position, focus and sort
        // mode.
        if (icicle == null)
        {
            mSelectedUri = getIntent().getParcelableExtra(EXTRA_FOLDER_EXISTING_URI);
            Log.v(TAG, "Show root folder extra: " + getIntent().getBooleanExtra(EXTRA_SHOW_ROOT, false));
            mShowRoot = getIntent().getBooleanExtra(EXTRA_SHOW_ROOT, false);
            Log.v(TAG, "Show root folder: " + mShowRoot);
        }
        else
        {
            mSelectedUri = icicle.getParcelable(EXTRA_FOLDER_EXISTING_URI);
            mSelectedId = icicle.getLong(SELECTED_ID_KEY, -1L);
            mShowRoot = icicle.getBoolean(EXTRA_SHOW_ROOT, false);
            mListState = icicle.getParcelable(LIST_STATE_KEY);
            mListHasFocus = icicle.getBoolean(FOCUS_KEY);
            sortMode = icicle.getInt(SORT_MODE_KEY, MENU_ASC);
        }
        Intent intent = getIntent();
        // GET_CONTENT and MAIN read from the folder content URI. Any other action, such as
        // PICK_ACTION, must carry a data URI, or the activity finishes at once.
        if ((Intent.ACTION_GET_CONTENT.equals(intent.getAction()))
                || (Intent.ACTION_MAIN.equals(intent.getAction())))
        { // We get our source URI from FolderColumns
            mBaseUri = FolderColumns.CONTENT_URI;
        }
        else
        { // The app gave us a URI we probably shouldn't mess with
            mBaseUri = getIntent().getData();
            if (mBaseUri == null)
            {
                Log.v("FolderPickerActivity", "No data URI given to PICK action");
                finish();
                // Returning here skips the layout and adapter setup, which the rest of onCreate
                // depends on.
                return;
            }
        }
        if (DBG)
        {
            Log.v(TAG, "Picking a Folder for URI: " + mBaseUri);
        }
        setContentView(R.layout.folder_picker);
        mSortOrder = "name ASC";
        ListView lv = getListView();
        lv.setItemsCanFocus(false);
        registerForContextMenu(lv);
        mAdapter = new FolderListAdapter(this, // Context 
                this,
                R.layout.folder_picker_item, new String []{}, new int []{});
        // Passes the restored id so the highlighted row survives recreation.
        mAdapter.setSelectedId(mSelectedId);
        setListAdapter(mAdapter);
        getListView().setTextFilterEnabled(true);
        // The list does not save its own state. onSaveInstanceState stores it under
        // LIST_STATE_KEY, and onQueryComplete restores it once data has loaded.
        getListView().setSaveEnabled(false);
        mQueryHandler = new QueryHandler(this);
        mProgressContainer = findViewById(R.id.progressContainer);
        mListContainer = findViewById(R.id.listContainer);
        mOkayButton = findViewById(R.id.okayButton);
        mOkayButton.setOnClickListener(this);
        mCancelButton = findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(this);
        View addFolder = findViewById(R.id.add_folder);
        addFolder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        addNewFolder();
                    }
                });
        if (mSelectedUri != null)
        {
            Uri.Builder b = mSelectedUri.buildUpon();
            String path = mSelectedUri.getEncodedPath();
            int idx = path.lastIndexOf('/');
            if (idx >= 0)
            {
                path = path.substring(0, idx);
            }
            b.encodedPath(path);
            Uri sortUri = b.build();
        }
        // Posts the initial query, because mSortMode still holds -1 at this point.
        setSortMode(sortMode);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // onStop released the cursor, so the list has to be queried again when the activity comes
        // back.
        doQuery(false, null);
    }

    /**
     * The add item opens CreateFolder. Any other id is tried as a sort mode. An unknown or
     * unchanged mode falls through to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_ADD:
            {
                addNewFolder();
                return true;
            }
            default:
            {
                if (setSortMode(item.getItemId()))
                {
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_ASC, 0, R.string.sort_ascending);
        menu.add(Menu.NONE, MENU_DESC, 0, R.string.sort_descending);
        return true;
    }

    private void addNewFolder()
    {
        Intent intent = new Intent();
        intent.setClass(this, CreateFolder.class);
        // The new folder's id comes back in onActivityResult under the NEW_FOLDER request code.
        startActivityForResult(intent, NEW_FOLDER);
    }

    private void renameFolder(long id)
    {
        Intent intent = new Intent();
        intent.setClass(this, RenameFolder.class);
        // The folder to rename is passed as a long under the "rename" extra.
        intent.putExtra("rename", id);
        startActivityForResult(intent, RENAME_FOLDER);
    }

    /**
     * The sort mode and root flag are saved with the list state so onCreate can rebuild the same
     * query, and the selected folder so OK still returns it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outcicle)
    {
        super.onSaveInstanceState(outcicle);
        outcicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
        outcicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
        outcicle.putInt(SORT_MODE_KEY, mSortMode);
        outcicle.putBoolean(EXTRA_SHOW_ROOT, mShowRoot);
        outcicle.putParcelable(EXTRA_FOLDER_EXISTING_URI, mSelectedUri);
        outcicle.putLong(SELECTED_ID_KEY, mSelectedId);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (DBG)
        {
            Log.v(TAG, "onPause.");
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (DBG)
        {
            Log.v(TAG, "onStop.");
        }
        // Marks the adapter as loading and detaches its cursor, so no cursor is held while
        // stopped. onRestart posts a fresh query.
        mAdapter.setLoading(true);
        mAdapter.changeCursor(null);
    }

    /**
     * Returns true only for MENU_ASC or MENU_DESC when that differs from the current mode. For
     * example, MENU_DESC gives "name DESC" and posts an asynchronous query. Repeating the current
     * mode or passing an unknown id returns false without querying.
     */
    boolean setSortMode(int mode)
    {
        if (DBG)
        {
            Log.v(TAG, "At setSortMode( " + mode + ").");
        }
        if (mode == mSortMode)
        {
            return false;
        }
        switch (mode)
        {
            case MENU_ASC:
            case MENU_DESC:
            {
                mSortMode = mode;
                mSortOrder = "name" + (mode == MENU_ASC ? " ASC" : " DESC");
                doQuery(false, null); // Will post a new query.
                if (DBG)
                {
                    Log.v(TAG, "At setSortMode( " + mode + ").");
                }
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Fades the progress panel out and the list panel in, only on the first call, because
     * mListShown then stays true.
     */
    public void makeListShown()
    {
        if (!mListShown)
        {
            mListShown = true;
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.startAnimation(AnimationUtils.loadAnimation(
                        this, android.R.anim.fade_in));
            mListContainer.setVisibility(View.VISIBLE);
        }
    }

    // ASyncQueryActivity
    public Cursor doQuery(boolean sync, int query, String filterstring)
    {
        return doQuery(sync, filterstring);
    }

    /**
     * Cancels any pending asynchronous query, then builds the selection. In sync mode it returns
     * the cursor directly. In async mode it returns null, and the cursor arrives later in
     * onQueryComplete.
     */
    Cursor doQuery(boolean sync, String filterstring)
    {
        Cursor ret = null;
        if (DBG)
        {
            Log.v(TAG, "At doQuery(" + sync + ", " + filterstring + ").");
        }
        mQueryHandler.cancelOperation(MY_QUERY_TOKEN);
        StringBuilder where = new StringBuilder();
        where.append("name != '' AND _id != 1"); //to hide the root folder that is not usable
        if (!mShowRoot)
        {
            where.append(" AND name != '$UP$'"); //to hide the root folder that is not usable
        }
        String[] keywords = null;
        if (filterstring != null)
        {
            // Each space-separated word adds one ANDed LIKE clause. For example, "my docs" gives
            // the arguments "%my%" and "%docs%" with two "name LIKE ? ESCAPE '\'" clauses.
            // Backslash, % and _ are escaped so they match literally. Two spaces in a row produce
            // an empty word whose pattern "%%" matches every name.
            String[] searchWords = filterstring.split(" ");
            keywords = new String[searchWords.length];
            Collator col = Collator.getInstance();
            col.setStrength(Collator.PRIMARY);
            for (int i = 0; i < searchWords.length; i++)
            {
                keywords[i] = '%' + searchWords[i].replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + '%';
            }
            for (int i = 0; i < searchWords.length; i++)
            {
                where.append(" AND ");
                where.append("name LIKE ? ESCAPE '\\'");
            }
        }
        // In sync mode an UnsupportedOperationException from the provider is swallowed, and the
        // method returns null.
        if (sync)
        {
            try
            {
                ret = getContentResolver().query(mBaseUri, CURSOR_COLS, where.toString(), keywords, mSortOrder);
            }
            catch (UnsupportedOperationException ex)
            {
            }
        }
        else
        {
            // Shows the title-bar spinner and marks the adapter as loading; onQueryComplete
            // reverses both.
            mAdapter.setLoading(true);
            setProgressBarIndeterminateVisibility(true);
            mQueryHandler.startQuery(MY_QUERY_TOKEN, null, mBaseUri,
                CURSOR_COLS, where.toString() , keywords, mSortOrder);
        }
        return ret;
    }

    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Cursor c = mAdapter.getCursor();
        // The cursor should already be positioned at the item that was clicked,
        // but go ahead and set the position anyway.
        c.moveToPosition(position);
        setSelected(c);
    }

    /**
     * Takes the row id from the "_id" column at the cursor's current position.
     */
    void setSelected(Cursor c)
    {
        int columnIndex = c.getColumnIndex("_id");
        long did = c.getLong(columnIndex);
        setSelected(did);
    }

    void setSelected(long id)
    {
        // The URI is always built on FolderColumns.CONTENT_URI with the id appended, whatever
        // mBaseUri is.
        mSelectedUri = ContentUris.withAppendedId(FolderColumns.CONTENT_URI, id);
        if (DBG)
        {
            Log.v(TAG, "Selected id :" + mSelectedUri);
        }
        mSelectedId = id;
        mAdapter.setSelectedId(mSelectedId);
        // Redraws the visible rows so the adapter's highlight moves, without querying again.
        getListView().invalidateViews();
    }

    @Override
    public void onClick(final View v)
    {
        if (v.getId() == R.id.okayButton)
        {
            // Pressing OK with nothing selected leaves the activity open and sets no result.
            if (mSelectedId < 0)
            {
                // Nothing to do.
            }
            else
            {
                // The caller receives the chosen folder as the result intent's data URI.
                Intent okResFolder = new Intent().setData(mSelectedUri);
                setResult(RESULT_OK, okResFolder);
                finish();
            }
        }
        else if (v.getId() == R.id.cancelButton)
        {
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // If the menu info is not an AdapterContextMenuInfo, the error is logged and no menu items
        // are added.
        AdapterView.AdapterContextMenuInfo mi;
        try
        {
            mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e)
        {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        getMenuInflater().inflate(R.menu.context_menu_folder, menu);
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(mi.position);
        // The menu header shows the "name" column of the long-pressed row.
        menu.setHeaderTitle(c.getString(c.getColumnIndex("name")));
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // This is the adapter row id, which the rename and delete actions both use.
        long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        if (item.getItemId() == R.id.rename_folder)
        {
            renameFolder(id);
            return true;
        }
        if (item.getItemId() == R.id.delete_folder)
        {
            Folders.deleteFolder(this, id);
            // A synchronous requery is used so that the row count checked just below already
            // reflects the deletion.
            mAdapter.changeCursor(doQuery(true, null));
            Toast.makeText(this, R.string.folder_deleted_message, Toast.LENGTH_SHORT).show();
            if (mAdapter.getCursor().getCount() == 0)
            {
                setTitle(R.string.no_folders_title);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case NEW_FOLDER:
            {
                // Only an OK result that carries "folder_id" selects the new folder, then
                // requeries so it appears in the list.
                if (resultCode == RESULT_OK && data.hasExtra("folder_id"))
                {
                    Bundle b = data.getExtras();
                    long id = b.getLong("folder_id");
                    setSelected(id);
                    doQuery(false, null); // Will post a new query.
                }
                break;
            }
            case RENAME_FOLDER:
            {
                // Requeries after a rename whatever the result code, so a changed name shows up.
                doQuery(false,null); // Will post a new query.
                break;
            }
            default:
                break;
        }
    }
}
