/*
 * Holds one drawing row: folder id, name, image paths, schema version and orientation. It is built
 * from a query cursor, a Parcel or defaults, and written back as ContentValues. The cursor and
 * Parcel constructors read by position, so the query column list and writeToParcel must keep the
 * same order. updateDrawingToDbVersion upgrades each of the drawing's measures and then stamps the
 * drawing row.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlatec.dmeasures.util.ImageUtil;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class Drawing 
implements Parcelable
{
	public long id_folder;
	public long id;
	public String name;
	public String image;
	public String thumbnail;
	public String fullImage;
	public int orientation;
	public int dbversion;

	/*
	 * Drawing parcelable implementation
	 */

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Order must match the Parcel constructor: id, folder id, name, image, thumbnail, full
		// image, dbversion, orientation.
		dest.writeLong(id);
		dest.writeLong(id_folder);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(thumbnail);
		dest.writeString(fullImage);
		dest.writeInt(dbversion);		
		dest.writeInt(orientation);		
	}
	
	public static final Parcelable.Creator<Drawing> CREATOR = new Parcelable.Creator<Drawing>() 
	{
		public Drawing createFromParcel(Parcel in) 
		{
	        return new Drawing(in);
	    }

	    public Drawing[] newArray(int size) 
	    {
	        return new Drawing[size];
	    }
	};
		
	/**
	 * Reads by index, so the query must list _id, folder id, name, image, thumbnail, full image,
	 * dbversion and orientation in that order.
	 */
	public Drawing(Cursor c)
	{
		this.id = c.getLong(0);
		this.id_folder = c.getLong(1);
		this.name = c.getString(2);
		this.image = c.getString(3);
		this.thumbnail = c.getString(4);
		this.fullImage = c.getString(5);
		this.dbversion = c.getInt(6);
		this.orientation = c.getInt(7);
	}
	
	public Drawing(Parcel in)
	{
		this.id = in.readLong();
		this.id_folder = in.readLong();
		this.name = in.readString();
		this.image = in.readString();
		this.thumbnail = in.readString();
		this.fullImage = in.readString();
		this.dbversion = in.readInt();
		this.orientation = in.readInt();
	}
	
	/**
	 * The empty name makes getNameOrDefault fall back to a generated name.
	 */
	public Drawing()
	{
		this.id = -1;
		this.id_folder = -1;
		this.name = "";
		this.image = null;
		this.thumbnail = null;
		this.fullImage = null;
		this.dbversion = 28;
		this.orientation = 0;
	}
	
	public String getNameOrDefault(Context context)
	{
		if(this.name != null && this.name.length() !=0){
            return this.name;
        }
        return Drawing.getDefaultName(context);
	}
	
	/**
	 * Builds a name from the current date and time in the device's formats. If a drawing already
	 * uses it, it tries the name with " (1)", then " (2)" and so on, one database lookup per try,
	 * until one is free.
	 */
	public static String getDefaultName(Context context) 
	{
		 String name = "";
	     final Date dt = new Date(System.currentTimeMillis());
         final java.text.DateFormat df = android.text.format.DateFormat
                 .getDateFormat(context);
         name += df.format(dt) + " ";
 
         final java.text.DateFormat tf = android.text.format.DateFormat
                 .getTimeFormat(context);
         name += tf.format(dt);

         // append a counter until the name is not used by another drawing
         int counter = 1;
         String result = name;
         while(Drawings.exists(context, result))
         {
           result = name + " (" + counter + ")";
           ++counter;
         }
         return result;
	}
	
	/**
	 * image and thumbnail hold plain file paths, while fullImage holds a URI string.
	 */
	public byte[] getImageBytes()
	{
		return ImageUtil.readFromFile(this.image);
	}
	public Bitmap getImageBitmap(Context context)
	{
		return ImageUtil.getBitmap(new File(this.image),context);
	}
	
	public byte[] getThumbnailBytes()
	{
		return ImageUtil.readFromFile(this.thumbnail);
	}
	public Bitmap getThumbnailBitmap(Context context)
	{
		return ImageUtil.getBitmap(new File(this.thumbnail),context);
	}
	
	/**
	 * A null fullImage, or one that fails to parse, yields an empty array; a parse failure is only
	 * printed.
	 */
	public byte[] getFullImageBytes()
	{
		if (this.fullImage != null)
		{
			try {
				return ImageUtil.readFromFile(new URI(this.fullImage));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}			
		return new byte[0];
	}
	
	/**
	 * Same rules as getFullImageBytes, with null as the fallback.
	 */
	public Bitmap getFullImageBitmap(Context context)
	{
		if (this.fullImage != null)
		{
			try {
				return ImageUtil.getBitmap(new URI(this.fullImage),context);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public void updateDrawingToDbVersion(SQLiteDatabase db, int dbVersion)
	{
		Cursor cursor = null;
		try
		{
			// Loads every measure of this drawing in _id order and upgrades each in turn; the
			// finally block closes the cursor even when an upgrade throws.
			cursor = db.query("measueres", MeasureColumns.QUERY_COLUMNS, "drawingId="+ this.id, null, null, null, "_id ASC");
			while(cursor.moveToNext()) {
				Measure measure = new Measure(cursor);
				measure.updateMeasureToDbVersion(db, this, measure, dbVersion);
			}
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		// Once the measures are done, the drawing row's dbversion column is set to 28.
		ContentValues data = new ContentValues();
        data.put("dbversion", 28);
        db.update("drawings", data, "_id="+ this.id , null);
	}
	
	/**
	 * The id is left out, so the values serve both an insert and an update keyed by row id; note
	 * the column names folderId and fullimage.
	 */
	public ContentValues toContentValues()
	{
      ContentValues initialValues = new ContentValues(7);
      initialValues.put("folderId", this.id_folder);
      initialValues.put("name", this.name);
      initialValues.put("image", this.image);
      initialValues.put("thumbnail", this.thumbnail);
      initialValues.put("fullimage", this.fullImage);
      initialValues.put("dbversion", this.dbversion);
      initialValues.put("orientation", this.orientation);
      return initialValues;
	}


}
