/*
 * Feeds a list of sent challenges, building one row per item with a status icon, a friend's name
 * and a word in the given typeface. Rows are cached in mViews by position and reused only for that
 * same position, so the view the list offers for recycling is ignored. Each row keeps its child
 * views in an ItemSupport tag so later calls skip the lookups.
 */
package com.zenvetia.mimicados;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoListSentAdapter extends BaseAdapter {
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * Held by reference; getCount, getItem and getView all read it directly.
	 */
	private ArrayList<VideoListSentItem> mItens;
	private Context mContext;
	private Dialog mDialog;
	private Typeface mTextFace;
	/**
	 * Slot i holds the row built for item i, or null until that item is first shown; entries are
	 * only added or set, never removed.
	 */
	private ArrayList<View> mViews;

	public VideoListSentAdapter(Activity owner, Typeface tf, Context context, ArrayList<VideoListSentItem> itens) {
		mActivity = owner;
		mContext = context;
		mItens = itens;
		mTextFace = tf;
		mInflater = LayoutInflater.from(context);
		mViews = new ArrayList<View>();
	}
	
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	@Override
	public int getCount() {
		return mItens.size();
	}

	@Override
	public VideoListSentItem getItem(int position) {
		return mItens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ItemSupport { 
	    ImageView statusImage = null; 
	    TextView friendName; 
	    TextView word;
	} 

	@Override
	public View getView(final int position, View view, ViewGroup parent) 
	{
		ItemSupport holder;
		
		final VideoListSentItem item = mItens.get(position);
		
		// A position not yet cached gets a fresh row, kept at its own index in the cache.
		while (position >= mViews.size())
			mViews.add(null);
		// A row built earlier for this position is returned again; only its image and text are
		// refreshed below.
		if (mViews.get(position) == null) {
			view = mInflater.inflate(R.layout.video_sent_list_item, null);
			
			holder = new ItemSupport();
			
			holder.statusImage = (ImageView) view.findViewById(R.id.imgStatus);
			holder.friendName = (TextView) view.findViewById(R.id.txtFriendName);
			holder.friendName.setTypeface(mTextFace);
			holder.word = (TextView) view.findViewById(R.id.txtWord);
			holder.word.setTypeface(mTextFace);
			view.setTag(holder);
			
			mViews.set(position, view);
		} else {
			view = mViews.get(position);
			holder = (ItemSupport) view.getTag();
		}
		
		// Any status other than "won" or "lost", including an empty one, shows the neutral profile
		// image; a null status throws here.
		if (item.status.equals("won")) {
			holder.statusImage.setImageResource(R.drawable.v);
		} else if (item.status.equals("lost")) {
			holder.statusImage.setImageResource(R.drawable.x);
		} else {
			holder.statusImage.setImageResource(R.drawable.profile_nulo);
		}
		holder.statusImage.invalidate();
		holder.friendName.setText(item.friendName);
		holder.word.setText(item.word);
		
		return view;
	}

}
