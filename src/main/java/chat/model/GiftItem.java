/*
 * Represents a gift by its key and a price looked up in an integer resource array, and draws its
 * image. The static showImage uses a shared key-to-drawable cache filled from bytes that IMWrapper
 * loads. bindTo keeps a drawable per instance: it first decodes a file named by the MD5 hex of the
 * key in ServerUrls.unusedB, and otherwise shows the layout's second child and asks IMWrapper to
 * load the gift. Both paths hand their UpdateListener to IMWrapper.
 */
package chat.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import live.hala.R;

import app.chat.ServerUrls;
import app.util.Util;
import com.velbetro.sayhi.IMWrapper;
import callback.UpdateListener;

public class GiftItem{

	private final String key;

	/**
	 * Raw map shared by all callers of showImage, keyed by gift key and holding Drawables; this
	 * code never removes entries.
	 */
	public static HashMap drawableCache = new HashMap();
	private BitmapDrawable drawable = null;
	private final int price;
	/**
	 * Filled from the resource array on the first priceOf call and reused after that.
	 */
	private static int []priceTable;

	/**
	 * The title view is used only for its Resources. When nothing is cached and no bytes come
	 * back, the image view is left unchanged.
	 */
	public static void showImage(Context context, TextView title, ImageView view, boolean large, String Key, UpdateListener ul){
		Object o = drawableCache.get(Key);
		if(o != null){
				view.setImageDrawable((Drawable) o);

		}else{
			byte [] data = IMWrapper.getInstance().loadGiftBytes(context, Key, ul);
			if(data!=null){
				final BitmapDrawable obd = new BitmapDrawable(title.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
				drawableCache.put(Key, obd);
				view.setImageDrawable(obd);
			}
		}

	}

	/**
	 * For example, "g-st_3" gives id 3, index 2 and priceTable[2], while "5" reads priceTable[4].
	 * An id past the end of the table gives 0, and a non-numeric number part throws
	 * NumberFormatException.
	 */
	public static int priceOf(final Context context, final String key) {

		if(priceTable==null){
			// The context is needed only on this first call, which loads the table.
			priceTable = context.getResources().getIntArray(R.array.gift_price);
		}
		// the gift number follows the "_" when there is one
		final int kl = key.indexOf("_");
		int id;
		if(kl!=-1){
			id = Integer.parseInt(key.substring(kl+1));
		}else{
			id = Integer.parseInt(key);
		}
		// Gift numbers start at 1 and table indexes at 0.
		final int idx = id -1;
		if(priceTable.length > idx){
			return priceTable[idx];
		}

		return 0;
	}

	/**
	 * The price is fixed when the item is built, so the key must end in a number that priceOf can
	 * parse.
	 */
	public GiftItem(Context context, String key ){

		this.key = key;
		this.price = priceOf(context, key);

	}

	public void bindTo(Context context, ViewGroup layout , UpdateListener ul){

        // Once decoded, the drawable is reused, so later binds skip the disk.
        if(drawable!=null){
			layout.getChildAt(1).setVisibility(View.GONE);
			layout.getChildAt(0).setBackgroundDrawable(drawable);

		}else{

			File gif = new File(ServerUrls.unusedB, Util.md5Hex(key));
			Bitmap bip = null;
			// A missing file and a failed read or decode both leave bip null, which leads to the
			// download branch below.
			if(gif.exists()){
				try {
					InputStream is = new BufferedInputStream(new FileInputStream(gif));
					bip = BitmapFactory.decodeStream(is);
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(bip!=null){

				drawable = new BitmapDrawable(context.getResources(), bip);
				layout.getChildAt(1).setVisibility(View.GONE);
				layout.getChildAt(0).setBackgroundDrawable(drawable);

			}else{
				// The second child is shown and the background cleared until the bytes arrive; a
				// later bindTo call can then find the file.
				layout.getChildAt(1).setVisibility(View.VISIBLE);
				layout.getChildAt(0).setBackgroundDrawable(null);
				IMWrapper.getInstance().loadGiftBytes(context, key, ul);
			}
		}

	}

	public String getKey() {
		return key;
	}

	public int getPrice() {
		return price;
	}

	/**
	 * Two items are equal when their keys match; null or a non-GiftItem argument throws inside the
	 * try and gives false.
	 */
	@Override
	public boolean equals(final Object o) {
		try{
			return key.equals(((GiftItem)o).key);
		}catch(final Exception e){
			return false;
		}

	}
}
