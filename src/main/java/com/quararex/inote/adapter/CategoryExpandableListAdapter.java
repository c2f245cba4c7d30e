/*
 * Backs an ExpandableListView with two levels of categories: a list of parent categories, and a
 * map from a parent's id to its child categories. Every group or child lookup takes the group
 * position, reads the parent at that index, then uses the parent's id as the map key, so the list
 * and the map must agree. updateCategories swaps in new collections, notifies the view, empties
 * the old collections and then expands every group. getGroupView draws one of three kinds of row:
 * a plain title row for accessLevel 3, fixed icons for positions 0 to 3, and share or private
 * icons for the rest, with an expand/collapse toggle when the group has children.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * Replaced by the constructor argument, which may be null. getGroupCount treats null as zero
     * groups, but the other lookups index into it directly.
     */
    private List<CategoryLite> mParentCategories = new ArrayList<CategoryLite>();
    /**
     * Keyed by parent category id. A parent with no entry has no children and gets no
     * expand/collapse icon or toggle.
     */
    private HashMap<Long, List<CategoryLite>> mPairCategories = new HashMap<Long, List<CategoryLite>>();
    private LayoutInflater mLayoutInflater;
    /**
     * Kept so updateCategories and the icon click listener can expand and collapse groups
     * themselves.
     */
    private ExpandableListView mListView;
    
    //mParentCategories 和 mPairCategories数据的对应必须一致
    public CategoryExpandableListAdapter(List<CategoryLite> categories,
            HashMap<Long, List<CategoryLite>> childCategories, Context context,
            ExpandableListView listView)
    {
        mLayoutInflater = LayoutInflater.from(context);
        mListView = listView;
        mParentCategories = categories;
        mPairCategories = childCategories;
        // Notifies only when there is at least one parent; a null or empty list leaves the view
        // untouched.
        if (categories != null && categories.size() > 0)
        {
            notifyDataSetChanged();
        }
    }

    public void updateCategories(List<CategoryLite> categories,
            HashMap<Long, List<CategoryLite>> childCategories)
    {
        // The old references are kept so they can be emptied after the swap. The adapter stores
        // the caller's collections rather than copies, so passing the same instances it already
        // holds would clear the data just installed.
        List<CategoryLite> preParentCategories = mParentCategories;
        HashMap<Long, List<CategoryLite>> prePairCatrgoriesHashMap = mPairCategories;
        mParentCategories = categories;
        mPairCategories = childCategories;
        // The new data is in place before the old collections are cleared, so the adapter never
        // reads an emptied list.
        notifyDataSetChanged();
        if (preParentCategories != null)
        {
            preParentCategories.clear();
        }
        if (prePairCatrgoriesHashMap != null)
        {
            prePairCatrgoriesHashMap.clear();
        }
        // Every group is expanded after an update, so all child categories show at once.
        for(int i = 0; i < getGroupCount(); ++i)  
        {
            mListView.expandGroup(i);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Returns null when the parent has no child list. childPosition is not range-checked, so
        // an index past the child list throws.
        return mPairCategories.get(mParentCategories.get(groupPosition).id) != null ? 
                (mPairCategories.get(mParentCategories.get(groupPosition).id).get(
                childPosition)) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Ids are plain positions. hasStableIds returns false, so nothing relies on them surviving
        // a data change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.categoryitem, null);
            viewHolder = new ViewHolder();
            viewHolder.category_title= (TextView) convertView
                    .findViewById(R.id.category_title);
            viewHolder.category_num = (TextView) convertView
                    .findViewById(R.id.category_num);
            viewHolder.expandIcon = (ImageView) convertView
                    .findViewById(R.id.expand_icon);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
     
        CategoryLite categoryLite = (CategoryLite) getChild(groupPosition, childPosition);
        if (categoryLite != null)
        {
            // The 80-pixel left padding indents the dot icon, so child rows read as nested under
            // their group.
            viewHolder.expandIcon.setPadding(80, 0, 0, 0);
            // accessLevel 1 gets the green dot and any other value gets the yellow one. Group rows
            // use the same rule for their share and private icons.
            if(categoryLite.accessLevel == 1)
            {
            	 viewHolder.expandIcon.setImageResource(R.drawable.setting_greenpoint);
            }
            else
            {
            	viewHolder.expandIcon.setImageResource(R.drawable.setting_yellowpoint);
            }
            viewHolder.category_title.setText(categoryLite.name);
            // ARGB value: fully opaque gray.
            viewHolder.category_title.setTextColor(0xff818181); 
            // Concatenating with "" passes a String. Passing the int alone would call
            // setText(int), which treats the number as a string resource id.
            viewHolder.category_num.setText(""+categoryLite.noteCount);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Zero children when the parent's id has no key in the map.
        return mPairCategories.containsKey(mParentCategories.get(groupPosition).id) ? 
                mPairCategories.get(mParentCategories.get(groupPosition).id).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // An index past the end gives null rather than an exception. A negative index still
        // throws.
        return groupPosition < mParentCategories.size()?mParentCategories.get(groupPosition):null;
    }

    @Override
    public int getGroupCount()
    {
        return mParentCategories != null ? mParentCategories.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        final CategoryLite category = (CategoryLite) getGroup(groupPosition);
        if (category == null)
        {
            // Only reached when groupPosition is past the end of the parent list.
            return null;
        }
        else if (mParentCategories.get(groupPosition).accessLevel == 3) //如果是一个共享组的title
        {
            // Title rows always inflate a fresh categorygroup view with no tag, so a recycled view
            // is never reused here. The tag check below keeps such an untagged view from being
            // reused as an item row.
            convertView = mLayoutInflater.inflate(R.layout.categorygroup, null);	 
            TextView textView = (TextView) convertView.findViewById(R.id.group_title);
            textView.setText(category.name);
        }
        else
        {
            // A view with no tag is either new or a title row, so it is replaced with a fresh
            // categoryitem row and ViewHolder.
            if ((convertView == null || convertView.getTag() == null))
            {
                convertView = mLayoutInflater.inflate(R.layout.categoryitem, null);
                viewHolder = new ViewHolder();
                viewHolder.category_title = (TextView) convertView
                        .findViewById(R.id.category_title);
                viewHolder.category_num = (TextView) convertView
                        .findViewById(R.id.category_num);
                viewHolder.expandIcon = (ImageView) convertView
                        .findViewById(R.id.expand_icon);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            //这里设定一个空的点击监听，是因为后面如果没有为expandIcon设定监听，那么expandIcon的点击click事件就会触发listview中item的点击进而进入到note列表
            viewHolder.expandIcon.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		
            	}    		
            });
            viewHolder.category_title.setText(category.name);
            viewHolder.category_num.setText(""+category.noteCount);//设置标签的数据信息
            
            // Positions 0 to 3 get fixed icons (star, recent, sync and trash, going by the
            // drawable names). These rows never get the toggle listener, so their icon keeps the
            // empty click listener set above.
            if(groupPosition<4 && groupPosition >= 0)//设置标签的图标信息
            {
            	
            		if(groupPosition == 0)
            		{
                		viewHolder.expandIcon.setImageResource(R.drawable.star_list);
            		}
            		else if(groupPosition == 1)
            		{
            			viewHolder.expandIcon.setImageResource(R.drawable.recent_list);
            		}
            		else if(groupPosition == 2)
            		{
            			viewHolder.expandIcon.setImageResource(R.drawable.snyc_list);
            		}
            		else if(groupPosition == 3)
            		{
            			// The fourth fixed row hides its separator line.
            			convertView.findViewById(R.id.list_item_sep_line).setVisibility(View.GONE);
            			viewHolder.expandIcon.setImageResource(R.drawable.trash_list);
            		}
            }
            else
            {
	        	  // Base icon for the other positions: the share icon for accessLevel 1, the
	        	  // private icon otherwise. It stays as set when the group has no children.
	        	  if(category.accessLevel == 1)
                {                   
	        		viewHolder.expandIcon.setImageResource(R.drawable.list_sharenote01);
                } 
                else
                {
                	viewHolder.expandIcon.setImageResource(R.drawable.list_privatenote01);
                } 
                
	            // Only groups with children get expand-state icons and a real click listener.
	            // Other rows keep the empty listener.
	            if (mPairCategories.containsKey(category.id))//判断当前item是否存在child，如果判断没有childs，那么就不显示+图标
	            {	            	 
	            	// Going by the drawable comments, an expanded group shows icon 03 and a
	            	// collapsed group shows icon 02.
	            	if (isExpanded)
	                {
						  if (category.accessLevel == 1)//判断是不是共享的，设置相应的图标
						  {
							  viewHolder.expandIcon.setImageResource(R.drawable.list_sharenote03);//收缩图标
						  } 
						  else 
						  {
							  viewHolder.expandIcon	.setImageResource(R.drawable.list_privatenote03);//收缩图标
						  }
	                }
	                else
	                {
	                	if (category.accessLevel == 1)
	                	{
	                		viewHolder.expandIcon.setImageResource(R.drawable.list_sharenote02);//展开图标
	                	}
	                	else
	                	{
	                		viewHolder.expandIcon.setImageResource(R.drawable.list_privatenote02);//展开图标
	                	}
	                	
	                }
	            	
	            	// Replaces the empty listener. groupPosition and category are captured when
	            	// the row is bound, so the click toggles the group this row showed at that
	            	// time and swaps the icon right away.
	            	viewHolder.expandIcon.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v)
	                    {
	                        if (mListView.isGroupExpanded(groupPosition))//判断该分组是否展开
	                        {
	                            mListView.collapseGroup(groupPosition);
	                            if (category.accessLevel == 1)
	                            {
	                                 ((ImageView)v).setImageResource(R.drawable.list_sharenote03);
	                            } 
	                            else 
	                            {
	                                 ((ImageView)v).setImageResource(R.drawable.list_privatenote03);
	                            }
	                        }
	                        else
	                        {
	                            mListView.expandGroup(groupPosition);
	                            if (category.accessLevel == 1)
	                            {
	                                 ((ImageView)v).setImageResource(R.drawable.list_sharenote02);
	                            }
	                            else
	                            {
	                                 ((ImageView)v).setImageResource(R.drawable.list_privatenote02);
	                            }
	                        }
	                    }
	                });
	            }	            	
            	
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        // False because ids are positions, not category ids.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every child row can be clicked or selected.
        return true;
    }

    /**
     * Caches the three views of a categoryitem row in the row's tag, so findViewById runs once for
     * each inflated row.
     */
    static class ViewHolder
    {
        TextView category_title;
        TextView category_num;
        ImageView expandIcon;
    }

    /**
     * Plain data record. id is the key into the children map. accessLevel 1 selects the share
     * icons, 3 makes a title row, and any other value gets the private icons.
     */
    public static class CategoryLite
    {
        public long id;
        public String name;
        public int accessLevel;
        public int noteCount;
        public int ndefault;

        public CategoryLite(long id, String name, int accessLevel, int noteCount, int nDefault)
        {
            this.id = id;
            this.name = name;
            this.accessLevel = accessLevel;
            this.noteCount = noteCount;
            this.ndefault = nDefault;
        }

    }

}
