/*
 * List adapter for the video customization picker in RecordActivity: each row shows a
 * customization's image, its coin cost and a buy or use button. getView builds one row per
 * position and caches it. It also starts an ImageRequestTask that scales the item image to the
 * screen and hands it to updateAvatar, and wires the button to onBuyUseClick. Buying reports the
 * purchase through GameData and deducts coins via RecordActivity. Using stores the choice in
 * shared preferences, applies it in RecordActivity and dismisses the dialog given to setDialog.
 */
package com.zenvetia.mimicados;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoCustomizationAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<VideoCustomizationItem> mItens;
	/**
	 * Row views indexed by position; an entry stays null until that position is first drawn.
	 */
	private ArrayList<View> mViews;
	private Typeface mTextFace;
	/**
	 * Must be set with setDialog before a bought item is clicked, because onBuyUseClick dismisses
	 * it.
	 */
	private Dialog mDialog;
	private RecordActivity mRecordActivity;
	
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	public VideoCustomizationAdapter(Typeface tf, RecordActivity record, Context context, ArrayList<VideoCustomizationItem> itens) 
	{
		mRecordActivity = record;
		mContext = context;
		mItens = itens;
		mTextFace = tf;
		mInflater = LayoutInflater.from(context);
		mViews = new ArrayList<View>();
	}

	@Override
	public int getCount() 
	{
		return mItens.size();
	}

	@Override
	public VideoCustomizationItem getItem(int position) 
	{
		return mItens.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position itself serves as the item id.
		return position;
	}
	
	/**
	 * Holds one row's child views plus its scaled bitmap. imageSet stops later image tasks from
	 * replacing the first image.
	 */
	class ItemSupport {
		ImageView customizationImage;
		ImageButton buyUse;
	    TextView cost;
	    ImageView coinsImage;
	    Bitmap image = null;
	    boolean imageSet = false;
	 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View container = null;
		ItemSupport holder = null;

		// Views are cached per position and reused from mViews
		while(position >= mViews.size())
			mViews.add(null);
		// convertView is never used; each position keeps its own view. The padding above means
		// position 3 with mViews of size 1 adds three nulls to reach size 4, so get and set at
		// that index are valid.
		if(mViews.get(position) == null){
			container = mInflater.inflate(R.layout.item_customization_list, null);
			holder = new ItemSupport();
			
			holder.buyUse = (ImageButton) container.findViewById(R.id.btnBuyUse);
			holder.customizationImage = (ImageView) container.findViewById(R.id.imgCustomizationItem);
			
			holder.cost = (TextView) container.findViewById(R.id.txtCost);
			holder.cost.setTypeface(mTextFace);
			
			holder.coinsImage = (ImageView) container.findViewById(R.id.imgCoins);
			
			container.setTag(holder);
			mViews.set(position, container);
		} else {
			container = mViews.get(position);
			holder = (ItemSupport) container.getTag();
		}
		
		VideoCustomizationItem item = mItens.get(position);
		// The id -1 entry has no customization, so it gets no cost text and no image task.
		if(item.getId() != -1) {
			holder.cost.setText(" " + String.valueOf(item.getCost()));
			// A task starts on every call for this row, even for cached views; updateAvatar keeps
			// only the first usable result.
			ImageRequestTask request = new ImageRequestTask(item, holder);
			request.execute();
		}

		SharedPreferences sharedPref = mContext.getSharedPreferences("com.zenvetia.imimic.settings",Context.MODE_PRIVATE);		
		// Coins default to 300 when none are stored.
		int coins = sharedPref.getInt("UserCoins", 300);

		// Bought items, including the id -1 entry, which always counts as bought, show only the
		// use button.
		if(item.hasBought()) 
		{
			holder.buyUse.setImageResource(R.drawable.usebuttonstore);
			holder.buyUse.setVisibility(View.VISIBLE);
			holder.cost.setVisibility(View.INVISIBLE);
			holder.coinsImage.setVisibility(View.INVISIBLE);
			if(item.getId() == -1) {
				holder.customizationImage.setVisibility(View.INVISIBLE);
			} else {
				holder.customizationImage.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			holder.buyUse.setImageResource(R.drawable.buystore);
			holder.cost.setVisibility(View.VISIBLE);
			holder.coinsImage.setVisibility(View.VISIBLE);
			
			// Unaffordable items hide the button; for example, 250 coins against a cost of 300.
			if(coins < item.getCost())
				holder.buyUse.setVisibility(View.INVISIBLE);
			else
				holder.buyUse.setVisibility(View.VISIBLE);
		}
		
		// The item travels in the button tag, so the listener knows which row was clicked.
		holder.buyUse.setTag(item);
		holder.buyUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoCustomizationItem itemClicked = (VideoCustomizationItem) v.getTag();
				onBuyUseClick(itemClicked, itemClicked.getId());

				ImageButton buyuse = (ImageButton) v;
				// After a purchase the button switches to the use image at once; a use click
				// leaves it as it is.
				if(itemClicked.hasBought()) {
					buyuse.setImageResource(R.drawable.usebuttonstore);					
				} else {
					buyuse.setImageResource(R.drawable.buystore);
				}

				buyuse.invalidate();
			}
		});
		
		Log.d("IMIMIC",String.valueOf(position));

		return container;
	}

	private void onBuyUseClick(VideoCustomizationItem item, int id)
	{
		if(item.hasBought())
		{
			if(item.getId() != -1) {
				// A bought real item is applied with its cached bitmap and id. The id -1 entry
				// passes null and -1 to clear the customization.
				mRecordActivity.showVideoCustomization(GameData.getInstance().getCustomizationBitmap(item.mCustomization), id);
			} else {
				mRecordActivity.showVideoCustomization(null,-1);
			}

			SharedPreferences sharedPref = mContext.getSharedPreferences("com.zenvetia.imimic.settings",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Saves the chosen id under VideoCustomization, with -1 meaning none.
			editor.putInt("VideoCustomization", item.getId());
			editor.commit();
			
			mDialog.dismiss();
		}
		else
		{
			GameData.BuyRequest buyRequest = GameData.createBuyRequest(item.getId());
			// The item is marked bought and the coins deducted right after the request starts,
			// without waiting for its result.
			buyRequest.execute();
			
			item.buy();
			mRecordActivity.updateCoinsBoughtData(-1*item.getCost());
		}
	}

	private float getImageSizeHeightMetric()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		mRecordActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Scale against an 800-pixel-high reference; a 1600-pixel-high screen gives 2.0.
		float ratio = (float)(metrics.heightPixels/800.0);
		return ratio;
	}
	
	private float getImageSizeWidthMetric()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		mRecordActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Scale against a 480-pixel-wide reference; a 720-pixel-wide screen gives 1.5.
		float ratio = (float)(metrics.widthPixels/480.0);
		return ratio;
	}
	
	public class ImageRequestTask extends AsyncTask<Void, Void, Bitmap> {
		private VideoCustomizationItem mItem;
		private ItemSupport mHolder;
		public ImageRequestTask(VideoCustomizationItem item, ItemSupport holder) {
			mItem = item;
			mHolder = holder;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap src = mItem.getImage();
			// A 100 by 100 image on a 720 by 1600 screen becomes 150 by 200, scaled without
			// filtering.
			Bitmap converted = Bitmap.createScaledBitmap(src, (int)(getImageSizeWidthMetric()*src.getWidth()), (int)(getImageSizeHeightMetric()*src.getHeight()), false);

			return converted;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread, so the row's view can be updated here.
			updateAvatar(mHolder, result);
		}
	}

	private void updateAvatar(ItemSupport holder, Bitmap src)
	{
		// Null or zero-sized results are ignored, and so is any holder that already has an image.
		if(!holder.imageSet && src != null && src.getWidth() != 0 && src.getHeight() != 0) {
			holder.customizationImage.setImageBitmap(src);
			holder.customizationImage.invalidate();
			holder.image = src;
			holder.imageSet = true;
		}
	}
}
