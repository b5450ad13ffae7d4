package com.ixlatec.dmeasures.undo;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlatec.dmeasures.db.Measure;
import com.ixlatec.dmeasures.db.Measures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Snapshot of one undoable measure change. It stores copies of the measures before and after the
 * change, and writes one side back to the database on undo or redo.
 */
public class RestoreMeasurePoint implements RestorePoint {

	// action types
	public static final int ACTION_INSERT = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_UPDATE_ALL = 10;
	public static final int ACTION_UPDATE_LOCATION = 11;
	public static final int ACTION_UPDATE_SUBTYPE = 12;
	public static final int ACTION_UPDATE_COLOR = 13;
	public static final int ACTION_UPDATE_COMMENT = 14;
	public static final int ACTION_UPDATE_DIMENSION = 15;
	public static final int ACTION_UPDATE_TEXT = 16;
	public static final int ACTION_UPDATE_TEXTCOLOR = 17;
	public static final int ACTION_UPDATE_POINTS = 18;

	// variables to store state
	private int actionType; // ACTION_INSERT, ACTION_DELETE, ACTION_UPDATE_ALL, etc
	/**
	 * Null when the action has no "before" state. For ACTION_INSERT this side is not used on undo.
	 */
	private Collection<Measure> oldMeasures; // measures before the action was performed
	/**
	 * Null when the action has no "after" state. For ACTION_DELETE this side is not used on redo.
	 */
	private Collection<Measure> newMeasures; // measures after the action was performed
	/**
	 * Not written to the parcel. After unparcelling it is null until setContext is called, and
	 * restore needs it for every database call.
	 */
	private Context context;

	/**
	 * constructor used by undo/redo
	 * 
	 * @param oldMeasure measure to restore (copy is saved internally)
	 * @param newMeasure present measure (copy is saved internally)
	 * @param actionType INSERT, DELETE, UPDATE_xxx, see constants above
	 * @param context needed to perform db action.
	 */
	public RestoreMeasurePoint(Measure oldMeasure, Measure newMeasure,
			int actionType, Context context) {

		// Copies are stored so that later edits to the live measure do not change this snapshot.
		if (oldMeasure != null) {
			this.oldMeasures = new ArrayList<Measure>();
			this.oldMeasures.add(copyMeasure(oldMeasure));
		} else
			this.oldMeasures = null;

		if (newMeasure != null) {
			this.newMeasures = new ArrayList<Measure>();
			this.newMeasures.add(copyMeasure(newMeasure));
		} else
			this.newMeasures = null;

		this.actionType = actionType;
		this.context = context;
	}

	/**
	 * constructor for handling multi-measure modifications
	 * 
	 * @param oldMeasures measures to restore (copy is saved internally)
	 * @param newMeasures present measures (copy is saved internally)
	 * @param actionType INSERT, DELETE, UPDATE_xxx, see constants above
	 * @param context needed to perform db action.
	 */
	public RestoreMeasurePoint(Collection<Measure> oldMeasures,
			Collection<Measure> newMeasures, int actionType, Context context) {
		// Each measure is copied one by one. Changes to the caller's collection or its measures
		// after this point do not affect the restore point.
		this.actionType = actionType;
		this.context = context;

		if (oldMeasures != null) {
			this.oldMeasures = new ArrayList<Measure>();
			for (Measure oldMeasure : oldMeasures) {
				this.oldMeasures.add(copyMeasure(oldMeasure));
			}
		} else
			this.oldMeasures = null;

		if (newMeasures != null) {
			this.newMeasures = new ArrayList<Measure>();
			for (Measure newMeasure : newMeasures) {
				this.newMeasures.add(copyMeasure(newMeasure));
			}
		} else
			this.newMeasures = null;
	}

	/**
	 * get action type
	 * 
	 * @return int value of corresponding constant describing the action
	 */
	public int getActionType() {
		return this.actionType;
	}

	/**
	 * restores internal state change (not undoable!) basically performs an
	 * update (write) of the db matching the to be restored state of the measure
	 * this restoration is regarded as irreversible modification and can NOT be undone!
	 */	
	@Override
	public void restore(boolean undo) {

		// decide which measures to restore
		Collection<Measure> measures;
		// Undo restores the old state, except that undoing an insert deletes the new measure. Redo
		// reapplies the new state, except that redoing a delete deletes the old measure again. For
		// example, undo of ACTION_DELETE picks oldMeasures and reinserts them. The chosen
		// collection must be non-null for the loop below.
		if (undo ? actionType != ACTION_INSERT : actionType == ACTION_DELETE)
			measures = oldMeasures;
		else
			measures = newMeasures;

		// restore measures
		for (Measure measure : measures) {
			// prepare values for database access
			ContentValues values = new ContentValues();

			switch (this.actionType) {

			case ACTION_INSERT:
			case ACTION_DELETE:
				// Deleting is the reverse of insert on undo and the repeat of delete on redo.
				// Every other path through this case reinserts the full row.
				if ((undo && this.actionType == ACTION_INSERT)
						|| (!undo && this.actionType == ACTION_DELETE))
					Measures.deleteMeasure(this.context, measure.id);
				else {
					// The original _id is written so the row comes back under the same id. Other
					// undo points may refer to it.
					values.put("_id", measure.id);
					values.put("drawingId", measure.id_drawing);
					values.put("type", measure.type);
					values.put("subtype", measure.subtype);
					values.put("color", measure.color);
					values.put("measureComment", measure.comment);
					values.put("dimension", measure.dimension);
					values.put("measureText", measure.text);
					values.put("textcolor", measure.textColor);
					values.put("x1", measure.x1);
					values.put("y1", measure.y1);
					values.put("x2", measure.x2);
					values.put("y2", measure.y2);
					values.put("x3", measure.x3);
					values.put("y3", measure.y3);
					// The returned id is stored in the copy, so a later delete in the opposite
					// direction targets the reinserted row.
					measure.id = Measures.insertMeasure(this.context, values);
					// The points went with the row (cascade delete): they come back with it
					if (measure.hasPoints())
						measure.savePoints(this.context, false);
				}
				break;

			// There is no break here. ACTION_UPDATE_ALL falls through into the location case so
			// the coordinates are written too, and updateMeasure is called only once.
			case ACTION_UPDATE_ALL:
				values.put("subtype", measure.subtype);
				values.put("color", measure.color);
				values.put("measureComment", measure.comment);
				values.put("dimension", measure.dimension);
				values.put("measureText", measure.text);
				values.put("textcolor", measure.textColor);
			case ACTION_UPDATE_LOCATION:
				values.put("x1", measure.x1);
				values.put("y1", measure.y1);
				values.put("x2", measure.x2);
				values.put("y2", measure.y2);
				values.put("x3", measure.x3);
				values.put("y3", measure.y3);
				Measures.updateMeasure(this.context, measure.id, values);
				break;

			case ACTION_UPDATE_SUBTYPE:
				values.put("subtype", measure.subtype);
				Measures.updateMeasure(this.context, measure.id, values);
				break;

			case ACTION_UPDATE_COLOR:
				values.put("color", measure.color);
				Measures.updateMeasure(this.context, measure.id, values);
				break;

			case ACTION_UPDATE_COMMENT:
				values.put("measureComment", measure.comment);
				Measures.updateMeasure(this.context, measure.id, values);
				break;

			case ACTION_UPDATE_DIMENSION:
				values.put("dimension", measure.dimension);
				Measures.updateMeasure(this.context, measure.id, values);
				break;

			case ACTION_UPDATE_TEXT:
				values.put("measureText", measure.text);
				Measures.updateMeasure(this.context, measure.id, values);
				break;

			case ACTION_UPDATE_TEXTCOLOR:
				values.put("textcolor", measure.textColor);
				Measures.updateMeasure(this.context, measure.id, values);
				break;

			case ACTION_UPDATE_POINTS:
				// Points are not columns in these values. The measure writes them itself.
				measure.savePoints(this.context, false);
				break;
			}
		}
	}

	/**
	 * @return the list of old measures to be restored
	 */
	public Collection<Measure> getOldMeasures() {
		return oldMeasures;
	}

	/**
	 * @param oldMeasures
	 *            the list of old measures to be restored
	 */
	public void setOldMeasures(Collection<Measure> oldMeasures) {
		this.oldMeasures = oldMeasures;
	}

	/**
	 * @return the list of new measures to be restored
	 */
	public Collection<Measure> getNewMeasures() {
		return newMeasures;
	}

	/**
	 * @param newMeasures
	 *            the list of new measures to be restored
	 */
	public void setNewMeasures(Collection<Measure> newMeasures) {
		this.newMeasures = newMeasures;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	// SERIALIZATION AND RESTORING

	/**
	 * Create a deep copy of measure
	 * 
	 * @param measure
	 * @return a copy of the measure (best copyable)
	 */
	public static Measure copyMeasure(Measure measure) {
		// The id is set explicitly so that the copy still addresses the same database row as the
		// source measure.
		Measure newMeasure = new Measure(measure);
		newMeasure.id = measure.id;
		return newMeasure;
	}

	/**
	 * Create a deep copy of a map of measures
	 * 
	 * @param measures
	 * @return a copy of the measures (including all measures)
	 */
	public static HashMap<Long, Measure> copyMeasures(
			HashMap<Long, Measure> measures) {
		// Keys are kept as they are, so lookups by id give the copied measure.
		HashMap<Long, Measure> newMeasures = new HashMap<Long, Measure>(
				measures.size());

		for (Long key : measures.keySet())
			newMeasures.put(key, copyMeasure(measures.get(key)));

		return newMeasures;
	}

	@Override
	public int describeContents() {
		// Nothing in the parcel needs special handling such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(actionType);
		// A null collection is written as an empty array. The reading constructor turns an empty
		// array back into null, so an empty collection does not survive the round trip as empty.
		out.writeParcelableArray((oldMeasures == null ? new Measure[] {}
				: oldMeasures.toArray(new Measure[] {})), flags);
		out.writeParcelableArray((newMeasures == null ? new Measure[] {}
				: newMeasures.toArray(new Measure[] {})), flags);
	}

	public static final Parcelable.Creator<RestoreMeasurePoint> CREATOR = new Parcelable.Creator<RestoreMeasurePoint>() {
		@Override
		public RestoreMeasurePoint createFromParcel(Parcel in) {
			return new RestoreMeasurePoint(in);
		}

		@Override
		public RestoreMeasurePoint[] newArray(int size) {
			return new RestoreMeasurePoint[size];
		}
	};

	public RestoreMeasurePoint(Parcel in) {
		actionType = in.readInt();

		// the parcel returns a Parcelable[], so the elements are copied into a Measure[]
		Parcelable[] parcelables = in
				.readParcelableArray(Measure.class.getClassLoader());
		// Arrays.asList returns a fixed-size list. Measures cannot be added to or removed from the
		// restored collections.
		oldMeasures = (parcelables.length == 0) ? null : Arrays.asList(Arrays.asList(
				parcelables).toArray(new Measure[] {}));

		parcelables = in.readParcelableArray(Measure.class.getClassLoader());
		newMeasures = (parcelables.length == 0) ? null : Arrays.asList(Arrays.asList(
				parcelables).toArray(new Measure[] {}));
	}
}
