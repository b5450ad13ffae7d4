/*
 * Backs a two-level checklist in an ExpandableListView where each group and each child is a string
 * map, and its checkbox state lives in that map under ITEM_SELECTED as "true" or "false".
 * getGroupView and getChildView draw rows from those maps and write the row's positions into
 * hidden text views. The adapter is itself the click listener of every checkbox, so onClick reads
 * those positions back, updates the maps and redraws the list. Checking a group spreads to its
 * children and to groups whose "parentId" matches its "_id", and getSelectedChildIds then collects
 * the "_id" of every checked child.
 */
package com.ixlatec.dmeasures;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatec.dmeasures.util.ImageUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class SharePickerAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	
	private Context context;
	private ArrayList<HashMap<String,String>> groups;
	/**
	 * Indexed in step with groups: children.get(g) holds the items of group g, so both lists must
	 * cover the same group positions.
	 */
	private ArrayList<ArrayList<HashMap<String,String>>> children;
	/**
	 * Kept so onClick can call invalidateViews after changing selection state.
	 */
	private ExpandableListView listView;
	
	public static final String ITEM_SELECTED = "selected";
	
	public SharePickerAdapter(Context context, ExpandableListView lv, ArrayList<HashMap<String, String>> groups, ArrayList<ArrayList<HashMap<String, String>>> children) {
		super();
		this.context = context;
		this.listView = lv;
		this.groups = groups;
		this.children = children;
	}

	/**
	 * Returns the child item at the given group and child position.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		try {
			// The id comes from the map's "_id" string; a missing or non-numeric value is caught
			// and yields -1, and hasStableIds tells the list to treat these ids as stable.
			return Long.parseLong(((HashMap<String, String>) getChild(groupPosition, childPosition)).get("_id"));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		HashMap<String, String> child = (HashMap<String, String>) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.share_picker_child_item, null);
		}
		
		//build data
		((TextView)convertView.findViewById(R.id.drawingName)).setText((CharSequence) child.get("name"));
		try {
			((ImageView)convertView.findViewById(R.id.drawingThumb))
				.setImageBitmap(ImageUtil.getBitmap(new URI(child.get("thumbnail")), context));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			// A recycled row must not keep the previous item's thumbnail
			((ImageView)convertView.findViewById(R.id.drawingThumb)).setImageBitmap(null);
		}
		
		// The positions are stored as text in the row because the one shared listener in onClick
		// receives only the checkbox and must recover which item it belongs to, even after the row
		// has been recycled for another item.
		TextView pos = (TextView) convertView.findViewById(R.id.grouppos);
		pos.setText(Integer.toString(groupPosition));
		pos = (TextView) convertView.findViewById(R.id.childpos);
		pos.setText(Integer.toString(childPosition));
		
		CheckBox c = (CheckBox)convertView.findViewById(R.id.check);
		c.setOnClickListener(this);	
		// Any value other than exactly "true", including a missing key, shows as unchecked.
		boolean selected = "true".equals(child.get(ITEM_SELECTED));
		c.setChecked(selected);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getGroupId(int groupPosition) {
		try {
			return Long.parseLong(((HashMap<String, String>) getGroup(groupPosition)).get("_id"));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HashMap<String, String> group = (HashMap<String, String>) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.share_picker_group_item, null);
		}
		
		//build the data
		TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
		tv.setText((CharSequence) group.get("name"));
		
		tv = (TextView) convertView.findViewById(R.id.grouppos);
		tv.setText(Integer.toString(groupPosition));
		
		CheckBox c = (CheckBox)convertView.findViewById(R.id.check);	
		c.setOnClickListener(this);
		
		String slc = (String)group.get(ITEM_SELECTED);
		boolean selected = "true".equals(slc);
		c.setChecked(selected);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		TextView posView = null;
		// The checkbox's direct parent is the row layout, and its id, R.id.group or R.id.child,
		// tells which kind of row was clicked.
		View grandparent = (View)v.getParent();
		String text = "";
		
		if (grandparent.getId() == R.id.group) {
			posView = (TextView)grandparent.findViewById(R.id.grouppos);		
			text = posView.getText().toString();
			// An empty position text means the row was never bound, so the click is ignored.
			if (text.length() <= 0) return;
			
			int pos = Integer.parseInt(text);
			boolean checked = ((CheckBox)v).isChecked();
			
			//set value
			HashMap<String,String> g = (HashMap<String, String>) getGroup(pos);
			// Storing "true" or "false" in the map is what the next getGroupView call reads to
			// show the state.
			g.put(ITEM_SELECTED, Boolean.toString(checked));
			
			//check all childs
			selectChilds(pos, checked);
			
			//cause views to redraw
			listView.invalidateViews();	
		
		} else if (grandparent.getId() == R.id.child) {
			
			//get the group position
			posView = (TextView)grandparent.findViewById(R.id.grouppos);		
			text = posView.getText().toString();
			if (text.length() <= 0) return;
			int gPos = Integer.parseInt(text);
			
			//get the child position
			posView = (TextView)grandparent.findViewById(R.id.childpos);
			text = posView.getText().toString();
			if (text.length() <= 0) return;
			int cPos = Integer.parseInt(text);
			
			//get the checkbox value
			boolean checked = ((CheckBox)v).isChecked();
			
			//set item value
			HashMap<String,String> ci = (HashMap<String,String>) getChild(gPos, cPos);
			ci.put(ITEM_SELECTED, Boolean.toString(checked));
			
			//check parent if all child checked
			if (checked) {
				// A checked child checks its group only when every child of that group is now
				// "true"; for example, with three children of which two are already checked,
				// checking the third sets the group. Otherwise nothing else changed, so the method
				// returns without a redraw.
				boolean allChecked = true;
				ArrayList<HashMap<String,String>> childs = children.get(gPos);
				for (int i=0;i<childs.size();i++) {
					if (!"true".equals(childs.get(i).get(ITEM_SELECTED))) {
						allChecked = false;
						break;
					}
				}
				if (allChecked)
					((HashMap<String,String>)getGroup(gPos)).put(ITEM_SELECTED, Boolean.toString(true));
				else
					return;
			} else {
				// Unchecking any child clears a checked group; if the group was already unchecked
				// no state changes and no redraw is needed.
				HashMap<String,String> pg = (HashMap<String,String>)getGroup(gPos);
				boolean parentchecked = "true".equals(pg.get(ITEM_SELECTED));
				if (parentchecked) {
					pg.put(ITEM_SELECTED, Boolean.toString(false));
				} else
					return;
			}
			
			//cause views to redraw
			listView.invalidateViews();
		}
	}
	
	/**
	 * Sets every child of the group at parentpos to the given state, then gives the same state to
	 * groups whose "parentId" equals this group's "_id" and recurses into them. This ends only if
	 * the parentId links form no cycle.
	 */
	private void selectChilds(int parentpos, boolean check) {
		ArrayList<HashMap<String,String>> childs = children.get(parentpos);
		for (int i=0;i<childs.size();i++){
			childs.get(i).put(ITEM_SELECTED, Boolean.toString(check));
		}
		
		//check the child's child
		HashMap<String,String> g = groups.get(parentpos);
		for (int i=0;i<groups.size();i++) {
			if (g.get("_id").equals(groups.get(i).get("parentId"))) {
				groups.get(i).put(ITEM_SELECTED, Boolean.toString(check));
				selectChilds(i,check);
			}
		}
	}
	
	/**
	 * Walks all groups in order and returns the "_id" strings of checked children only; group
	 * selection states are not included.
	 */
	public ArrayList<String> getSelectedChildIds() {
		ArrayList<String> ids = new ArrayList<String>(); 
		for (int i=0;i<children.size();i++) {
			ArrayList<HashMap<String,String>> childs = children.get(i);
			for (int j=0;j<childs.size();j++) {
				if ("true".equals(childs.get(j).get(ITEM_SELECTED))) {
					ids.add(childs.get(j).get("_id"));
				}
			}
		}
		return ids;
	}

}
