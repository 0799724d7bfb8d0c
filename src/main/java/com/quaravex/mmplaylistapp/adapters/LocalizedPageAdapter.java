/*
 * Lists localized pages in an AdapterView, showing each page's title in a row built from the given
 * layout resource.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quaravex.mmplaylistapp.R;
import com.quaravex.mmplaylistapp.data.LocalizedPage;

import java.util.List;

public class LocalizedPageAdapter extends ArrayAdapter<LocalizedPage> 
{
     private final List<LocalizedPage> mPages;
     private final int mResource;
     
     
     public LocalizedPageAdapter(Context context, int resource, List<LocalizedPage> pages) 
     {
          super(context, resource, pages);
          
          mPages = pages;
          mResource = resource;
     }
     
     
     @Override
     public View getView (int position, View convertView, ViewGroup parent) 
     {
          LocalizedPage localizedPage = mPages.get(position);
          
          // A row is inflated only when there is no recycled view to reuse; a reused view just has
          // its title replaced.
          if(convertView == null)
          {
               convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
          }
          
          // The resource layout must contain a view with this id, because the result is used
          // without a null check.
          TextView title = (TextView)convertView.findViewById(R.id.fragment_settings_pages_item_title);
          
          title.setText(localizedPage.getTitle());
          
          return convertView;
     }
}
