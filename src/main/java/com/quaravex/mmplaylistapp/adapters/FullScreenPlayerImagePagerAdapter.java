/*
 * Pages through a list of image URLs full screen, one inflated layout per URL holding an image and
 * a loading spinner. Glide loads each image into its ImageView, and a request listener hides the
 * spinner whether the load succeeds or fails. setUrls swaps the list, and because getItemPosition
 * always answers POSITION_NONE, every existing page is rebuilt. The pager's saved state is neither
 * written nor read, so pages are always recreated from the current list.
 */
package com.quaravex.mmplaylistapp.adapters;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quaravex.mmplaylistapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class FullScreenPlayerImagePagerAdapter extends PagerAdapter
{
	private Activity mActivity;
	private LayoutInflater inflater;
	private List<String> mImagesUrls;
	private final DisplayImageOptions mDisplayImageOptions;
	
	public FullScreenPlayerImagePagerAdapter(Activity activity, List<String> imagesUrls, DisplayImageOptions displayImageOptions)
	{
		super();
		
		mActivity = activity;
		mImagesUrls = imagesUrls;
		inflater = activity.getLayoutInflater();
		mDisplayImageOptions = displayImageOptions;
	}

	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}


	@Override
	public int getCount()
	{
		return mImagesUrls.size();
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{	
		View imageLayout = inflater.inflate(R.layout.fragment_fullscreen_player_item_pager_image, container, false);
		assert imageLayout != null;
		
		// Both views are final so the anonymous Glide listener can capture them.
		final ImageView imageView = (ImageView)imageLayout.findViewById(R.id.image);
		final ProgressBar spinner = (ProgressBar)imageLayout.findViewById(R.id.loading);
		
		spinner.setVisibility(View.VISIBLE);
					
		Glide.with(mActivity)
			.load(mImagesUrls.get(position))
			.listener(new RequestListener<String, GlideDrawable>() 
			{
		        @Override
		        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
		        {
		            spinner.setVisibility(View.GONE);
		            // Returning false keeps Glide's own failure handling for the target.
		            return false;
		        }
		        
		        @Override
		        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
		        {
					spinner.setVisibility(View.GONE);

					// Returning false lets Glide set the loaded drawable into the ImageView
					// itself.
					return false;
				}
		    })
			.into(imageView);
			    
		// The layout is inserted at index 0 of the container and returned as the page object that
		// isViewFromObject compares against.
		container.addView(imageLayout, 0);
		
		return imageLayout;
	}


	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view.equals(object);
	}
	
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}
		

	@Override
	public Parcelable saveState()
	{
		return null;
	}
	
	
	public void setUrls(List<String> imagesUrls)
	{
		mImagesUrls = imagesUrls;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getItemPosition(Object object)
	{	
		return POSITION_NONE;
	}
}
