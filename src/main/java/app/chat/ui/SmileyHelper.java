package app.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.AdapterProvider2;

import app.chat.OptionStore;

import app.theme.ThemeHelper;

import app.util.AndroidVersion;
import app.util.AnimationLoader;
import app.util.LogUtil;
import app.util.Util;

import chat.model.ImageCache;

import common.customview.ItemViewHolder;
import common.customview.PagerIndicatorWaterView;

import com.velbetro.sayhi.ChatDataHelper;

import ui.SmileyManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import live.aha.n.SmileySettingsActivity;
import live.hala.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the tab bar buttons: the built-in and recent tabs, the settings and remove buttons, and
 * one button per custom package.
 */
public class SmileyHelper implements View.OnClickListener {
	
	private final Activity activity;
	private EditText editText;
	private View rootView;
	
	private final ViewGroup container;
	private ViewGroup animList;
	private ViewPager pager;
	private SmileyPagerAdapter adapter;
	/**
	 * Source shown by the pager: null for built-in smileys, "" for recent stamps, otherwise a
	 * package name from customSmileys. refreshList reads it to select the same tab again after
	 * rebuilding the buttons.
	 */
	private String selectedPackage = null;
	/**
	 * When false, the bottom tab bar is made invisible and its buttons never get listeners, so
	 * only the built-in page is shown.
	 */
	private boolean editable;
	/**
	 * Package names as stored under the "sm" preference. It is null until setupView loads it and
	 * stays null when nothing is saved. The tags on package buttons are indexes into it.
	 */
	private JSONArray customSmileys;
	/**
	 * Holds what Util.hideKeyboard returned when the panel opened, so closing the panel brings the
	 * keyboard back only in that case.
	 */
	private boolean keyboardShown = false;
	private PagerIndicatorWaterView indicator;
	
	/**
	 * Only stores its arguments. No view exists until the first toggle() calls setupView.
	 */
	public SmileyHelper(Activity activity, EditText editText, 
			ViewGroup container, boolean editable) {
		this.activity = activity;
		this.editText = editText;
		this.container = container;
		this.editable = editable;
	}
	
	private void setupView() throws JSONException {
		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// Inflated without attaching, then added with a fixed height of 210 dp regardless of the
		// layout's own params.
		rootView = inflater.inflate(R.layout.include_smiley, container, false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        				ViewGroup.LayoutParams.MATCH_PARENT,
        				Util.dpToPx(activity, 210));
        container.addView(rootView, params);
        
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		ThemeHelper.applyBackgroundColor(pager);
		indicator = (PagerIndicatorWaterView) rootView.findViewById(R.id.vp_indicator);
		
		if (!editable) {
			rootView.findViewById(R.id.layout_smiley_bottom)
			.setVisibility(View.INVISIBLE);

		} else {
			// Packages that are no longer installed are dropped by loadCustomSmileys before any
			// button is built.
			customSmileys = loadCustomSmileys(activity);
			rootView.findViewById(R.id.bt_animation_add).setOnClickListener(this);
			animList = (ViewGroup) rootView.findViewById(R.id.layout_smiley_list);
			// The fixed children get the listener here. Package buttons added later by refreshList
			// set their own.
			for (int i = 0, n = animList.getChildCount(); i < n; ++i) {
				animList.getChildAt(i).setOnClickListener(this);
			}
			
			// refreshList also performs a click on the tab matching selectedPackage. Because
			// selectedPackage is still null at this point, that is the first child.
			refreshList();
		}
		
		// A null package selects the built-in smileys, which become the pager's content whatever
		// the click above did.
		adapter = new SmileyPagerAdapter(activity, pager, this, null);
		pager.setAdapter(adapter);
		// Only scroll progress is forwarded, so the indicator moves with the finger between pages.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int lastPosition = -1;
			@Override
			public void onPageSelected(int position) {}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetInPixel) {
				indicator.setScroll(position, offset);
			}
		});
	}
	
	/**
	 * Rebuilds the package buttons from customSmileys, then clicks the tab for selectedPackage. It
	 * returns at once if setupView has not run yet.
	 */
	private void refreshList() throws JSONException {
		
		if (null == rootView) return;
			
		// drop the previously added package buttons, which sit after the first two children
		while (animList.getChildCount() > 3) {
			// The loop stops at three children, so the first two and the last fixed child stay.
			// With five children, index 2 is removed twice.
			animList.removeViewAt(2);
		}

		if (null != customSmileys) {
			ImageButton childView;
			String packageName;
			final int COUNT = customSmileys.length();
			LayoutInflater inflater = activity.getLayoutInflater();
			Bitmap bitmap;
			
			for (int i = 0; i < COUNT; ++i) {
				
				childView = (ImageButton) inflater.inflate(
						R.layout.include_smiley_anim_item, animList, false);
				// The index into customSmileys is read back by onClick and by the reselect loop
				// below.
				childView.setTag(Integer.valueOf(i));
				childView.setOnClickListener(this);
				// Each button is inserted at index 2, so later entries come first. For ["p","q"],
				// "q" ends up at index 2 and "p" at index 3.
				animList.addView(childView, 2);
				
				packageName = customSmileys.getString(i);
				
				// Thumbnails are cached under the package name plus "thumb", so a rebuild does not
				// decode them again.
				bitmap = ImageCache.getBitmap(packageName + "thumb");
				if (bitmap != null) {
					childView.setImageBitmap(bitmap);
					continue;
				}

				InputStream inputStream = null;
				try {

					final Context smileyContext = activity.createPackageContext(
							packageName, Context.CONTEXT_IGNORE_SECURITY);
					// The first file listed under "scale" serves as the thumbnail. A missing
					// package or an empty list throws, the exception is caught below, and the
					// button stays without an image.
					String[] arrayFiles = smileyContext.getAssets().list("scale");

					inputStream = smileyContext.getResources().getAssets()
							.open("scale/" + arrayFiles[0]);

					bitmap = BitmapFactory.decodeStream(inputStream);
					if (bitmap != null) {
						ImageCache.putBitmap(packageName + "thumb", bitmap);
						childView.setImageBitmap(bitmap);
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
							// ignored
						}
					}
				}
			} // end of for
			
		} // end of CUSTOM SMILEYS
		
		// null means the first child and "" means the second, matching the meanings of
		// selectedPackage.
		if (null == selectedPackage) {
			animList.getChildAt(0).performClick();
		} else if (selectedPackage.equals("")) {
			animList.getChildAt(1).performClick();
		} else {
			boolean match = false;
			Object obj;
			
			// LAST_INDEX excludes the final fixed child, so only the inserted package buttons are
			// searched.
			final int LAST_INDEX = animList.getChildCount() - 1;
		    for (int i = 2; i < LAST_INDEX; i++) {
		    	obj = animList.getChildAt(i).getTag();
		    	if (null == obj) continue;
		    	
		    	if (customSmileys.getString(((Integer) obj).intValue()).equals(selectedPackage)) {
		    		animList.getChildAt(i).performClick();
		    		match = true;
		    		break;
		    	}
		    }
		    // If the package is no longer in the list, selection falls back to the first child.
		    if (!match) {
		    	animList.getChildAt(0).performClick();
		    }
		}
	} // refreshList
	
	/**
	 * Pages for one source, chosen by pkg with the same meanings as selectedPackage. count holds
	 * the number of grid cells across all pages, and getCount() returns the number of pages.
	 */
	private static class SmileyPagerAdapter extends PagerAdapter {

		private final Activity activity;
		private final LayoutInflater inflater;
		private final SmileyHelper helper;
		private ViewPager pager;
		private int count;
		private JSONArray recentList;
		private String[] animFiles;
		private String packageName;
		private Context pkgContext;

		public SmileyPagerAdapter(Activity activity, ViewPager pager,
				SmileyHelper helper, String pkg) {
			this.activity = activity;
			this.pager = pager;
			this.inflater = LayoutInflater.from(activity);
			this.helper = helper;
			this.packageName = pkg;
			
			try {
	            if (null != pkg) {
	                if (pkg.equals("")) {
	                	recentList = getRecent(activity);
	                	count = recentList.length();
	                	pkgContext = null;
	                	// Parsing the text again gives a separate array. Later in-place changes
	                	// that addRecent makes to the shared cached array then cannot shift the
	                	// indexes used while this adapter is shown.
	                	recentList = new JSONArray(recentList.toString());
	                } else {
	                	pkgContext = activity.createPackageContext(
	                			pkg, Context.CONTEXT_IGNORE_SECURITY);
	                	// Each file under "scale" is one stamp, and its file name is also the name
	                	// that gets sent.
	                	animFiles = pkgContext.getAssets().list("scale");
	            		count = animFiles.length;
	                }
	            } else {
	            	animFiles = null;
	            	// count includes one delete cell per page
	            	count = SmileyManager.smileyResIds.length + getCount();
	            	pkgContext = null;
	            }
	            
	            final int COUNT = getCount();
				// With fewer than two pages the indicator is hidden instead of showing a single
				// dot.
				if (COUNT < 2) {
					helper.indicator.setVisibility(View.INVISIBLE);
				} else {
					helper.indicator.setPagerCount(COUNT);
					helper.indicator.setVisibility(View.VISIBLE);
				}
	            
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Rounds up: 17 smileys (plus the delete cell) per page for built-in smileys, 10 otherwise. For example, 25 recent
		 * stamps give 3 pages.
		 */
		@Override
		public int getCount() {
			
            if (animFiles == null && packageName == null) {
                if ( SmileyManager.smileyResIds.length % 17 != 0) {
                	return SmileyManager.smileyResIds.length / 17 + 1;
                } else {
                	return SmileyManager.smileyResIds.length / 17;
                }
            } else {
                if (packageName.equals("")) {
                	if (null == recentList) return 0;
                    if (recentList.length() % 10 != 0) {
                    	return recentList.length() / 10 + 1;
                    } else {
                    	return recentList.length() / 10;
                    }
                } else {
                    if (animFiles.length % 10 != 0) {
                    	return animFiles.length / 10 + 1;
                    } else {
                    	return animFiles.length / 10;
                    }
                }
            }
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			final RecyclerView recyclerView = (RecyclerView) inflater
					.inflate(R.layout.fragment_more, container, false);
            
            // The grid has 30 spans: a span size of 5 gives six columns for built-in smileys, and
            // 6 gives five columns for stamps.
            final GridLayoutManager lm = new GridLayoutManager(activity, 30);
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (animFiles == null && packageName == null) {
                        return 5;
                    } else {
                        return 6;
                    }
                }
            });
            recyclerView.setLayoutManager(lm);
            
			// Cells per page: 18 (17 smileys plus the delete cell) for built-in smileys, 10
			// otherwise. These match the divisors in getCount().
			int gridCount = 10;
			// For recent stamps, count is set again to the snapshot's length, the same value the
			// constructor stored.
			if (animFiles == null) {
				if (packageName == null)
					gridCount = 18;
				else
					count = recentList.length();
			}
			
			// The pager position becomes the page index, from which the grid works out its slice
			// of the cells.
			recyclerView.setAdapter(new SmileyGridAdapter(
					this, activity, pkgContext, packageName, helper, position, gridCount));
			container.addView(recyclerView);
			
			return recyclerView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Grid for one page. Adding firstIndex to a cell's position gives its overall cell index,
		 * which is mapped to a smiley, recent entry or asset file.
		 */
		private static class SmileyGridAdapter 
			extends RecyclerView.Adapter implements View.OnClickListener {

			private final LayoutInflater inflater;
			private final SmileyHelper helper;
			private final Activity activity;
			private final SmileyPagerAdapter pagerAdapter;
			private final int firstIndex;
			/**
			 * The page index, which equals the number of delete cells on earlier pages.
			 * Subtracting it turns a built-in cell index into an index in
			 * SmileyManager.smileyResIds.
			 */
			private final int offset;
			private final int pageSize;
			/**
			 * Shows an enlarged preview over R.id.layout_total, 60 by 68 dp, while a cell is
			 * pressed.
			 */
			private final DragOverlay touchHelper;
	        private Context context;
			private String packageName;

			public SmileyGridAdapter(SmileyPagerAdapter parentAdapter,
					Activity activity, Context pkgContext, String packageName,
						SmileyHelper helper, int thisPosition, int itemTotal) {
				
				this.pagerAdapter = parentAdapter;
				this.activity = activity;
				this.context = pkgContext;
				this.inflater = activity.getLayoutInflater();
				this.offset = thisPosition;
				this.firstIndex = thisPosition * itemTotal;
				this.pageSize = itemTotal;
				this.helper = helper;
				this.packageName = packageName;
				touchHelper = new DragOverlay(activity, (ViewGroup) 
						activity.findViewById(R.id.layout_total), 
						Util.dpToPx(activity, 60), 
						Util.dpToPx(activity, 68));
				
			}

			@Override
			public int getItemCount() {
				// Returns the remaining cells, capped at pageSize. With 43 cells, page 2 starts at
				// 36 and holds 7 cells.
				return pagerAdapter.count - firstIndex < pageSize 
						? pagerAdapter.count - firstIndex : pageSize;
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				
		        // Both null means built-in smileys. Any other combination is a stamp cell, which
		        // is a plain ImageView.
		        final View view = (pagerAdapter.animFiles == null 
		        		&& packageName == null)
		                ? inflater.inflate(R.layout.include_smiley_grid_item_smiley, parent, false)
		                : inflater.inflate(R.layout.include_smiley_grid_item_anim, parent, false);
		        
			    final ItemViewHolder holder = new ItemViewHolder(view);
			      
			    view.setOnClickListener(this);
			    view.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Every event goes to DragOverlay, and the callback supplies the preview
						// view, fills it and frees it.
						touchHelper.onTouch(v, event, holder, 
								new DragOverlay.OverlayCallback() {
							
							@Override
							public View createView() {
								
						    	if (pagerAdapter.animFiles == null && packageName == null) {
						    		ImageView imageView = new ImageView(activity);
						    		int padYV = Util.dpToPx(activity, 10);
						    		int padXV = Util.dpToPx(activity, 10);
						    		// The top padding is half the 10 dp used on the sides and the
						    		// bottom.
						    		imageView.setPadding(padXV, padYV >> 1, padXV, padYV);
						    		imageView.setBackgroundResource(R.drawable.smiley_bkg_popup);
						    		return imageView;
						    	} else {
						    		ImageView imageView = new ImageView(activity);
						    		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						    		return imageView;
						    	}
							}

							@SuppressWarnings("deprecation")
							@Override
							public void onRelease(View target, Object extra) {
								try {
							    	// Only stamp previews hold frame animations whose bitmaps need
							    	// freeing.
							    	if (pagerAdapter.animFiles != null 
							    			|| packageName != null) {
							    		ImageView imageView = (ImageView) target;
							    		final Drawable d = imageView.getDrawable();
							    		if (d == null || !(d instanceof AnimationDrawable)) return;
							    		final AnimationDrawable ad = (AnimationDrawable) d;
							    		
							    		// free the frames of the preview animation
							    		int frameCount = ad.getNumberOfFrames();
							    		for (int i = 0; i < frameCount; ++i) {
							    			BitmapDrawable bkgDrawable = (BitmapDrawable) ad.getFrame(i);
							    			if (bkgDrawable.getBitmap() != null) {
							    				bkgDrawable.getBitmap().recycle();
							    	        }
							    		}
							    		// The drawable is cleared after recycling so the view no
							    		// longer refers to the recycled frames.
							    		imageView.setImageDrawable(null);
							    	}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void bindView(View target, Object extra) {
								try {
									// The pressed cell's current position in the adapter picks the
									// same item that onBindViewHolder showed.
									int index = holder.getBindingAdapterPosition();
									if (pagerAdapter.animFiles == null 
											&& packageName == null) {
				                		((ImageView) target).setImageResource(
				                				resolveResource(index));
									} else {
										if (packageName.equals("")) {
											ImageView imageView = (ImageView) target;
			                				String str = pagerAdapter.recentList.getString(
			                						pagerAdapter.count - 1 - (firstIndex + index));
			                				
			                				// the part before '_' names the plugin package
			                				int dash = str.indexOf('_');
			                				if (dash > -1) {
			                					// For example, "abc_1" loads its frames from
			                					// "com.renlevik.plugin.abc". An entry without '_' gets
			                					// no preview.
			                					final String packageName = "com.renlevik.plugin." + str.substring(0, dash);
			                					AnimationLoader anim = new AnimationLoader(activity, packageName);
			            						// When loading returns null, no preview is shown.
			            						if (anim.loadJsonAsync() != null) {
			            							AnimationDrawable ad = anim.getFrameAnimation(str, true);
			            							if (ad != null) {
				            							imageView.setImageDrawable(ad);
				            							ad.start();
			            							}
			            						}
			                				}
										} else {
				            				ImageView imageView = (ImageView) target;
			                				// In package mode, cells map straight onto the listed
			                				// asset files.
			                				String str = pagerAdapter.animFiles[firstIndex + index];
				                			AnimationLoader anim = new AnimationLoader(activity, packageName);
				        					if (anim.loadJsonAsync() != null) {
				        						AnimationDrawable ad = anim.getFrameAnimation(str, true);
				        						if (ad != null) {
				        							imageView.setImageDrawable(ad);
				        							ad.start();
				        						}
				        					}		
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						// Returning true consumes every event, so the view's own onTouchEvent
						// never receives them.
						return true;
					}
			    });

				return holder;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				
				final View itemView = holder.itemView;
				// The position stored as the tag is what onClick uses to find the item.
				itemView.setTag(Integer.valueOf(position));
                // A built-in cell is a group whose first child is the image.
                if (pagerAdapter.animFiles == null && packageName == null) {
                	((ImageView)((ViewGroup) itemView).getChildAt(0))
                		.setImageResource(resolveResource(position));
                } else {
                    if (packageName.equals("")) {
                        try {
                            // recent entries are shown newest first
                            String str = pagerAdapter.recentList.getString(
                            		pagerAdapter.count - 1 - (firstIndex + position));
                            // Recent stamps are cached under their entry name. On a miss,
                            // ChatDataHelper.loadStampImage fills the view.
                            final Bitmap bmp = ImageCache.getBitmap(str);
                            if (bmp != null) {
                               ((ImageView) itemView).setImageBitmap(bmp);
                            } else {
                            	LogUtil.logInfo("SmileyHelper", "will fetch anm:" + str);
                            	ChatDataHelper.loadStampImage(activity, (ImageView) itemView, str);
                            }
                            
                        } catch (JSONException e) {
    						e.printStackTrace();
    					}
                    } else {
                    	InputStream inputStream = null;
                        try {
                            final String str = pagerAdapter.animFiles[firstIndex + position];
                            Bitmap bmp = ImageCache.getBitmap(str);
                            if (bmp != null) {
                               ((ImageView) itemView).setImageBitmap(bmp);
                            } else {
	                            // Package thumbnails are read from the package context's assets
	                            // and cached under the file name alone.
	                            inputStream = context.getResources().getAssets()
	                            		.open("scale/" + str);
	                            bmp = BitmapFactory.decodeStream(inputStream);
	                            if (bmp != null) {
	                            	ImageCache.putBitmap(str, bmp);
	                            	((ImageView) itemView).setImageBitmap(bmp);
	                            }
							}
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                        		try {inputStream.close();} catch (Exception ignored) {}
                            }
                        }
                    }
                }

			}

			// the last cell of a smiley page is the delete key
			private int resolveResource(int position) {
				// The last cell of every page is the delete key, including on the shorter final
				// page. Otherwise, page 1 cell 0 maps to 18 + 0 - 1 = 17, the smiley right after
				// the 17 on page 0.
				if (position == getItemCount() - 1) {
					return R.drawable.remove;
				}
				return SmileyManager.smileyResIds[
				         firstIndex + position - offset];
			}
			
			@Override
			public void onClick(View v) {
				// The tag set in onBindViewHolder gives the position within this page.
				int position = ((Integer) v.getTag()).intValue();
				if (pagerAdapter.animFiles == null) {
					if (packageName == null) {
						if (position == getItemCount() - 1) {
							// Only a key-down event is dispatched, the same as the bt_remove
							// button.
							activity.dispatchKeyEvent(new KeyEvent(
									KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
						} else {
							SmileyManager smileyManager = SmileyManager
									.getInstance(activity);
							CharSequence text = smileyManager
									.getSpannable(smileyManager.getText(
											firstIndex + position - offset));
							helper.insertText(text);
						}
					} else {
	                    try {
	                        // Uses the same newest-first index as binding. addRecent later strips
	                        // this prefix again.
	                        String str = "W://STAMP_" + pagerAdapter.recentList.getString(
	                        		pagerAdapter.count - 1 - (firstIndex + position));
	                        ((AdapterProvider2)activity).sendSmiley(str);
	                        // After sending, the panel closes only when OptionStore.isActive() is
	                        // true.
	                        if (OptionStore.isActive() && helper.isShowing()) {
	                        	helper.hide();
	                        }
	                        
	                    } catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
		            String string = "W://STAMP_" + pagerAdapter.animFiles[firstIndex + position];
		            ((AdapterProvider2)activity).sendSmiley(string);
		            if (OptionStore.isActive() && helper.isShowing()) {
		            	helper.hide();
		            }
				}
			}
			
	
		} // SmileyGridAdapter

	} // SmileyPagerAdapter
	
	/**
	 * Process-wide copy of the recent list. getRecent returns this same object, so the in-place
	 * changes made by addRecent are seen by every holder except snapshots.
	 */
	private static JSONArray recentCache;
	/**
	 * Moves an existing entry to the end or appends a new one, then saves the list under "recnt".
	 * For example, ["a","b","c"] with "a" becomes ["b","c","a"], so the end is the most recent.
	 */
	public static void addRecent(Context context, String packageName) {
		try {
			if (packageName.startsWith("W://STAMP_")) {
			  packageName = packageName.substring(10);
			}
			SharedPreferences preferences = context.getSharedPreferences(
					"smIEs", Context.MODE_PRIVATE);

			JSONArray array = getRecent(context);
			final int count = array.length();

			// an existing entry is removed so that it is appended again at the end
			for (int i = 0; i < count; ++i) {
				if (array.getString(i).equals(packageName)) {
					// JSONArray.remove exists only from API 19. On older versions the list is
					// rebuilt without index i and stored as the cache, because the rebuilt array
					// is no longer the cached object.
					if (AndroidVersion.getSdkInt() > 18) {
						array.remove(i);
					} else {
						int n = array.length();
						ArrayList<String> stringList = new ArrayList<>(n);
						for (int l = 0; l < n; ++l) {	
							String str = array.getString(l);
							if (i != l) {
								stringList.add(str);
							}
						}
						array = new JSONArray();
						for (String string : stringList) {
							array.put(string);
						}
						recentCache = array;
					}
					break;
				}
			}
			// The list is capped at 50. A new name that arrives when 50 are stored is not kept,
			// but a duplicate is always put back because its removal freed a slot.
			if (array.length() < 50) {
				array.put(packageName);
			}

			preferences.edit().putString("recnt", array.toString()).apply();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the saved package names that are still installed. It returns null when nothing is
	 * saved or reading fails.
	 */
	public static JSONArray loadCustomSmileys(Context context) {
		try {
			String str = context.getSharedPreferences("smIEs",
					Context.MODE_PRIVATE).getString("sm", "");
			if (str.length() > 0) {
				JSONArray array = new JSONArray(str);
				final int count = array.length();
				String pkg;
				JSONArray newArray = new JSONArray();
				
	            // keep only the packages that are still installed
	            for (int i = 0; i < count; ++i) {
	            	pkg = array.getString(i);
            		if (ChatDataHelper.isPackageInstalled(context, pkg)) {
   						newArray.put(pkg);
            		}
	            }
   				// The filtered list is written back only when some package was dropped.
   				if (newArray.length() < count) {
   					saveCustomSmileys(context, newArray.toString());
   				}
   				return newArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the cached list if present, else reads "recnt", else builds a first list from
	 * OptionStore.loadRecentChats with the stamp prefix stripped.
	 */
	public static JSONArray getRecent(Context context) {
		if (null != recentCache) return recentCache;
		
		try {
			JSONArray array;
			SharedPreferences preferences = 
				context.getSharedPreferences("smIEs", Context.MODE_PRIVATE);
			String recentPackages = preferences.getString("recnt", null);
			if (recentPackages == null) {
				List<String> recent_chat = OptionStore.loadRecentChats(context);
                array = new JSONArray();
                if (recent_chat != null && recent_chat.size() > 0) {
                	for (int i = 0; i < recent_chat.size() ; i++) {
                		String smilyStr = recent_chat.get(i);	
                	    if (smilyStr.startsWith("W://STAMP_")) {
                	    	smilyStr = smilyStr.substring(10);
                    	}
                	    array.put(smilyStr);
                	}
                } 
            } else {
                array = new JSONArray(recentPackages);
            }
			recentCache = array;
            return array;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure, a new empty array is returned and not cached, so the next call reads the
		// preferences again.
		return new JSONArray();
	}

	public static void saveCustomSmileys(Context context, String str) {
		SharedPreferences preferences = context.getSharedPreferences(
				"smIEs", Context.MODE_PRIVATE);
		preferences.edit().putString("sm", str).apply();
	}

	/**
	 * Replaces the selected text with cs. When the selection is collapsed, start equals end and cs
	 * is inserted at the cursor.
	 */
	public void insertText(CharSequence cs) {
		EditText editText = this.editText;
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		editText.getEditableText().replace(start, end, cs);
	}
	
	/**
	 * Appends the package, saves the whole list and rebuilds the buttons. refreshList does nothing
	 * before the panel exists.
	 */
	public void addCustomSmiley(String str) {
		try {
			if (null == customSmileys) {
				customSmileys = new JSONArray();
			}
			customSmileys.put(str);
			saveCustomSmileys(activity, customSmileys.toString());
			refreshList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void hide() {
		try {
			// Does nothing when the panel was never built or is already hidden.
			if (null == rootView || rootView.getVisibility() == View.GONE)
				return;

			rootView.setVisibility(View.GONE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowing() {
		return null == rootView ? 
				false : rootView.getVisibility() != View.GONE; 
	}
 
	/**
	 * Reads the JSON list under "live.aha.dt", the key onClick uses for SmileySettingsActivity. It
	 * applies the list only when customSmileys is non-null and the text differs. A missing extra
	 * throws, and the exception is caught.
	 */
	public void updateFromIntent(Intent data) {
		try {
			String smileys = data.getStringExtra("live.aha.dt");
			LogUtil.logInfo("SmileyHelper", "dzta:" + smileys);
			if (null != customSmileys && !smileys.equals(customSmileys.toString())) {
				customSmileys = new JSONArray(smileys);
				saveCustomSmileys(activity, smileys);
				
				refreshList();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the panel on first use, then switches it between VISIBLE and GONE, hiding the
	 * keyboard on open and restoring it on close.
	 */
	public void toggle() {
		try {
			LogUtil.logInfo("SmileyHelper", "into toggleLayoutSm");

			if (rootView == null) {
				setupView();
			}

			if (rootView.getVisibility() == View.GONE) {
				keyboardShown = Util.hideKeyboard(activity, editText);
				rootView.setVisibility(View.VISIBLE);
				
			} else {
				rootView.setVisibility(View.GONE);
				if (keyboardShown) {
					Util.showKeyboard(activity, editText);
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each tab branch enables the first disabled child and then disables v, so one disabled button
	 * marks the current tab.
	 */
	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			if (id == R.id.bt_recent_animations) {
				selectedPackage = "";
				adapter = new SmileyPagerAdapter(activity, pager, this, "");
				pager.setAdapter(adapter);
				for (int i = 0, n = animList.getChildCount(); i < n; ++i) {
					if (!animList.getChildAt(i).isEnabled()) {
						animList.getChildAt(i).setEnabled(true);
						break;
					}
				}
				v.setEnabled(false);
				
			} else if (id == R.id.bt_smiley_settings) {
				Intent intent = new Intent(activity, SmileySettingsActivity.class);
				if (null == customSmileys) {
					// An empty string stands for "no custom packages", while otherwise the list
					// goes out as JSON text.
					intent.putExtra("live.aha.dt", "");
				} else {
					intent.putExtra("live.aha.dt", customSmileys.toString());
				}
				// Opens the settings screen with request code 994.
				activity.startActivityForResult(intent, 994);
				
			} else if (id == R.id.bt_smiley) {
				selectedPackage = null;
				adapter = new SmileyPagerAdapter(activity, pager, this, null);
				pager.setAdapter(adapter);
				for (int i = 0, n = animList.getChildCount(); i < n; ++i) {
					if (!animList.getChildAt(i).isEnabled()) {
						animList.getChildAt(i).setEnabled(true);
						break;
					}
				}
				v.setEnabled(false);
				
			} else if (id == R.id.bt_remove) {
				activity.dispatchKeyEvent(new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

			} else if (id != R.id.bt_animation_add) {
				// package buttons carry their index in the custom smiley list as tag
				if (null != v.getTag()) {
					int position = ((Integer) v.getTag()).intValue();
					// selectedPackage is updated so that a later refreshList selects this package
					// again.
					selectedPackage = customSmileys.getString(position);
					adapter = new SmileyPagerAdapter(activity, pager, this, selectedPackage);
					pager.setAdapter(adapter);
					for (int i = 0, n = animList.getChildCount(); i < n; ++i) {
						if (!animList.getChildAt(i).isEnabled()) {
							animList.getChildAt(i).setEnabled(true);
							break;
						}
					}
					v.setEnabled(false);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
