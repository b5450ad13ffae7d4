/*
 * AbstractCursor moves mPos, and each getter looks up the row map at mPos, then the value stored
 * under that column's name. Maps therefore need keys that match the column names. Numeric getters
 * parse the value's text form and turn any failure into 0, while getString and isNull let errors
 * reach the caller.
 */
package com.ixlatec.dmeasures.db;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.Map;

/**
 * <p>
 * A read-only Cursor backed by an in-memory list of rows, each row being a
 * map added through {@link #add(Map)}.
 * </p>
 */
public class ReadOnlyCursor extends AbstractCursor
{
	/**
	 * Array order sets column numbers: column n reads the map key mColumnNames[n].
	 */
	protected String mColumnNames[];
	/**
	 * Rows keep the order they were added in; a key missing from a map reads as null.
	 */
	protected ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	public ReadOnlyCursor(String[] columnNames)
	{
		mColumnNames = columnNames;
	}

	public void add(Map<String, Object> data)
	{
		mData.add(data);
	}

	@Override
	public String[] getColumnNames()
	{
		return mColumnNames;
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public double getDouble(int column)
	{
		double returnValue = 0;

		try
		{
			// Only the upper bound is checked; a negative column throws inside the try and so
			// returns 0.
			if (column < getColumnCount())
			{
				// A null value makes toString throw, which is caught, so null reads as 0.
				returnValue = Double.parseDouble(this.mData.get(this.mPos).get(mColumnNames[column]).toString());
			}
		}
		catch (Exception e)
		{
		}
		return (returnValue);
	}

	@Override
	public float getFloat(int column)
	{
		float returnValue = 0;

		try
		{
			if (column < getColumnCount())
			{
				returnValue = Float.parseFloat(this.mData.get(this.mPos).get(mColumnNames[column]).toString());
			}
		}
		catch (Exception e)
		{
		}
		return (returnValue);
	}

	@Override
	public int getInt(int column)
	{
		int returnValue = 0;

		try
		{
			if (column < getColumnCount())
			{
				// Example: an Integer 7 gives "7" and returns 7, but the text "12.5" fails
				// Integer.parseInt and returns 0.
				returnValue = Integer.parseInt(this.mData.get(this.mPos).get(mColumnNames[column]).toString());
			}
		}
		catch (Exception e)
		{
		}
		return (returnValue);
	}

	@Override
	public long getLong(int column)
	{
		long returnValue = 0;

		try
		{
			if (column < getColumnCount())
			{
				returnValue = Long.parseLong(this.mData.get(this.mPos).get(mColumnNames[column]).toString());
			}
		}
		catch (Exception e)
		{
		}
		return (returnValue);
	}

	@Override
	public short getShort(int column)
	{
		short returnValue = 0;

		try
		{
			if (column < getColumnCount())
			{
				returnValue = Short.parseShort(this.mData.get(this.mPos).get(mColumnNames[column]).toString());
			}
		}
		catch (Exception e)
		{
		}
		return (returnValue);
	}

	@Override
	public String getString(int column)
	{
		// No catch here: a bad column or position throws to the caller, and null comes back as
		// null.
		Object value = this.mData.get(this.mPos).get(mColumnNames[column]);
		if (value == null)
		{
			return null;
		}
		return value.toString();
	}

	@Override
	public boolean isNull(int column)
	{
		// A key absent from the row map also counts as null.
		return mData.get(this.mPos).get(mColumnNames[column]) == null;
	}
}
