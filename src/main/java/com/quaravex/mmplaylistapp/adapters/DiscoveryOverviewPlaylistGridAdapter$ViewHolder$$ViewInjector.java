/*
 * Binds the four views of a playlist grid cell to the fields of the grid adapter's ViewHolder by
 * resource id. inject looks up each required view in the source and casts it to the field type;
 * reset clears the same four fields.
 */
package com.quaravex.mmplaylistapp.adapters;

import com.quaravex.mmplaylistapp.R;

public class DiscoveryOverviewPlaylistGridAdapter$ViewHolder$$ViewInjector
{
  public static void inject(final butterknife.ButterKnife.Finder finder, final com.quaravex.mmplaylistapp.adapters.DiscoveryOverviewPlaylistGridAdapter.ViewHolder target, final Object source)
  {
    // findRequiredView receives the field name as a description for the error it raises when the
    // id is not found in the source.
    target.image = (android.widget.ImageView) finder.findRequiredView(source, R.id.discovery_overview_playlistGrid_item_image, "field 'image'");
    target.banderole = (android.widget.ImageView) finder.findRequiredView(source, R.id.discovery_overview_playlistGrid_item_banderole, "field 'banderole'");
    target.title = (android.widget.TextView) finder.findRequiredView(source, R.id.discovery_overview_playlistGrid_item_title, "field 'title'");
    target.description = (android.widget.TextView) finder.findRequiredView(source, R.id.discovery_overview_playlistGrid_item_description, "field 'description'");
  }

  /**
   * Sets every bound field back to null so the holder keeps no reference to the views.
   */
  public static void reset(final com.quaravex.mmplaylistapp.adapters.DiscoveryOverviewPlaylistGridAdapter.ViewHolder target)
  {
    target.image = null;
    target.banderole = null;
    target.title = null;
    target.description = null;
  }
}
