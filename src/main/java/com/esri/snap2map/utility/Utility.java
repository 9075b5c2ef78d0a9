/*
 * Static helpers shared across the app's screens cover view sizing, screen-size recording,
 * one-shot and last-known coarse location, image-loader setup, photo scaling to JPEG temp files,
 * network status text, share intents, map URLs and certificate-chain checking. Every method is
 * static and independent, so the class keeps no per-call state; the only shared mutable state is
 * the public static screenSize, which only saveScreenSize assigns. A photo flows from
 * createBitmapFile through getBitmapSize for its target dimensions and then into
 * makeFileFromBitmap, which writes the scaled image to a temp file. initImageLoader must run
 * before the image loader instance it returns is used, and it returns null on any setup failure.
 */
package com.esri.snap2map.utility;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.esri.core.io.OnSelfSignedCertificateListener;
import com.esri.core.io.SelfSignedCertificateHandler;
import com.esri.snap2map.app.R;
import com.esri.snap2map.data.SelectedPhoto;
import com.esri.snap2map.data.StoryMap;
import com.esri.snap2map.data.UserData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Utility {

    public static final String LOG_TAG = "Utility";

    /**
     * getShareUrl appends an item id directly to this prefix, so the prefix must end with the
     * query parameter name and its equals sign.
     */
    public static final String SHARE_URL_PRE_FIX = "http://maps.example/SP_DEMOS/agol/sharer.php?redirect=1&id=";

    /**
     * getAppUrl places the portal url key between these two parts, giving a URL of the form
     * scheme, then the key, then this host path and query, then the app id.
     */
    private static final String STORY_MAP_URL_PREFIX_1 = "http://";
    private static final String STORY_MAP_URL_PREFIX_2 = ".maps.arcgis.com/apps/MapTour/index.html?appid=";

    /**
     * Holds one of LARGE, NORMAL, SMALL, XLARGE or UNDEFINED after saveScreenSize runs. It stays
     * null until then, and it keeps its previous value if the configuration reports a size that
     * none of those cases match.
     */
    public static String screenSize;
    /**
     * Starts at 0 and is not assigned anywhere in this class.
     */
    public static int appVersionCode = 0;


    /**
     * Fills a fresh DisplayMetrics from the window manager's default display on each call, so the
     * values follow the current display state, including rotation.
     */
    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Sets the view's width to a fraction of the display width and leaves its height alone. The
     * view must already have layout params, which it normally gets from its parent; otherwise
     * getLayoutParams returns null.
     */
    public static void resizeView(WindowManager windowManager, View v, double percentWidth) {
        DisplayMetrics displayMetrics = getDisplayMetrics(windowManager);
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        int displayWidthPixels = displayMetrics.widthPixels;
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 1080 * 0.33 =
        // 356.4, plus 0.5 is 356.9, which truncates to 356.
        layoutParams.width = (int) (displayWidthPixels * percentWidth + 0.5);
        v.setLayoutParams(layoutParams);
    }

    /**
     * Replaces the action bar icon with a transparent drawable, so the icon slot is still there
     * but shows nothing. Any exception is printed and ignored.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void hideActionBarIcon(Context context, ActionBar actionBar) {
        try {
            ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(android.R.color.transparent));
            actionBar.setIcon(colorDrawable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the screen size class in the static screenSize field for later reads elsewhere.
     */
    public static void saveScreenSize(Context context) {
        // The mask keeps only the size bits of screenLayout, dropping the long and
        // layout-direction bits, so the switch can compare against the SIZE constants.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "LARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = "NORMAL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = "SMALL";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = "XLARGE";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                screenSize = "UNDEFINED";
                break;
        }

    }

    /**
     * Returns the cached fix of the best enabled provider that allows cost at coarse accuracy. It
     * returns null when no provider matches, when the location permission is missing, or when that
     * provider has no cached fix.
     */
    public static Location getLastKnownLocation(Context context) {
        Location myLocation = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setCostAllowed(true);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // Passing true limits the choice to enabled providers, so a disabled provider is never
        // picked and null comes back instead.
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider == null) {
            return myLocation;
        }
        try {
            myLocation = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException ex) {
            Log.w(LOG_TAG, "Couldn't get photo location: " + ex.getLocalizedMessage());
        }
        return myLocation;
    }

    /**
     * Asks for one coarse fix, which is delivered to the listener. When the permission is missing,
     * the failure is only logged and the listener is never called.
     */
    public static void getCurrentLocation(Context context, LocationListener locationListener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setCostAllowed(true);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        try {
            // With a null looper, the callback runs on the calling thread's looper, so the calling
            // thread must have one, as the main thread does.
            locationManager.requestSingleUpdate(criteria, locationListener, null);
        } catch (SecurityException ex) {
            Log.w(LOG_TAG, "Couldn't get photo location: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Scales by 10^places, rounds to the nearest whole number, then scales back, for example
     * round(3.14159, 2) gives 314.159, which rounds to 314, then 3.14. Negative halves round
     * upward, so -0.125 at two places becomes -0.12.
     */
    public static double round(double value, int places) {
        return Math.round(value * Math.pow(10, places)) / (Math.pow(10, places));
    }

    /**
     * Formats as abbreviated month name, unpadded day and four-digit year in the default locale
     * and time zone. A null time fails when it is unboxed.
     */
    public static String dateFormatter(Long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        return sdf.format(date);
    }

    /**
     * Marks a view as selected by giving it the app's blue background. setUnselected reverses this
     * with a transparent background.
     */
    public static void setSelected(Context mContext, View view) {
        view.setBackgroundColor(mContext.getResources().getColor(R.color.esriUIBlue1));
    }

    public static void setUnselected(Context mContext, View view) {
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Configures the process-wide image loader with a disk cache on storage, a weak memory cache
     * and default options for RGB_565, exactly scaled images.
     */
    public static ImageLoader initImageLoader(Context context) {
        ImageLoader imageLoader = null;
        try {
            // A hidden folder at the root of external storage. mkdirs ignores a failure here,
            // because the next call picks a fallback directory.
            String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
            new File(cachePath).mkdirs();
            // Reuses the path built above only when storage is mounted and the app may write to it;
            // otherwise the cache falls back to the app's internal cache directory.
            File cacheDir = StorageUtils.getOwnCacheDirectory(context, cachePath);

            // Default display options: disk caching, scale type and RGB_565 decoding
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
            optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
            DisplayImageOptions options = optionsBuilder.build();

            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
            configBuilder.defaultDisplayImageOptions(options);

            // This disk cache never evicts by size, so cached images build up in that directory
            // until something else removes them.
            configBuilder.diskCache(new UnlimitedDiskCache(cacheDir));

            // Entries are held through weak references, so the garbage collector may reclaim
            // decoded bitmaps under memory pressure and they are then reloaded from disk.
            configBuilder.memoryCache(new WeakMemoryCache());

            // The loader is a process-wide instance from ImageLoader.getInstance(). Any exception during
            // setup is caught, and the method then returns null, so callers must handle null.
            ImageLoaderConfiguration imageLoaderConfig = configBuilder.build();

            imageLoader = ImageLoader.getInstance();
            imageLoader.init(imageLoaderConfig);
        } catch (Exception ex) {
            ex.printStackTrace();
            imageLoader = null;
        }
        return imageLoader;
    }

    /**
     * @param context                application Context
     * @param selectedPhotoFilename filename of photo
     * @param bitmap               Original bitmap of image
     * @return file that contains bitmap
     * @throws IOException
     */
    public static File makeFileFromBitmap(Context context, String selectedPhotoFilename, Bitmap bitmap)
            throws IOException {
        // The whole image is compressed to JPEG at full quality in memory first, so the file write
        // below is a single byte array write.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /* quality */, byteArrayOutputStream);
        byte[] bitmapData = byteArrayOutputStream.toByteArray();
        FileOutputStream fileOutputStream = null;
        File bitmapFile = null;
        try {
            // The filename is passed as the suffix, so the file is named temp_, then random
            // digits, then that name. If getExternalCacheDir returns null, createTempFile falls
            // back to the default temp directory. The caller owns the file, and nothing here
            // deletes it.
            bitmapFile = File.createTempFile("temp_", selectedPhotoFilename, context.getExternalCacheDir());
            fileOutputStream = new FileOutputStream(bitmapFile);
            fileOutputStream.write(bitmapData);
        } finally {
            // The stream is closed even when the write throws, and the IOException still
            // propagates to the caller.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return bitmapFile;
    }

    /**
     * Get suggest size of bitmap for thumbnail image according to type and orientation of selected device image.
     * Provides a new resize size variable.
     *
     * @param selectedPhoto - current image object from camera roll.
     * @param bitMapImageType - type of bitmap - image or thumbnail   thumbnail or image is only supported type.
     * @return - size of thumbnail - [Width, Height]
     */
    public static int[] getBitmapSize(SelectedPhoto selectedPhoto, String bitMapImageType) {
        // Stays at {0, 0} when the type is neither image nor thumbnail, in which case only an
        // error is logged.
        int[] thumbSize = new int[2];
        if (bitMapImageType.equalsIgnoreCase("image")) {
            thumbSize[0] = StoryMap.Image_Width;
            thumbSize[1] = StoryMap.Image_Height;
        } else if (bitMapImageType.equalsIgnoreCase("thumbnail") ) {
            thumbSize[0] = StoryMap.Thumbnail_Width;
            thumbSize[1] = StoryMap.Thumbnail_Height;
        } else {
            Log.e(LOG_TAG,"bitmap image type not defined");
        }

        // Portrait photos get width and height swapped by XOR on the two array slots, for example
        // a photo 3000 wide by 4000 tall turns a [W, H] target into [H, W]. Square photos keep the
        // landscape order.
        if (selectedPhoto.originalWidth < selectedPhoto.originalHeight) {
            thumbSize[0] ^= thumbSize[1];
            thumbSize[1] ^= thumbSize[0];
            thumbSize[0] ^= thumbSize[1];
        }
        return  thumbSize;
    }


    /**
     * Decodes the photo at its path, scales it to the size from getBitmapSize and writes it to a
     * temp file through makeFileFromBitmap.
     */
    public static File createBitmapFile(Context context, SelectedPhoto selectedPhoto, String bitMapImageType) throws Exception {
        int[] thumbSize = getBitmapSize(selectedPhoto, bitMapImageType);

        long timestamp = new Date().getTime();
        String timeStampFilename = Long.toString(timestamp);
        String photoFilename = selectedPhoto.filename;

        //decode the photo and scale it to the requested size
        Bitmap original = BitmapFactory.decodeFile(selectedPhoto.path);
        // extractThumbnail scales and center-crops to exactly the target size, so the aspect ratio
        // of the output follows the target rather than the original photo.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(original, thumbSize[0], thumbSize[1]);
        // The millisecond timestamp plus the type keeps the image and thumbnail files of the same
        // photo apart, and makeFileFromBitmap then adds its random part as well.
        String thumbImageFilename = timeStampFilename + "_" + bitMapImageType + "_" + photoFilename;
        File file = makeFileFromBitmap(context, thumbImageFilename, bitmap);

        if (file != null && file.exists()) {
            return file;
        } else {
            throw new Exception("Can't create thumbnail file");
        }

    }

    /**
     * Returns the file length divided by 2^30 and rounded to two places, or 0 for a null or
     * missing file, for example 536870912 bytes gives 0.5.
     */
    public static double getFilesize(File file) {
        double filesize = 0;
        if (file != null && file.exists()) {
            filesize = file.length();
            // Files under about 5 MB come out as 0.0 after rounding to two places.
            filesize /= 1073741824;
            filesize = Utility.round(filesize, 2);
        }
        return filesize;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so callers must check
     * for null.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * True only when an active network exists and reports itself connected. A network that is
     * still connecting counts as false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Builds the connected text, then the type name, then an extra detail, each joined by a space.
     * The detail is the extra info for Wi-Fi and the subtype name for every other type. With no
     * connection, the not-connected text is returned alone.
     */
    public static String getNetworkConnectivityString(Context context) {
        String connectionStatus = "";
        NetworkInfo networkInfo = getNetworkInfo(context);

        if (networkInfo != null && networkInfo.isConnected()) {
            connectionStatus += context.getString(R.string.upload_activity_confirm_report_connected);
            connectionStatus += " ";
            connectionStatus += networkInfo.getTypeName();
            connectionStatus += " ";
            // The mobile and other branches append the same value, so only Wi-Fi differs.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionStatus += networkInfo.getExtraInfo();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                connectionStatus += networkInfo.getSubtypeName();
            } else {
                connectionStatus += networkInfo.getSubtypeName();
            }
        } else {
            connectionStatus += context.getString(R.string.upload_activity_confirm_report_not_connected);
        }

        return connectionStatus;
    }

    /**
     * Builds a chooser limited to installed plain-text ACTION_SEND handlers whose package is in
     * the list below. The subject is the share text, a dash and the title, and the body is that
     * subject, a space and the URL. It returns null when no handler is installed or when none is
     * in the list.
     */
    public static Intent getShareIntent(Context context, String url, String storyMapTitle) {
        Intent intent = null;
        String quote = context.getString(R.string.upload_activity_share) + " - " + storyMapTitle;
        // Apps that are offered in the share chooser
        List<String> allowedApps = Arrays.asList(
                "com.linkedin.android",
                "com.facebook.katana",
                "com.twitter.android",
                "com.google.android.email",
                "com.android.email",
                "com.google.android.apps.plus",
                "com.linkedin.android",
                "com.tumblr",
                "com.evernote",
                "flipboard.app",
                "com.google.android.gm"
        );
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(i, 0);
        // When no activity handles plain text, intent stays null and is returned as is.
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                Log.i("SharePackage", packageName);

                // Create a share intent targeted at this package
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");

                i.putExtra(android.content.Intent.EXTRA_SUBJECT, quote);
                i.putExtra(android.content.Intent.EXTRA_TEXT, quote + " " + url);
                i.setPackage(packageName);

                // An intent is built for every handler but kept only when its package is listed,
                // so the chooser never shows other apps.
                if (allowedApps.contains(packageName)) {
                    targetedShareIntents.add(i);
                }

            }
            // Remove the first one, and make an intent chooser with it; then
            // set the leftover apps in the intent chooser
            if (targetedShareIntents.isEmpty()) return null;
            // The chooser needs one base intent, so the first kept intent becomes the base and the
            // rest are shown through EXTRA_INITIAL_INTENTS.
            intent = targetedShareIntents.remove(0);
            intent = Intent.createChooser(intent, context.getString(R.string.upload_activity_share_choose_app));
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[]{}));
        }
        return intent;
    }

    /**
     * Simple concatenation with no encoding, so the id must already be safe to place in a query
     * string.
     */
    public static String getShareUrl(String id) {
        return SHARE_URL_PRE_FIX + id;
    }

    /**
     * Reads the url key from the portal info held by UserData on each call and inserts it between
     * the two prefixes, followed by the app id.
     */
    public static String getAppUrl(String agolAppIDStr) {
        String url = "";
        url += STORY_MAP_URL_PREFIX_1;
        String urlKey = UserData.getPortalInfo().getUrlKey();
        url += urlKey;
        url += STORY_MAP_URL_PREFIX_2;
        url += agolAppIDStr;
        return url;
    }

    /**
     * Registers a listener that the certificate handler consults for self-signed chains, and it
     * replaces any listener that was set before.
     */
    public static void setupSelfSignedCertificateAcceptance() {
        SelfSignedCertificateHandler
                .setOnSelfSignedCertificateListener(new OnSelfSignedCertificateListener() {
                    @Override
                    public boolean checkServerTrusted(X509Certificate[] chain,
                                                      String authType){
                        boolean certTrusted = false;
                        try{
                            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            // A null KeyStore makes the factory use the platform's default
                            // certificate store.
                            trustManagerFactory.init((KeyStore) null);
                            // Only the first X509TrustManager is consulted, because the loop
                            // breaks after it.
                            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                                if (trustManager instanceof X509TrustManager) {
                                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                                    // Reached only when checkServerTrusted did not throw. A
                                    // rejected chain throws, which skips this line and leaves the
                                    // result false.
                                    certTrusted = true;
                                    break;
                                }
                            }
                        } catch (Exception e) { }
                        //accept only chains that the platform's default trust manager accepts
                        return certTrusted;
                    }
                });
    }

}
