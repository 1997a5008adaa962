/*
 * Builds Android animations from a JSON config kept per package: view animations as AnimationSet
 * objects made of translate, scale, rotate and alpha parts, and frame animations as
 * AnimationDrawable objects. loadJson or loadJsonAsync must run first to fill jsonText.
 * getViewAnimation and getFrameAnimation then look up an entry by name in the
 * "AnimationSets"/"Animation" array. The config and the frame images come from the assets of this
 * app or of an installed package. Otherwise they come from a cache folder under
 * ServerUrls.cachePath, named after the package's last segment and filled by downloads from
 * ServerUrls.imageCdnUrl. Most failures are logged and returned as null or an empty string instead
 * of being thrown.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import app.chat.ServerUrls;

import com.velbetro.sayhi.ChatDataHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationLoader {

	/**
	 * Each index is the type code that addAnimationToSet switches on (0 Translate, 1 Scale, 2
	 * Rotate, 3 Alpha), so reordering this array changes which factory a JSON key reaches.
	 */
	private static final 
	String [] animationTypes = {"Translate", "Scale", "Rotate", "Alpha"};

	/**
	 * The package whose config and frames are loaded; comparing it with context.getPackageName()
	 * decides between own assets, another package's assets and the download cache.
	 */
	private final String packageName;
	private final Resources resources;
	private final Context context;
	// the json string
	private String jsonText;
	
	/**
	 * Only stores its arguments; nothing is read until loadJson or loadJsonAsync is called. The
	 * Resources are used later to wrap decoded bitmaps.
	 */
	public AnimationLoader(final Context context, final String packageName) {
		this.context = context;
		this.packageName = packageName;
		this.resources = context.getResources();
	}
	
	/**
	 * Static entry point used by the background Runnable in loadJsonStringAsync; callers pass the
	 * package's last segment, not the full name.
	 */
	static String downloadConfig(AnimationLoader loader, String pkgName) {
		return loader.fetchConfigFromServer(pkgName);
	}

	/**
	 * Last segment of a package name, e.g. "c" for "a.b.c".
	 * Used as the folder name for downloaded content.
	 */
	private static boolean isInsideFolder(final File base, final File aFile) throws IOException {
		// Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test.
		// The base gets a trailing separator so that base "/x/abc" does not match "/x/abcd/f", and
		// the base folder itself does not count as inside. Example: "/x/c/../y" resolves to "/x/y"
		// and gives false for base "/x/c".
		final String basePath = base.getCanonicalPath();
		final String filePath = aFile.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	private static String getLastSegment(String pkgName) {
		// Takes the text after the last dot ("a.b.c" gives "c", "a.b." gives an empty string).
		// Without any dot it logs and returns an empty string, which callers use unchanged in
		// their cache paths.
		final int dot = pkgName.lastIndexOf(".");
		if (dot > -1) {
			return pkgName.substring(dot + 1);
		} else {
			LogUtil.logError("JSONResourceReader", "ERROR invalid pkgName");
		}

		return "";
	}
	
	/**
	 * what is an index into animationTypes; any other value returns without adding anything.
	 * Common properties are applied after the factory runs, so every child object also needs
	 * startOffset and dur, or a JSONException follows.
	 */
	private void addAnimationToSet(int what, JSONObject obj, AnimationSet set) throws JSONException {
		Animation animation;
		switch (what) {
			case 0:
			{
				animation = this.createTranslateAnimation(obj);
				break;
			}
			case 1:
			{
				animation = this.createScaleAnimation(obj);
				break;
			}
			case 2: 
			{
				animation = this.createRotateAnimation(obj);
				break; 
			}
			case 3: 
			{
				animation = this.createAlphaAnimation(obj);
				break;
			}
			default: 
				return;
		}
		this.applyCommonProperties(obj, animation);
		set.addAnimation(animation);
	}
	
	private AlphaAnimation createAlphaAnimation(final JSONObject obj) throws JSONException {
		// Values are read as strings and parsed. A missing key throws JSONException, while text
		// that is not a number throws NumberFormatException, which the JSONException handlers in
		// this class do not catch.
		float start = Float.valueOf(obj.getString("startAlpha"));
		float to = Float.valueOf(obj.getString("toAlpha"));
		return new AlphaAnimation(start, to);
	}
	
	/**
	 * Find the object with name match to argument name
	 */
	private JSONObject findAnimationObject(final String name) {
		// Reparses the whole jsonText on each call and scans linearly, so with duplicate names the
		// first entry wins. No match, or a JSON error (including an entry without "name", which
		// stops the scan), gives null.
		JSONObject ret = null;
		JSONArray obj;
		try {
			obj = new JSONObject(this.jsonText)
			.getJSONObject("AnimationSets")
			.getJSONArray("Animation");	
			for (int i = 0; i < obj.length(); i++) {
				if (obj.getJSONObject(i)
						.getString("name").equals(name)) {
					return obj.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			LogUtil.logInfo("errors", e.getMessage());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	private AnimationDrawable createFrameAnimation(final JSONObject frameAnimation, final boolean resetConfig)
					    throws PackageManager.NameNotFoundException, JSONException {
		
		// A null argument means the named entry was not found or lacked the key, and it yields no
		// animation.
		if (frameAnimation == null) {
			return null;
		}

		final AnimationDrawable animation		= new AnimationDrawable();
		final String file            			= frameAnimation.getString("file");
		// "number" is the frame count and "repeat" is how often the whole sequence is appended.
		// The "dur" array must hold at least "number" entries, one per frame in order.
		final int nFiles             			= Integer.valueOf(frameAnimation.getString("number")).intValue();
		final int nRepeat            			= Integer.valueOf(frameAnimation.getString("repeat")).intValue();
		final int dur[]              			= new int[nFiles];

		for (int i = 0; i < nFiles; i++) {
			dur[i] = Integer.valueOf(frameAnimation.getJSONObject("Duration")
									 .getJSONArray("dur").getString(i)).intValue(); 
		}

		// Used as the duration of the very first frame only; every later frame, including the
		// first frame of a repeat, uses its dur entry.
		final int offset             			= Integer.valueOf(frameAnimation.getString("startOffset"));
		final  Drawable drawable[]   			= new Drawable[nFiles];
		
		// this app or an installed package: frames come from its assets
		if ((packageName.equals(context.getPackageName())) || 
				( ChatDataHelper.isPackageInstalled(context, packageName))) {
			final AssetManager assetManager;
			// The own package reads its own assets. Any other installed package is read through
			// its package context, which throws NameNotFoundException if the package is missing.
			if (packageName.equals(context.getPackageName())) {
				assetManager = context.getAssets();
			} else {
				assetManager = context.createPackageContext(packageName, 
						Context.CONTEXT_IGNORE_SECURITY).getAssets();
			}
			try {
            	// Bitmaps are decoded only in the first pass and reused for the repeats. With
            	// number 3 and repeat 2 the frames are f1 (startOffset), f2 dur[1], f3 dur[2], f1
            	// dur[0], f2 dur[1], f3 dur[2]. With repeat 0 the drawable stays empty.
            	for (int i = 0; i < nRepeat; i++) {
            		for (int j = 0; j < nFiles; j++) {
            			if (i == 0) {
            			    InputStream is = assetManager.
            			    	open("anim/" + file + (j + 1));
            			    Bitmap b = BitmapFactory.decodeStream(is);
                        	drawable[j] = new BitmapDrawable(resources, b);
            			}
            			if ((i == 0) && (j == 0)) {
            				animation.addFrame(drawable[j], offset);
            			} else {
            				animation.addFrame(drawable[j], dur[j]);
            			}
            		}	
            	}
            } catch (IOException e) {
        		LogUtil.logInfo("errors", "in get frames" + e.getMessage());
                e.printStackTrace();
                return null;
            }
           	return animation;
		}
		// a package that is not installed: frames are cached files, downloaded when missing
		try {
			// Set when a frame was queued for a background download or failed to download now;
			// either way the method returns null after the loop, even if other frames are ready.
			boolean downloadFinished = false;
			final byte[] buffer = new byte[4096];
	    	final String segment = getLastSegment(packageName);
	    	final File cacheDir = new File(ServerUrls.cachePath + segment);
			for (int frame = 0; frame < nFiles; frame++) {
				final int counter = frame + 1;
				final File aFile = new File(ServerUrls.cachePath + segment + "/" + file + counter);
				// A path that resolves outside the package's cache folder, e.g. a file value
				// containing "../", makes the whole call return null before anything is written.
				if (!isInsideFolder(cacheDir, aFile)) {
					LogUtil.logError("JSONResourceReader", "ERROR invalid frame file name");
					return null;
				}
				// A frame counts as present when its file exists and is non-empty. With
				// resetConfig an existing empty file also counts, so it is not fetched again.
				if (aFile.exists() && ((aFile.length() != 0) || resetConfig)) {
					continue;
				}

				// With resetConfig, missing frames are fetched on ChatDataHelper.workerPool
				// instead of on the caller's thread, and this call returns null; a later call
				// finds the files.
				if (resetConfig) {
					// download in the background; the animation is not available this time
					ChatDataHelper.workerPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								String urlStr = ServerUrls.imageCdnUrl + 
									segment + "/anim/" + file + counter;
								HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
								InputStream input = connection.getInputStream();
								connection.setConnectTimeout(15000);//15 seconds 
								aFile.createNewFile();
								OutputStream output = new FileOutputStream(aFile);
								int readSize;
								while ((readSize = input.read(buffer)) != -1) {
									output.write(buffer, 0, readSize);
								}
								try {
				       				 input.close();
				       			 } catch (Exception e) {}
								output.close();
								connection.disconnect();
							} catch (Exception exp) {
								exp.printStackTrace();
								try {
									// Removing the partial file makes the next call fetch this
									// frame again instead of treating it as present.
									aFile.delete();
								} catch (Exception se) {}
								
								exp.printStackTrace();
							}
						}
					});
					
					downloadFinished = true;
					continue;
				}

				// download the missing frame now
				try {
					String urlStr = ServerUrls.imageCdnUrl + 
						segment + "/anim/" + file + counter;
					HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
					InputStream input = connection.getInputStream();
					connection.setConnectTimeout(15000);//15 seconds 
					aFile.createNewFile();
					OutputStream output = new FileOutputStream(aFile);
					int readSize;
					while ((readSize = input.read(buffer)) != -1) {
						output.write(buffer, 0, readSize);
					}
					try {
	       				 input.close();
	       			 } catch (Exception e) {}
					output.close();
					connection.disconnect();
				} catch (Exception exp) {
					exp.printStackTrace();
					try {
						aFile.delete();
					} catch (Exception se) {}
					downloadFinished = true;
				}
	    	}
			if (downloadFinished) {
				return null;
			}
			LogUtil.logInfo("JSONResourceReader", "Download all ok!!");
			// Same repetition scheme as the assets branch, reading the cached files; a frame that
			// does not decode, e.g. an empty or broken download, returns null.
			for (int frame = 0; frame < nRepeat; frame++) {
				for (int j = 0; j < nFiles; j++) {
       	             if (frame == 0) {
       	            	InputStream is = null;
       	            	final String framePrefix = segment +  "/" +file;
   	            		is = new FileInputStream(new File(ServerUrls.cachePath  
   	            			+ framePrefix + (j + 1)));
       	            	final Bitmap b =  BitmapFactory.decodeStream(is);
           	    		if (b == null) {
           	    			return null;
           	    		}
           	            drawable[j] = new BitmapDrawable(resources, b);
           	            try { is.close(); } catch (Exception e){}
       	             }
       	             if ((frame == 0) && (j == 0)) {
       	            	animation.addFrame(drawable[j], offset);
       	             } else {
       	            	animation.addFrame(drawable[j], dur[j]);
       	             }
				}	
       		}
		} catch (IOException ex) {
			LogUtil.logInfo("JSONResourceReader", "ex in get frames" + ex.getMessage());
			ex.printStackTrace();
			return null;
		}  

		return animation;
	
	}


	private AnimationSet createViewAnimationSet(final JSONObject viewAnimationObj)
		
		throws JSONException {
		// false makes each child keep the interpolator set on it instead of sharing one. A null
		// object gives an empty set.
		final AnimationSet 							ret = new AnimationSet(false);
		if (viewAnimationObj == null) {
			return ret;
		}
		JSONArray andr;

		for (int i = 0; i < animationTypes.length; i++) {
			if (!viewAnimationObj.has(animationTypes[i])) {
				continue;
			}
			// A type key may hold either one object or an array of objects. Children are added in
			// animationTypes order, not in the JSON order of the keys.
			if (((andr = viewAnimationObj.optJSONArray(animationTypes[i])) != null )){
				for (int j = 0; j < andr.length(); j++) {
					this.addAnimationToSet(i, andr.getJSONObject(j), ret);
				}
			} else {
				this.addAnimationToSet(i, 
						viewAnimationObj.getJSONObject(animationTypes[i]), ret);
			}
		}
		return ret;
	}
	/**
	 * create an interpolator if possible
	 * otherwise return null
	 */
	private Interpolator createInterpolator(final String typeName, final String arg) {
		// No type name, or a name not listed below, gives null, so the animation keeps its default
		// interpolator. "cycle" parses InterpolatorArg as the cycle count, e.g. "2" swings twice;
		// without the arg, Float.valueOf gets null and throws.
		if (typeName == null) {
			return null;
		}
		if (typeName.equals("accelerate")) {
			return  new AccelerateInterpolator();
		} else if (typeName.equals("decelerate")) {
			return new DecelerateInterpolator();
		} else if (typeName.equals("linear")) {
			return new LinearInterpolator();
		} else if (typeName.equals("acc_dec")) {
			return new AccelerateDecelerateInterpolator();
		} else if (typeName.equals("cycle")) {
			float x = Float.valueOf(arg).floatValue();
			return new CycleInterpolator(x);
		}
		
		return null;
	}
	
	
	
	/**
	 * Installed or own packages read config.json from their assets. Otherwise the cached config is
	 * used, or else it is downloaded synchronously. Any exception, such as a missing asset, falls
	 * back to the cache-then-download path.
	 */
	private String loadJsonString(final Context context, final String pkgName) {
	   	try {
	    	if ((context.getPackageName().equals(pkgName)) 
	    			|| ChatDataHelper.isPackageInstalled(context, pkgName)) {
	    		return readConfigFromAssets(pkgName, context.getPackageName().equals(pkgName));
	    	} else {
	    		String segment = getLastSegment(pkgName);
				String result = readLocalConfig(segment);
				if ((result == null) || (result.length() == 0)) {
					return fetchConfigFromServer(segment);
				}
				return result;
	    	}
	    } catch (Exception e) {
	    	LogUtil.logErrorWithException("JSONResourceReader", "ERROR in getJSONString!!", e);
            String segment = getLastSegment(pkgName);
			String result = readLocalConfig(segment);
			if ((result == null) || (result.length() == 0)) {
				return fetchConfigFromServer(segment);
			}
			return result;
	    } 
	}

	/**
	 * Same as loadJsonString, except that an uncached remote config is fetched on the worker pool
	 * and null is returned. jsonText then stays null until a later load call runs after the
	 * download has written config.json. The exception path still downloads synchronously.
	 */
	private String loadJsonStringAsync(final Context context, final String pkgName) {
	   	try {
	    	if ((context.getPackageName().equals(pkgName)) 
	    			|| ChatDataHelper.isPackageInstalled(context, pkgName)) {
	    		return readConfigFromAssets(pkgName, context.getPackageName().equals(pkgName));
	    	} else {
	    		// remote content: download in the background when not cached
	    		final String segment = getLastSegment(pkgName);
				final String result = readLocalConfig(segment);
	    		
				if ((result == null) || (result.length() == 0)) {
		    		ChatDataHelper.workerPool.execute(new Runnable() {
	
						@Override
						public void run() {
							downloadConfig(AnimationLoader.this, segment);
						}
		    		});

					return null;
				}
				return result;
	    	}
	    } catch (Exception e) {
	    	LogUtil.logErrorWithException("JSONResourceReader", "ERROR in getJSONString!!", e);
            String segment = getLastSegment(pkgName);
		  	String result = readLocalConfig(segment);
			if ((result == null) || (result.length() == 0)) {
				return fetchConfigFromServer(segment);
			}
			return result;
	    } 
	}

	private String readConfigFromAssets(String pkgName, boolean isLocal) throws PackageManager.NameNotFoundException, IOException {
		AssetManager assetManager;
		if (isLocal) {
			assetManager = context.getAssets();
    	} else {
    		LogUtil.logInfo("JSONResourceReader", "from internal for getJSON!!!");	
    		final Context foreignContext = context.createPackageContext(
        		pkgName, Context.CONTEXT_IGNORE_SECURITY);
    		assetManager = foreignContext.getAssets(); 
    	}


		final InputStream is = assetManager.open("config.json");
    	final BufferedReader in = new BufferedReader(new InputStreamReader(is));
    	final StringBuilder buffer = new StringBuilder();
    	String line;
    	// readLine drops the line breaks, so the lines are joined directly; JSON spread over lines
    	// still parses.
    	while ((line = in.readLine()) != null) {
    		buffer.append(line);
    	}
    	in.close();
    	is.close();
    	return buffer.toString();
	}
	/**
	 * Fetch configuration from server
	 */
	private String fetchConfigFromServer(String pkgName) {
		// pkgName is the last package segment here. config.zip is saved under the cache folder,
		// its first entry is written out as config.json whatever the entry is called, and the
		// result is read back through readLocalConfig. Any failure returns an empty string, and an
		// unknown host fails without logging.
		LogUtil.logInfo("JSONResourceReader", "will get json string from server");
		HttpURLConnection connection = null;
		String urlStr = ServerUrls.imageCdnUrl + pkgName 
				+ "/config.zip";
		try {
			File dir = new File(ServerUrls.cachePath + pkgName + "/");
			if (!dir.exists() || !dir.isDirectory()) {
				// mkdir creates only the last folder, so ServerUrls.cachePath must already exist
				// or the following writes fail.
				dir.mkdir();
			}
			OutputStream os = null;
			InputStream is = null;
			LogUtil.logInfo("JSONResourceReader", "will get pkgTailName:" + pkgName);
			connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setInstanceFollowRedirects(true);
			is = connection.getInputStream();
			connection.setConnectTimeout(15000);//15 seconds 
			os = new FileOutputStream(ServerUrls.cachePath +
					pkgName + "/config.zip");		
			final byte[] buffer = new byte[1024 * 4];
			int readSize;
			while ((readSize = is.read(buffer)) != -1) {
				os.write(buffer, 0, readSize);
			}
			try {
				is.close();
			} catch (Exception e) {}
			os.close();

			// only the first zip entry is extracted, as config.json
			final ZipFile zfile = new ZipFile(ServerUrls.cachePath + pkgName + "/config.zip");
			final Enumeration<? extends ZipEntry> entries = zfile.entries();
			// An empty archive writes nothing, so readLocalConfig returns an existing older
			// config.json or an empty string.
			if (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final File file = new File(ServerUrls.cachePath + pkgName + 
						"/config.json");
				if (!file.getParentFile().exists()) { 
					file.getParentFile().mkdirs();
				}
				os = new FileOutputStream(file);
				is = zfile.getInputStream(entry);
				byte[] bbuf = new byte[512];
				while ((readSize = is.read(bbuf)) > 0) {
					os.write(bbuf, 0, readSize);
				}
				is.close();
				os.close();
			}
			zfile.close();
		
			return readLocalConfig(pkgName);

		} catch (UnknownHostException e) {
			// no network: no config
		} catch (Exception e) {
			LogUtil.logErrorWithException("JSONResourceReader", "ERROR in send", e);
		} finally {
			if (connection!= null) connection.disconnect();
		}

		return "";

	}
	

	/**
	 * Never returns null: a missing file or a read error gives an empty string. Line breaks are
	 * dropped as in readConfigFromAssets.
	 */
	private static String readLocalConfig(String pkgName) {
		String pkgPath = ServerUrls.cachePath + pkgName + "/config.json";
		File aFile = new File(pkgPath);
		if (aFile.exists()) {
			try {
				BufferedReader in;
				in = new BufferedReader(
						new InputStreamReader(new FileInputStream(aFile)));
				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					buffer.append(line);
				}
				in.close();
				return buffer.toString();
			} catch (IOException e) {
				return "";
			}
			
		}
		return "";
	}


	private RotateAnimation createRotateAnimation(final JSONObject rotate) throws JSONException {
		float start = Float.valueOf(rotate.getString("fromDegree")).floatValue();
		float to = Float.valueOf(rotate.getString("toDegree")).floatValue();
		// Pivot values are fractions of the view's own size, so 0.5 and 0.5 spin around the
		// center. An omitted centre defaults to 0, the top-left corner.
		float cx = rotate.has("centerX") ? Float.valueOf(rotate.getString("centerX")).floatValue() : 0.0f;
		float cy = rotate.has("centerY") ? Float.valueOf(rotate.getString("centerY")).floatValue() : 0.0f;
		return new RotateAnimation(start, to, Animation.RELATIVE_TO_SELF, cx, Animation.RELATIVE_TO_SELF, cy);
	}

	private ScaleAnimation createScaleAnimation(final JSONObject scale) throws JSONException {
		float fx = Float.valueOf(scale.getString("fromX"));
		float fy = Float.valueOf(scale.getString("fromY"));
		float tx = Float.valueOf(scale.getString("toX"));
		float ty = Float.valueOf(scale.getString("toY"));
		// Unlike rotation, scaling requires centerX and centerY; a missing key throws
		// JSONException.
		float pivotX = Float.valueOf(scale.getString("centerX"));
		float pivotY = Float.valueOf(scale.getString("centerY"));
		return new ScaleAnimation(fx, tx, fy, ty, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
	}

	
	private TranslateAnimation createTranslateAnimation(final JSONObject trans) throws JSONException {
		float x = Float.valueOf(trans.getString("fromX")).floatValue();
		float y = Float.valueOf(trans.getString("fromY")).floatValue();
		float tx = Float.valueOf(trans.getString("toX")).floatValue();
		float ty = Float.valueOf(trans.getString("toY")).floatValue();
		// The constructor takes fromX, toX, fromY, toY, so the JSON values are regrouped. Each is
		// a fraction of the view's own size, e.g. toX "1.0" ends one view width to the right.
		return new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, x, 
				Animation.RELATIVE_TO_SELF, tx, 
				Animation.RELATIVE_TO_SELF, y,
				Animation.RELATIVE_TO_SELF, ty);
	}

	private void applyCommonProperties(final JSONObject animObj, final Animation ret) throws JSONException {
		// startOffset and dur are required millisecond values; Interpolator and InterpolatorArg
		// are optional.
		ret.setStartOffset(Integer.valueOf(animObj.getString("startOffset")).intValue());
		ret.setDuration(Integer.valueOf(animObj.getString("dur")));
		String iTypeName = animObj.has("Interpolator") ? animObj.getString("Interpolator") : null;
		
		String arg  = animObj.has("InterpolatorArg") ? animObj.getString("InterpolatorArg") : null;
		final Interpolator interpolator = this.createInterpolator(iTypeName, arg);
		if (interpolator != null) {
			ret.setInterpolator(interpolator);
		}
	}
	
	
	public AnimationDrawable getFrameAnimation(final String name, boolean reset) {
		JSONObject obj = this.findAnimationObject(name);
		try {
			// Needs a prior load call. An unknown name leaves obj null, and the resulting
			// exception is caught below, returning null. reset is passed on as resetConfig.
			return this.createFrameAnimation(obj.getJSONObject("DrawableAnimation"), reset);
		} catch (Exception e) {
			LogUtil.logErrorWithException("errors", e.getMessage(), e);
			e.printStackTrace();
		}
		
		 
		return null;
	}
	
	public String loadJson() {
		// Caches the result in jsonText for the lookups. It may do a blocking download, so it
		// should run off the UI thread for packages that are not installed.
		return jsonText = loadJsonString(context, packageName);
	}
	
	public String loadJsonAsync() {
		return jsonText = loadJsonStringAsync(context, packageName);
	}
	
	public AnimationSet getViewAnimation(final String name) {
		// Only JSON errors are caught here; a name with no entry in the loaded config gives null.
		JSONObject obj = this.findAnimationObject(name);
		if (obj == null) {
			return null;
		}
		try {
			// The entry must have a "ViewAnimation" object; without it the JSONException below
			// gives null.
			return this.createViewAnimationSet(obj.getJSONObject("ViewAnimation"));
		} catch (JSONException e) {
			LogUtil.logInfo("errors", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
