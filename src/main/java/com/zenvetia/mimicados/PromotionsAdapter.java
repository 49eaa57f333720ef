/*
 * Binds PromotionsItens to list rows that show a banner image. getView inflates or reuses a row
 * and stores an ItemSupport holder in its tag, pointing at the current item and its ImageView. It
 * then starts an HttpRequestTask that downloads the banner on a background thread. onPostExecute
 * hands the bitmap to updateBanner on the UI thread, which scales it to the screen width.
 * PromotionsActivity reads the holder back from a tapped row to learn which promotion it shows.
 */
package com.zenvetia.mimicados;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Adapter for promotion banners; each row shown starts its own banner download.
 */
public class PromotionsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<PromotionsItens> mItens;

    public PromotionsAdapter(Context context, ArrayList<PromotionsItens> itens) {

        mItens = itens;
        mInflater = LayoutInflater.from(context);
        mContext = context;

    }

    public int getCount() {
        return mItens.size();
    }

    public PromotionsItens getItem(int position) {
        return mItens.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Stored in the row view's tag; item is rebound on every getView, and banner is looked up once
     * when the row is inflated.
     */
    public class ItemSupport{

        public PromotionsItens item;
        public ImageView banner;

    }

    public View getView(int position, View convertView, ViewGroup parent) {


        ItemSupport holder;


        PromotionsItens item = mItens.get(position);

        // Only a new row is inflated and given a holder; a recycled row reuses the holder already
        // in its tag.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.promotions_list_item, null);

            holder = new ItemSupport();

            holder.banner = (ImageView)convertView.findViewById(R.id.imgPromotion);

            convertView.setTag(holder);

        }else{

            holder = (ItemSupport) convertView.getTag();

        }

        // Data and download are bound on every call, so a recycled view shows its new promotion's
        // item, and the placeholder until that promotion's banner arrives.
        holder.item = item;
        holder.banner.setImageResource(R.drawable.picture_placeholder);

        // An empty banner URL skips the download and leaves the row with the placeholder.
        if (!item.bannerUrl.equals("")){

            HttpRequestTask request = new HttpRequestTask(holder);
            request.execute(item.bannerUrl);

        }

        return convertView;
    }

    public class HttpRequestTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * The holder of the row that started the download, so the result is set on that row's
         * ImageView.
         */
        private ItemSupport mItem;

        public HttpRequestTask(ItemSupport item){

            mItem = item;

        }

        @Override
        protected Bitmap doInBackground(String... strings) {

            URL url;
            Bitmap bm = null;

            try {

                url = new URL(strings[0]);

                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setDoInput(true);

                connection.setRequestMethod("GET");
                connection.connect();

                // decodeStream returns null for data it cannot decode, and updateBanner ignores a
                // null bitmap.
                bm = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();

            }catch(MalformedURLException e) {

                e.printStackTrace();

            }catch(IOException e) {

                e.printStackTrace();

            }

            return bm;

        }

        @Override
        protected void onPostExecute(Bitmap bm) {

            updateBanner(mItem, bm);

        }

    }

    /**
     * Runs on the UI thread via onPostExecute, so it may touch the ImageView directly.
     */
    public void updateBanner(ItemSupport item, Bitmap bm){

        // the download may have failed
        if (bm == null) {
            return;
        }

        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

        int width = metrics.widthPixels;

        // Keeps the aspect ratio at full screen width: a 400x100 banner on a screen 1080 pixels
        // wide gives a multiplier of 2.7 and a 1080x270 bitmap.
        float multiplier = (float)width/bm.getWidth();

        Bitmap scaled = Bitmap.createScaledBitmap(bm, width, (int)(bm.getHeight()*multiplier), true);

        item.banner.setImageBitmap(scaled);

        item.banner.invalidate();

    }

}
