/*
 * Holds one folder row, with its id, parent id and name. It loads from a cursor or a Parcel and is
 * written back as ContentValues. Folders form a tree through the parent id. The static helpers
 * look folders up through Folders, either to get a single name or to build the full path from the
 * top folder down, as text or as a File.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlatec.dmeasures.R;

import java.io.File;

public class Folder 
implements Parcelable
{
	public long id;
	public long idParent;
	public String name;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Order must match the Parcel constructor: id, parent id, name.
		dest.writeLong(this.id);
		dest.writeLong(this.idParent);
		dest.writeString(this.name);
	}
	
	public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() 
	{
		public Folder createFromParcel(Parcel in) 
		{
	        return new Folder(in);
	    }

	    public Folder[] newArray(int size) 
	    {
	        return new Folder[size];
	    }
	};

	/**
	 * Reads by index: _id, parent id, name; getFolderName and getFolderPath rely on the same
	 * order.
	 */
	public Folder(Cursor c)
	{
		this.id = c.getLong(0);
		this.idParent = c.getLong(1);
		this.name = c.getString(2);
	}
	
	public Folder(Parcel in)
	{
		this.id = in.readLong();
		this.idParent = in.readLong();
		this.name = in.readString();
	}

	public Folder()
	{
		this.id = -1;
		this.idParent = -1;
		this.name = "";
	}
	
	public String getNameOrDefault(Context context)
	{
		String ret = this.name;
		if (ret == null || ret.length() == 0)
			ret = context.getString(R.string.folder_name_default);
		return ret;
	}
	
	/**
	 * Returns an empty string, not the default name, when no folder has this id.
	 */
	public static String getFolderName(Context context,long folderId)
	{
		Cursor c=null;
		String result = "";
		c = Folders.getFolderCursor(context, folderId);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				result = c.getString(2);
			}
			c.close();
		}
		return result;
	}
	
	// builds the path by walking up the parent folders
	public static String getFolderPath(Context context,long folderId, String separator)
	{
		// Each pass reads one folder, closes its cursor, prepends its name and moves to the
		// parent. Starting at c under b under top-level a, the buffer goes c, b/c, a/b/c. A parent
		// id of 0 or less, or an id with no row, ends the walk.
		Cursor c=null;
		StringBuffer result = new StringBuffer(); 
		c = Folders.getFolderCursor(context, folderId);
		while(c != null && c.moveToFirst())
		{
			
			String partialPath = c.getString(2);
			long idParent = c.getLong(1);	
			c.close();
			if(result.length() > 0) {
				result.insert(0,separator);
			}
			result.insert(0,partialPath);
			if(idParent <= 0) {
				break;
			}
			c = Folders.getFolderCursor(context, idParent);
		} 
		// Closes the cursor from a lookup that found no row, which the loop leaves open.
		if(c != null && !c.isClosed()) {
			c.close();
		}
		return result.toString();
	}
	
	/**
	 * Joins the parent directory and the folder path with the platform separator, adding one only
	 * when the parent path does not already end with it.
	 */
	public static File getFolderPath(Context context,long folderId, File parent) {
		String parentString = parent.getAbsolutePath();
		if(!parentString.endsWith(File.separator)) {
			parentString = parentString + File.separator;
		}
		parentString = parentString + getFolderPath(context, folderId, File.separator);
		return new File(parentString);
	}
	
	public ContentValues toContentValues()
	{
	    // The id is left out, so an insert gets a new row id. A parent id of 0 or less is a
	    // top-level folder, whose parentId is NULL.
	    ContentValues initialValues = new ContentValues(2);
	    initialValues.put("parentId", this.idParent > 0 ? this.idParent : null);
	    initialValues.put("name", this.name);
	    return initialValues;
	}
}
