/*
 * Shows the libraries list in the about dialog as an expandable list, with one group row per
 * library showing its name and one child row holding its license text. The list starts empty and
 * is swapped out with setLibrariesInfo, which also tells the attached list to redraw. Both row
 * kinds reuse recycled views through a holder kept in the view tag, so findViewById runs only when
 * a row is first inflated.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.data.LibraryInfo;

import java.util.ArrayList;
import java.util.List;

public class AboutDialogLibrariesAdapter extends BaseExpandableListAdapter {

	private Context						mContext		= null;
	private LayoutInflater				mLayoutInflater	= null;

	/**
	 * Starts as an empty list, so getGroupCount returns 0 and no rows show until setLibrariesInfo
	 * supplies data.
	 */
	private List<LibraryInfo>			mLibrariesInfo	= new ArrayList<LibraryInfo>(0);

	public AboutDialogLibrariesAdapter(final Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Keeps the given list reference instead of copying it, then notifies the list so group and
	 * child rows are rebuilt from the new data.
	 */
	public void setLibrariesInfo(final List<LibraryInfo> librariesInfo) {
		mLibrariesInfo = librariesInfo;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mLibrariesInfo.size();
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// Every library has exactly one child, its license text, whatever the group position.
		return 1;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return mLibrariesInfo.get(groupPosition);
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return mLibrariesInfo.get(groupPosition).getLicenseText();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// The child id reuses the group position, since each group has one child; positions are
		// not stable ids, which hasStableIds reports as false.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		GroupViewHolder groupViewHolder = null;
		// A null convertView means no recycled row, so the header layout is inflated and its
		// TextView cached in a holder; a recycled row already carries that holder in its tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.fragment_about_dialog_library_header, parent, false);
			groupViewHolder = new GroupViewHolder();
			groupViewHolder.mLibraryName = (TextView) convertView.findViewById(R.id.aboutDialog_library_name);
			convertView.setTag(groupViewHolder);
		} else {
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}
		final LibraryInfo libraryInfo = mLibrariesInfo.get(groupPosition);
		groupViewHolder.mLibraryName.setText(libraryInfo.getName());
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		ChildViewHolder childViewHolder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.fragment_about_dialog_library_content, parent, false);
			childViewHolder = new ChildViewHolder();
			childViewHolder.mLibraryText = (TextView) convertView.findViewById(R.id.aboutDialog_library_licenseText);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}
		final LibraryInfo libraryInfo = mLibrariesInfo.get(groupPosition);
		childViewHolder.mLibraryText.setText(libraryInfo.getLicenseText());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return false;
	}

	static class GroupViewHolder {
		public TextView	mLibraryName;
	}

	static class ChildViewHolder {
		public TextView	mLibraryText;
	}
}
