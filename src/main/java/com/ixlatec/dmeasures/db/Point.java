/*
 * One point of a measure: an x/y pair with its owning measure id and a sequence number. It can be
 * built from a cursor row, a parcel or another point, and turned into ContentValues for storage.
 * writeToParcel and the parcel constructor must keep the same field order: id, measure id, x, y,
 * sequence.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Point implements Parcelable
{
	/**
	 * An id of -1 marks a point with no stored row, as set by the default and copy constructors.
	 */
	public long id, id_measure, sequence;
	public float x, y;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(this.id);
		dest.writeLong(this.id_measure);
		dest.writeFloat(this.x);
		dest.writeFloat(this.y);
		dest.writeLong(this.sequence);
	}

	public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>()
	{
		@Override
		public Point createFromParcel(Parcel source)
		{
			return new Point(source);
		}

		@Override
		public Point[] newArray(int size)
		{
			return new Point[size];
		}
	};
	/**
	 * Reads columns by position 0 to 4, so the cursor must list id, measure id, x, y and sequence
	 * in that order; when it is closed or not on a row the defaults from this() remain.
	 */
	public Point(Cursor from)
	{
		this();
		if (!from.isClosed() && !from.isAfterLast() && !from.isBeforeFirst())
		{
			this.id = from.getLong(0);
			this.id_measure = from.getLong(1);
			this.x = from.getFloat(2);
			this.y = from.getFloat(3);
			this.sequence = from.getLong(4);
		}
	}

	public Point(Parcel parcel)
	{
		this.id = parcel.readLong();
		this.id_measure = parcel.readLong();
		this.x = parcel.readFloat();
		this.y = parcel.readFloat();
		this.sequence = parcel.readLong();
	}

	public Point()
	{
		this.id = -1;
		this.id_measure = -1;
		this.x = -1;
		this.y = -1;
		this.sequence = 0;
	}

	/**
	 * A null source leaves a default point; otherwise every field but the id is copied.
	 */
	public Point(Point from)
	{
		this(); // Set default values
		if (from != null)
		{
			this.id = -1; // Force new entry
			this.id_measure = from.id_measure;
			this.x = from.x;
			this.y = from.y;
			this.sequence = from.sequence;
		}
	}

	@Override
	public String toString()
	{
		return "ID = " + this.id + "\nID Measure = " + this.id_measure + "\nX = " + this.x + "\nY = " + this.y
				+ "\nSequence = " + this.sequence;
	}

	/**
	 * The id is left out so an insert gets a new row id; "measureId" is also the column Points
	 * filters on.
	 */
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("measureId", this.id_measure);
		values.put("x", this.x);
		values.put("y", this.y);
		values.put("seq", this.sequence);
		return (values);
	}

	public void setPosition(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

}
