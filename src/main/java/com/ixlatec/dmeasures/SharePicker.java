/*
 * Lets the user pick drawings, grouped by folder, and then either share them or save them into a
 * chosen directory. On creation, a background query joins drawings with their folders, and its
 * rows fill an expandable list through SharePickerAdapter. The share or save button records which
 * action follows, settles an output format from preferences or a prompt, and starts a task that
 * turns the selected drawing ids into files. That task reports progress back through the
 * TaskListener callbacks. When it returns its id-to-Uri map, sharing hands all the Uris to a
 * chooser, while saving keeps the map, opens FolderDialog and, on its result, moves each file into
 * the picked directory and asks the media scanner to index it.
 */
package com.ixlatec.dmeasures;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlatec.dialog.folder.FolderDialog;
import com.ixlatec.dmeasures.db.DatabaseEntities;
import com.ixlatec.dmeasures.db.DrawingColumns;
import com.ixlatec.dmeasures.db.Drawings;
import com.ixlatec.dmeasures.db.Folder;
import com.ixlatec.dmeasures.db.Folders;
import com.ixlatec.dmeasures.task.GenerateDrawingsTask;
import com.ixlatec.dmeasures.task.GeneratePDFsTask;
import com.ixlatec.dmeasures.task.TaskListener;
import com.ixlatec.dmeasures.util.FileUtil;
import com.ixlatec.folder.util.FolderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the click listener for the three buttons and as the listener of both file generation
 * tasks, so each task reports back into onTaskExecuted and the progress callbacks here.
 */
public class SharePicker extends ExpandableListActivity implements View.OnClickListener, TaskListener {
	
	static final String TAG = SharePicker.class.getSimpleName();
	static final boolean DBG = BuildConfig.DEBUG & false;
	public static final String PICK_ACTION = "com.ixlatec.dmeasures.PICK_SHARE";
	
	public static final int PICK_FOLDER_RESULT = 1;
	
	SharePickerAdapter mAdapter = null;
	
	/**
	 * Set by the first makeListShown call so the fade from the progress view to the list runs only
	 * once.
	 */
	boolean mListShown;
    View mProgressContainer;
    View mProcesContainer;
    View mListContainer;

	/**
	 * Applied to the list after the adapter is set, then cleared so it is restored only once.
	 */
	Parcelable mListState = null;
	boolean mListHasFocus;
	
	View mShareButton;
	View mSaveButton;
	View mCancelButton;
	
	private static final String ACTION_SAVE = "SAVE";
	private static final String ACTION_SHARE = "SHARE";
	private static final String STATE_SAVE_URIS = "saveUris";
	private static final String STATE_SAVE_PDFS = "savePdfs";
	
	/**
	 * Set by the last share or save press, and read in onTaskExecuted to decide what happens with
	 * the generated files.
	 */
	String continueAction = ACTION_SHARE;
	
	/**
	 * Non-null only between showProgressBar and hideProcessing; the progress callbacks do nothing
	 * while it is null.
	 */
	ProgressDialog mProgressDialog = null;
			
	/**
	 * Generated file Uris waiting for a target folder. They are keyed by drawing id, or by folder
	 * id when PDFs are merged per folder. The map stays null until a save-mode task finishes.
	 */
	HashMap<String, Uri> mSaveUris;
	/**
	 * True when the pending files came from GeneratePDFsTask; together with merge_pdf_folder it
	 * decides how the keys of mSaveUris are read.
	 */
	boolean mSavePdfs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_picker);
		
		ExpandableListView view = (ExpandableListView)getExpandableListView();
		view.setItemsCanFocus(false);
		registerForContextMenu(view);

		view.setTextFilterEnabled(true);
		// The list does not save its own state; instead onPostExecute restores it by hand from
		// mListState.
		view.setSaveEnabled(false);
		
		mProgressContainer = findViewById(R.id.progressContainer);
		mProcesContainer = findViewById(R.id.procesContainer);
		mListContainer = findViewById(R.id.shareList);
		
		mShareButton = findViewById(R.id.shareButton);
		mShareButton.setOnClickListener(this);
		
		mSaveButton = findViewById(R.id.saveButton);
		mSaveButton.setOnClickListener(this);

		mCancelButton = findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(this);
		
		// Files made for saving wait for the folder dialog's answer, also when this activity is
		// made again in between.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SAVE_URIS)) {
			Bundle uris = savedInstanceState.getBundle(STATE_SAVE_URIS);
			mSaveUris = new HashMap<String, Uri>();
			for (String id : uris.keySet())
				mSaveUris.put(id, (Uri) uris.getParcelable(id));
			mSavePdfs = savedInstanceState.getBoolean(STATE_SAVE_PDFS);
		}
		
		// The drawing list loads off the main thread; the progress view covers the list until the
		// query returns.
		ExecuteQueryTask task = new ExecuteQueryTask();
		task.execute();
	}
	
	/**
	 * Guarded by mListShown, so the second call from onPostExecute does nothing.
	 */
	public void makeListShown() {
	    if (!mListShown) {
	    	mListShown = true;
	    	mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		    mProgressContainer.setVisibility(View.GONE);
		    mListContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		    mListContainer.setVisibility(View.VISIBLE);  	  	
	    }
	}
	
    /**
     * Also dismisses any progress dialog. It is called from onResume and when a task finishes, so
     * a finished task leaves no dialog behind.
     */
    public void hideProcessing() {
    	mProcesContainer.setVisibility(View.GONE);
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    }
    
    public void showProcessing() {
    	mProcesContainer.setVisibility(View.VISIBLE);    	
    }
    
    /**
     * The maximum starts at the number of selected drawings, and a task may change it later
     * through onMaximumUpdate. The dialog is not cancelable, so the user waits for the task.
     */
    public void showProgressBar(int count) {
    	mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(getResources().getString(R.string.processing));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMax(count);
		mProgressDialog.show();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mSaveUris != null) {
			Bundle uris = new Bundle();
			for (String id : mSaveUris.keySet())
				uris.putParcelable(id, mSaveUris.get(id));
			outState.putBundle(STATE_SAVE_URIS, uris);
			outState.putBoolean(STATE_SAVE_PDFS, mSavePdfs);
		}
	}

	@Override
	protected void onResume() {
		hideProcessing();
		super.onResume();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the folder picker result is handled; any other request code returns without
		// finishing. For the folder picker the activity finishes whether or not a folder was
		// chosen.
		switch(requestCode) {
		case PICK_FOLDER_RESULT:
			if (resultCode == RESULT_OK) {
				String resultPath = data.getStringExtra("RESULT_PATH");
				if (resultPath != null && resultPath.length() > 0) {
					List<String> storageDirs = FolderUtil.getStorageDirectoriesList();
					boolean isError = false;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					boolean saveToSubfolder = prefs.getBoolean("save_to_subfolder", true);
					boolean mergePdfFolder = prefs.getBoolean("merge_pdf_folder", false);
					
					// Collects the moved files per folder id, for the media scan after the loop.
					HashMap<Long, ArrayList<File>> folderMap = new HashMap<Long, ArrayList<File>>();
					HashMap<Long, String> folderNameMap = new HashMap<Long, String>();
					Iterator<String> iter = mSaveUris.keySet().iterator();
					while(iter.hasNext()) {
						File file = null;
						Uri uri = null;					
						// Stays -1 when no matching row is found, and in that case the file lands
						// directly in resultPath.
						Long folderId = -1L;					
						// With merge_pdf_folder set and PDFs made, the keys of mSaveUris are folder
						// ids. Otherwise they are drawing ids, and the drawing's folder id is read
						// from column 1 of its cursor.
						if (mergePdfFolder && mSavePdfs) {
							String id = iter.next();
							folderId = Long.parseLong(id);
							uri = mSaveUris.get(id);
							
							Cursor c = Folders.getFolderCursor(this, folderId);
							if (c != null && c.moveToFirst()) {
								folderNameMap.put(folderId, c.getString(2));
							}
							if (c != null) {
								c.close();
							}
						} else {
							String id = iter.next();
							uri = mSaveUris.get(id);
							
							String folderName = FileUtil.getSafeFileName(
									Drawings.getFolderName(this, Long.parseLong(id)));
							
							Cursor c = Drawings.getDrawingCursor(this, Long.parseLong(id));
							if (c != null && c.moveToFirst()) {
								folderId = c.getLong(1);
								folderNameMap.put(folderId, folderName);
							}
							if (c != null) {
								c.close();
							}
						}
						
						try {
							file = FileUtil.getFileFromUri(this, uri);
							File newParent = new File(resultPath);
							
							// With subfolders on, each file goes under the path that
							// Folder.getFolderPath builds below resultPath for its folder. A file
							// whose folderId stayed -1 goes into resultPath itself.
							if (saveToSubfolder) {
								if (folderId > -1) {
									newParent = Folder.getFolderPath(this, folderId, new File(resultPath));								
								}
							}
							
							if (!newParent.exists()) {
								newParent.mkdirs();						
							}
							
							File newFile = new File(newParent, file.getName());
							if (newFile.exists()) {
								// just overwrite
								newFile.delete();
							}
							
							// A target under one of the storage directories is reached by copying
							// the file and then deleting the source. Any other target is reached
							// by renameTo.
							boolean moved = false;
							Iterator<String> dirIter = storageDirs.iterator();
							while(dirIter.hasNext()) {
								String path = dirIter.next();
								if (newFile.getAbsolutePath().startsWith(path)){
									moved = true;
									break;
								}
							}

							if (moved) {
								FileUtil.copyFile(file, newFile);
								file.delete();
								
							} else {								
								boolean renamed = false;
								// Once any file has failed, later files are not renamed, and each
								// one also counts as an error.
								if (!isError) {
									if (file.renameTo(newFile)) {
										renamed = true;
									}
								}
								
								if (!renamed) {
									isError = true;
								}
							}
							
							ArrayList<File> fileList = null;
							if (folderMap.containsKey(folderId)) {
								fileList = folderMap.get(folderId);
							} else {
								fileList = new ArrayList<File>();
							}
							fileList.add(newFile);
							folderMap.put(folderId, fileList);
							
						} catch (Exception e) {
							isError = true;
							e.printStackTrace();
						}
					}
					
					try {
						ArrayList<String> scanFiles = new ArrayList<String>();					
						// Flattens every folder's files into one path list for a single scan
						// request.
						Long[] ids = folderMap.keySet().toArray(new Long[0]);
						for(int i=0; i<ids.length; i++) {
							ArrayList<File> files = folderMap.get(ids[i]);
							for (int j=0; j<files.size(); j++) {
								scanFiles.add(files.get(j).getAbsolutePath());
							}
						}
					
						if (scanFiles.size() > 0) {
							String[] mimeTypes = new String[scanFiles.size()];
							// One MIME type is used for the whole batch, taken from the first
							// path. For example, a first path ending in .pdf makes every entry
							// application/pdf; anything else makes every entry image/jpeg.
							String mimeType = scanFiles.get(0).endsWith(".pdf") ? "application/pdf" : "image/jpeg";
							Arrays.fill(mimeTypes, mimeType);
							MediaScannerConnection.scanFile(
									this, 
									scanFiles.toArray(new String[0]), 
									mimeTypes,
									null);						
						}
					} catch (Exception e) {
						Log.e(e.getMessage(), e);
					}
					
					// The toast reports resultPath, whichever outcome it shows.
					String msgFormat = null;
					if (isError) {
						msgFormat = String.format(getResources().getString(R.string.msg_save_error), resultPath);
						Toast.makeText(getApplicationContext(), msgFormat, Toast.LENGTH_LONG).show();
					} else {
						msgFormat = String.format(getResources().getString(R.string.msg_save_done), resultPath);
						Toast.makeText(getApplicationContext(), msgFormat, Toast.LENGTH_LONG).show();						
					}
					
				}
			}
			break;
		default:
			return;
		}		
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.shareButton || v.getId() == R.id.saveButton) {
			if (mAdapter != null) {
				// Nothing happens unless at least one drawing is checked.
				final ArrayList<String> selectedIds = mAdapter.getSelectedChildIds();		
				if (selectedIds.size() > 0) {
					
					if (v.getId() == R.id.saveButton) {
						continueAction = ACTION_SAVE;					
					} else {
						continueAction = ACTION_SHARE;				
					}

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					// save_format holds either a remembered format or prompt; prompt opens the
					// format chooser below.
					String defaultSaveFormat = preferences.getString("save_format", "prompt");				
					if ("prompt".equals(defaultSaveFormat)) {
						final String[] saveFormate = getResources().getStringArray(R.array.save_format_entries);
						final String[] saveFormateValues = getResources().getStringArray(R.array.save_format_values);
						
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.dialog_list_remember_choice, null, false);
						
						// The first entry of the format arrays is left out of the list, so list
						// position p maps to value index p + 1; the top row starts checked.
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								this, android.R.layout.simple_list_item_single_choice, 
								Arrays.asList(saveFormate).subList(1, saveFormate.length));
						
						((ListView)layout.findViewById(android.R.id.list)).setAdapter(adapter);
						((ListView)layout.findViewById(android.R.id.list)).setItemChecked(0, true);
						
					    AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    builder.setTitle(R.string.save_format_title);
					    
					    builder.setView(layout)
					    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    		@Override
					    		public void onClick(DialogInterface dialog, int which) {

					    			AlertDialog inputDialog = (AlertDialog)dialog;
					    			ListView listView = (ListView)inputDialog.findViewById(android.R.id.list);
					    			// Shifts back past the skipped first entry. For example, the
					    			// top row, at position 0, picks saveFormateValues[1].
					    			int checkedItem = listView.getCheckedItemPosition() + 1;
					    			
					    			String saveFormat = saveFormateValues[checkedItem];

					    			boolean rememberMyChoice = ((CheckBox)inputDialog.findViewById(R.id.rememberMyChoice)).isChecked();
					    			// Storing the value under save_format makes later presses skip
					    			// this dialog and take the else branch.
					    			if (rememberMyChoice) {
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SharePicker.this);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("save_format", saveFormat);
										editor.commit();
					    			}
									
									// This comparison ignores case, while the stored-preference
									// branch below compares exactly.
									if ("pdf".equalsIgnoreCase(saveFormat))
										new GeneratePDFsTask(SharePicker.this, SharePicker.this)
												.execute(selectedIds.toArray(new String[0]));
									else
										new GenerateDrawingsTask(SharePicker.this, SharePicker.this)
												.execute(selectedIds.toArray(new String[0]));
									
									dialog.dismiss();
									// The task is started before the progress bar is shown; the
									// task reports its result back to this activity in
									// onTaskExecuted.
									showProgressBar(selectedIds.size());						
					    		}
					    	})
					    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					           // Cancelling the format choice closes the whole picker.
					           public void onClick(DialogInterface dialog, int id) {
						        	dialog.cancel();
						        	finish();
					           }
					       });

					    	// Show the dialog box
					    builder.create().show();

					} else {						
						if ("pdf".equals(defaultSaveFormat)) {
							GeneratePDFsTask genPDFsTask = new GeneratePDFsTask(this, this);
							showProgressBar(selectedIds.size());
							genPDFsTask.execute(selectedIds.toArray(new String[0]));
						} else {
							GenerateDrawingsTask genFilesTask = new GenerateDrawingsTask(this, this);
							showProgressBar(selectedIds.size());
							genFilesTask.execute(selectedIds.toArray(new String[0]));											
						}
					}		
				}
			}
		} else if (v.getId() == R.id.cancelButton) {
			finish();
		}
	}

	/**
	 * A null or empty result only hides the processing views and leaves the picker open for
	 * another try.
	 */
	@Override
	/*
	 * callback of the file generation task
	 */
	public void onTaskExecuted(AsyncTask task, Object result) {
		hideProcessing();
		if (result == null) {
			return;
		}

		// Maps each id to the Uri of its generated file.
		HashMap<String, Uri> uris = (HashMap<String, Uri>)result;
		if (uris.size() == 0) {
			return;
		}

		if (continueAction.equals(ACTION_SAVE)) {
			// Held here, and in the saved instance state, until FolderDialog returns to
			// onActivityResult.
			mSaveUris = uris;
			mSavePdfs = task instanceof GeneratePDFsTask;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The folder picker opens at export_folder, falling back to the default save folder.
			String lastExportFolder = prefs.getString("export_folder", FileUtil.getDefaultSaveFolder().getAbsolutePath());
			
			Intent fileExploreIntent = new Intent();
			fileExploreIntent.setClass(this, FolderDialog.class);
			if (lastExportFolder.length() > 0) {
				fileExploreIntent.putExtra("START_PATH", lastExportFolder);
			}
			startActivityForResult(fileExploreIntent, PICK_FOLDER_RESULT);
		} else {
			Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
			// The MIME type follows the task class: PDF for GeneratePDFsTask and JPEG otherwise.
			share.setType(task instanceof GeneratePDFsTask ? FileUtil.MIME_PDF : FileUtil.MIME_JPG);
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(uris.values()));
			
			startActivity(Intent.createChooser(
					share, 
					getResources().getString(R.string.share_appchooser)));

			finish();
		}
	}
	
	@Override
	public void onProgessUpdate(int progress) {
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(progress);
		}
	}

	@Override
	public void onMaximumUpdate(int max) {
		if (mProgressDialog != null) {
			mProgressDialog.setMax(max);		
		}
	}
	
    /**
     * Runs the drawings-folders join in the background, then builds the group and child data of
     * the list on the main thread.
     */
    private class ExecuteQueryTask extends AsyncTask<Void, Void, Cursor> {
    	
		@Override
		protected Cursor doInBackground(Void... arg0) {
			try {
			    StringBuilder strQuery = new StringBuilder("SELECT ");
			    // Columns at positions 0 and 2 are qualified with the drawings table, while the
			    // rest are appended bare. Each column is followed by a comma, which the folder
			    // columns below continue.
			    for(int i=0; i<DrawingColumns.QUERY_COLUMNS.length; i++) {			    	
			    	if (i == 0 || i == 2) {
			    		strQuery.append("drawings").append(".");
			    	}
			    	strQuery.append(DrawingColumns.QUERY_COLUMNS[i]).append(", ");
			    }			
			    
				// Each drawing row carries its folder's name and parent. Rows are ordered by
				// folderId, so one folder's drawings are adjacent, and the grouping in
				// onPostExecute depends on that.
				strQuery.append("folders").append(".").append("name").append(" AS FolderName, ")
					.append("folders").append(".").append("parentId").append(" AS ParentId").
					append(" FROM ").append("drawings").append(", ").append("folders").
					append(" WHERE ").append("drawings").append(".").append("folderId").append(" = ").
					append("folders").append(".").append("_id").append(" ORDER BY ").
					append("drawings").append(".").append("folderId").append(", ").
					append("folders").append(".").append("name");
					
				// Any failure is logged and yields null, which onPostExecute treats as nothing to
				// show.
				return DatabaseEntities.getDatabaseHelper(getApplicationContext()).rawQuery(strQuery.toString(), null);		    
			} catch (Exception e) {
				Log.e(TAG, e);			
			}
			
			return null;
		}
		
		@Override
        protected void onPostExecute(Cursor cursor) {
			if (cursor == null) {
				return;
			}
			
            // If the activity is already finishing, only the cursor is closed.
            if (!SharePicker.this.isFinishing()) {
            	ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
			    ArrayList<ArrayList<HashMap<String, String>>> childData = new ArrayList<ArrayList<HashMap<String, String>>>();
				ArrayList<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
				
				HashMap<String, String> defaultFolder = new HashMap<String, String>();
				
				int folderNameCol = cursor.getColumnIndex("FolderName");
				int folderParentCol = cursor.getColumnIndex("ParentId");	
								
				String lastFolderId = "";
				if (cursor.moveToFirst()) {
					HashMap<String, String> folder = null;
					do {
						// Column 1 is the folder id, and a new group starts whenever it differs
						// from the previous row's. For example, rows with folder ids 3, 3, 5 give
						// groups [3, 5] and children [[row1, row2], [row3]].
						String folderId = cursor.getString(1);						
						if (!lastFolderId.equals(folderId)) {							
							folder = new HashMap<String, String>();
							folder.put("_id", folderId);
							// The group name is the folder's full path joined by " > ", and it is
							// copied into each child as FolderPath.
							folder.put("name", Folder.getFolderPath(SharePicker.this, Long.parseLong(folderId), " > "));
							folder.put("parentId", cursor.getString(folderParentCol));
							folder.put("selected", "false");
						
							groupData.add(folder);
							
							// A folder's children are closed off when the next folder begins; the
							// last folder's children are added after the loop.
							if (children.size() > 0) {
								childData.add(children);
								children = new ArrayList<HashMap<String, String>>();
							}
							
							lastFolderId = folderId;
						}
						
						HashMap<String, String> child = new HashMap<String, String>();				
						child.put("_id", cursor.getString(0));
						child.put("name", cursor.getString(2));
						// Cursor columns 0, 2 and 4 give the drawing's id, name and thumbnail.
						child.put("thumbnail", cursor.getString(4));
						child.put("selected", "false");
						if (folder != null) {
							child.put("FolderPath", folder.get("name"));
						}
						children.add(child);					
					} while(cursor.moveToNext());
									
					if (children.size() > 0) {
						childData.add(children);
					}
					
					// sort by folder name
					Collections.sort(groupData, new Comparator<HashMap<String, String>>() {
						public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
							return map1.get("name").compareTo(map2.get("name"));
						}
					});

					// sort by folder path
					Collections.sort(childData, new Comparator<ArrayList<HashMap<String, String>>>() {
						public int compare(ArrayList<HashMap<String, String>> list1, ArrayList<HashMap<String, String>> list2) {
							return list1.get(0).get("FolderPath").compareTo(list2.get(0).get("FolderPath"));
						}						
					});		
					
					// The adapter receives the group and child lists in matching order, one child
					// list per group.
					mAdapter = new SharePickerAdapter(
							getApplicationContext(),
							getExpandableListView(),
							groupData, 
							childData
					);					

					getExpandableListView().setAdapter(mAdapter);
					
	                setProgressBarIndeterminateVisibility(false);
	                makeListShown();	                
	                
	                // Restores the list's position and focus only when a state was stored in
	                // mListState.
	                if (mListState != null) {
	                    getExpandableListView().onRestoreInstanceState(mListState);
	                    if (mListHasFocus) {
	                        getExpandableListView().requestFocus();
	                    }
	                    mListHasFocus = false;
	                    mListState = null;
	                }
				}
				// With no drawings the empty list takes the place of the progress view.
				makeListShown();
				cursor.close();
            } else {
            	cursor.close();
            }
        }
    }  
    
}
