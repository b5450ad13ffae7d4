/*
 * A settings record holding an expiry date, an expired flag and a features version. It is loaded
 * through the database helper, written back with update, and sent between components as a
 * Parcelable. In the parcel the date travels as SQLite date-time text.
 */
package com.ixlatec.dmeasures.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Setup extends DatabaseEntities implements Parcelable
{
	public static final int TRIAL_EXPIRE_DAYS = 15;

	public Date expiredate;
	public boolean expired;
	public int featuresVersion;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Formats with the helper's SQLite pattern so the parcel constructor can parse it back
		// with toDateTime; the write order must match the read order.
		dest.writeString(DatabaseHelper.getSqliteDateTimeFormat().format(expiredate));
		dest.writeInt(expired ? 1 : 0);
		dest.writeInt(featuresVersion);
	}

	public static final Parcelable.Creator<Setup> CREATOR = new Parcelable.Creator<Setup>()
	{
		@Override
		public Setup createFromParcel(Parcel source)
		{
			return new Setup(source);
		}

		@Override
		public Setup[] newArray(int size)
		{
			return new Setup[size];
		}
	};

	public Setup(Cursor from)
	{
		// Reads columns by position: expiry date, expired flag, then features version.
		this.expiredate = DatabaseHelper.toDateTime(from.getString(0));
		// The flag is stored as an integer; only 1 means expired, and any other value reads as
		// false.
		this.expired = from.getInt(1) == 1;
		this.featuresVersion = from.getInt(2);
	}

	public Setup(Parcel parcel)
	{
		this.expiredate = DatabaseHelper.toDateTime(parcel.readString());
		this.expired = parcel.readInt() == 1;
		this.featuresVersion = parcel.readInt();
	}

	public Setup()
	{
		this.expiredate = null;
		this.expired = false;
		this.featuresVersion = -1;
	}

	public static int update(Context context, ContentValues values)
	{
		// With no where clause, every row of the setup table receives the values.
		return (getDatabaseHelper(context).update("setup", values, null, null));
	}

	public static Setup getInstance(Context context)
	{
		return (getDatabaseHelper(context).getSetup());
	}
}
