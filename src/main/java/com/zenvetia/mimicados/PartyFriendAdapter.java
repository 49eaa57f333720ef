/*
 * Turns a list of PartyFriendListItem into rows showing the name, the score (hidden but still
 * taking its space when showScore is false) and a picture. Each getView starts a
 * PictureRequestTask that downloads the picture off the main thread and sets it into that row's
 * image view when decoding succeeds.
 */
package com.zenvetia.mimicados;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Rows of players: picture, name and score in the given typeface. Each picture is downloaded from
 * the item's address; a failed download leaves the placeholder.
 */
public class PartyFriendAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<PartyFriendListItem> mItens;
	private Typeface mTextFace;

	public PartyFriendAdapter(Activity owner, Typeface tf, Context context, ArrayList<PartyFriendListItem> itens) {
		mItens = itens;
		mTextFace = tf;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mItens.size();
	}

	@Override
	public PartyFriendListItem getItem(int position) {
		return mItens.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, since the items carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PartyFriendListItem item = mItens.get(position);

		// A fresh row is inflated on every call and convertView is never reused, so each call also
		// starts a new download for the picture.
		View view = mInflater.inflate(R.layout.party_friend_list_item, null);
		ImageView picture = (ImageView) view.findViewById(R.id.imgPicture);
		TextView name = (TextView) view.findViewById(R.id.txtName);
		TextView score = (TextView) view.findViewById(R.id.txtScore);

		name.setTypeface(mTextFace);
		name.setText(item.name);
		score.setTypeface(mTextFace);
		score.setText(String.valueOf(item.score));
		// INVISIBLE rather than GONE keeps the row layout the same with or without a score.
		score.setVisibility(item.showScore ? View.VISIBLE : View.INVISIBLE);

		// An empty address skips the download and leaves the layout's placeholder picture.
		if (!item.imageUrl.equals("")) {
			PictureRequestTask request = new PictureRequestTask(picture);
			request.execute(item.imageUrl);
		}

		return view;
	}

	public class PictureRequestTask extends AsyncTask<String, Void, Bitmap> {

		private ImageView mPicture;

		public PictureRequestTask(ImageView picture) {
			mPicture = picture;
		}

		@Override
		protected Bitmap doInBackground(String... strings) {
			try {
				// Only the first address passed to execute is used.
				HttpURLConnection connection = (HttpURLConnection) new URL(strings[0]).openConnection();
				connection.setDoInput(true);
				connection.connect();
				// decodeStream returns null for data that is not an image, which onPostExecute
				// treats like a failed download.
				return BitmapFactory.decodeStream(connection.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// Runs on the main thread; a null bitmap leaves the placeholder untouched.
			if (bm != null) {
				mPicture.setImageBitmap(bm);
				mPicture.invalidate();
			}
		}
	}
}
