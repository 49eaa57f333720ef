/*
 * Wraps an optional GameData.Customization for the customization list. A null customization stands
 * for the no-customization entry, with id -1, an empty image URL, cost 0 and no image. That entry
 * always counts as bought, so the adapter shows it with a use button that clears the
 * customization, and calling buy on it does nothing.
 */
package com.zenvetia.mimicados;

import android.graphics.Bitmap;
import android.view.View;

public class VideoCustomizationItem {
	public View mView;
	public GameData.Customization mCustomization = null;

	public VideoCustomizationItem() {}
	public VideoCustomizationItem(GameData.Customization customization) {
		mCustomization = customization;
	}

	public int getId() {
		return (mCustomization==null) ? -1 : mCustomization.id;
	}

	public String getImageUrl() {
		return (mCustomization==null) ? "" : mCustomization.url;
	}

	public void setView(View v) {
		mView = v;
	}

	public View getView() {
		return mView;
	}
	
	public int getCost() {
		return (mCustomization==null) ? 0 : mCustomization.value;
	}
	
	public void buy() {
		if(mCustomization != null)
			mCustomization.bought = true;
	}
	
	public boolean hasBought() {
		return (mCustomization==null) ? true : mCustomization.bought;
	}
	
	public Bitmap getImage() {
		return (mCustomization==null) ? null : mCustomization.image;
	}
}
