/*
 * Holds, in static fields, the one story map being composed: its title, description, map type and
 * selected photos, the device gallery grouped into albums, and the results of publishing. init
 * must run first because it resets these fields and reads the image sizes from resources.
 * initGallery then queries the media store and marks images that are already in selectedPhotos.
 * saveDraft serializes the current state to a .ser file in an app folder on external storage,
 * writing only when something changed. getDraftList reads every .ser file under that folder,
 * filtering classes by name, and keeps the current user's drafts, newest first.
 */
package com.esri.snap2map.data;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.esri.android.map.MapOptions;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.snap2map.app.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryMap {

	public static ArcGISFeatureLayer featureLayer;

	public static String title;
	public static String description;
	public static MapOptions.MapType mapType;
	public static ArrayList<SelectedPhoto> selectedPhotos;
	/**
	 * Keyed by the name of the directory that holds each image, or "/" for very shallow paths;
	 * filled only by initGallery.
	 */
	public static HashMap<String, ArrayList<CustomGallery>> albums;

	// current draft and the file it is saved to
	public static StoryMapDraft draft;
	public static File draftFile;
	// serialized photos as last written to the draft file
	private static byte[] draftPhotos;

	/**
	 * Zero until init reads them from the integer resources.
	 */
	public static int Thumbnail_Width;
	public static int Thumbnail_Height;

	public static int Image_Width;
	public static int Image_Height;

	public static String userName;

	// after publish is done
	public static String folderId;
	public static String webmapid;
	public static String featureServiceLayerUrl;
	public static String appUrl;
	public static String appId;

	public static JSONObject jsonObject;

	public static String publishErrorMessage;

	// initialize fields
	public static void init(Context context) {
		title = "";
		description = "";
		// Clearing both means the next saveDraft sees no file and no filename, so writeDraft
		// starts a new file instead of overwriting the previous draft.
		draft = null;
		draftFile = null;
		mapType = MapOptions.MapType.STREETS;
		selectedPhotos = new ArrayList<SelectedPhoto>();
		Thumbnail_Width = context.getResources()
				.getInteger(R.integer.thumbnail_width);
		Thumbnail_Height = context.getResources().getInteger(
				R.integer.thumbnail_height);
		Image_Width = context.getResources().getInteger(
				R.integer.image_width);
		Image_Height = context.getResources().getInteger(
				R.integer.image_height);
	}

	// initialize gallery fields and get gallery photos
	public static void initGallery(Activity activity) {
		// A new map is created, so calling this again rebuilds the albums rather than appending
		// duplicates.
		albums = new HashMap<String, ArrayList<CustomGallery>>();
		// get album photos
		getGalleryPhotos(activity);
	}

	// get all the photos from the external storage and insert them into the albums.
	private static void getGalleryPhotos(Activity activity) {
		// Any exception from the query or the loop is printed and swallowed, leaving albums
		// holding whatever was added before the failure.
		try {
			// _id is the image id. _data is the full path of the image in SD card
			String columns[] = { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media._ID };
			// order data by Id.
			final String orderBy = MediaStore.Images.Media._ID;
			// get cursor of image data from external storage
			Cursor imagecursor = new CursorLoader(activity,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
					null, null, orderBy).loadInBackground();
			// if cursor is not null and number of images is greater than 0
			if (imagecursor != null && imagecursor.getCount() > 0) {
				// loop through the image list
				while (imagecursor.moveToNext()) {
					CustomGallery item = new CustomGallery();
					// get each image data path to save in each custom gallery
					int dataColumnIndex = imagecursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					item.sdcardPath = imagecursor.getString(dataColumnIndex);
					String[] pathLayers = item.sdcardPath.split(File.separator);
					// the album name is the name of the directory holding the image
					String albumName = "/";
					// Example: "/storage/emulated/0/DCIM/Camera/a.jpg" splits into 7 parts with an
					// empty first part, so the album is "Camera"; "/a.jpg" splits into 2 parts and
					// keeps "/".
					if(pathLayers.length > 2) {
						albumName = pathLayers[pathLayers.length - 2];
					}
					// Selection state comes from selectedPhotos by exact path, so that list must
					// be set (by init or loadDraft) before the gallery is built.
					SelectedPhoto photo = findPhotoFromSelectedPhotos(item.sdcardPath);
					if(photo != null) {
						item.isSeleted = true;
						// The order is carried over so getOrderedSelectedPhotos can restore the
						// user's ordering.
						item.order = photo.order;
					}
					else {
						item.isSeleted = false;
					}
					if (albums.containsKey(albumName)) {
						albums.get(albumName).add(item);
					} else {
						ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
						galleryList.add(item);
						albums.put(albumName, galleryList);
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs initGallery to have run, since albums is null until then. HashMap iteration order is
	 * arbitrary, so the final order rests entirely on orderGallery.
	 */
	public static ArrayList<CustomGallery> getOrderedSelectedPhotos() {
		ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
		for(String folder : albums.keySet()) {
			ArrayList<CustomGallery> list = albums.get(folder);
			for(CustomGallery photo : list) {
				if(photo.isSeleted) {
					selected.add(photo);
				}
			}
		}
		// order the photo by the order field
		CustomGallery.orderGallery(selected);
		return selected;
	}

	/**
	 * position is zero-based into selectedPhotos as currently ordered; out-of-range values throw
	 * IndexOutOfBoundsException.
	 */
	public static SelectedPhoto getSelectedPhoto(int position) {
		return selectedPhotos.get(position);
	}

	/**
	 * Path match is case-sensitive, unlike getPhotoByFilename, which ignores case.
	 */
	public static boolean isPhotoSelected(String path) {
		for(SelectedPhoto photo : selectedPhotos) {
			if(photo.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first photo with an equal path, or null when none matches.
	 */
	public static SelectedPhoto findPhotoFromSelectedPhotos(String path) {
		for(SelectedPhoto photo : selectedPhotos) {
			if(photo.path.equals(path)) {
				return photo;
			}
		}
		return null;
	}

	// once a new photo selected from gallery, remove the photos that was deselected.
	public static void removeUnselectedPhoto(String[] selectedPhoto) {
		// Keeps the surviving photos in their existing order. Paths in the array that are not yet
		// in selectedPhotos are not added here.
		ArrayList<SelectedPhoto> newSelectedPhotos = new ArrayList<SelectedPhoto>();
		for(SelectedPhoto photo : selectedPhotos) {
			boolean keep = false;
			for(String f : selectedPhoto) {
				if(f.equals(photo.path)) {
					keep = true;
					break;
				}
			}
			if(keep) {
				newSelectedPhotos.add(photo);
			}
		}
		// The list is replaced rather than edited, so draft.selectedPhotos still refers to the old
		// list until saveDraft copies it again.
		selectedPhotos = newSelectedPhotos;
	}

	// order the photos to be published.
	public static void orderPhotos() {
		// Collections.sort is stable, so photos with equal order keep their relative position;
		// orders 3, 1, 2 become 1, 2, 3.
		Collections.sort(selectedPhotos, new Comparator<SelectedPhoto>() {
			@Override
			public int compare(SelectedPhoto p1, SelectedPhoto p2) {
				// ascending order
				return p1.order - p2.order;
			}
		});
	}

	// check the return result
	public static boolean isResultJsonValid(JSONObject jsonObject) {
		// A null response is rejected without touching any publish field.
		if(jsonObject == null) {
			return false;
		}
		try {
			// getBoolean throws JSONException when "success" is missing, which the catch turns
			// into false; the same happens when a failure response lacks "message".
			if(!jsonObject.getBoolean("success")) {
				// get error message
				publishErrorMessage = jsonObject.getString("message");
				return false;
			}
			// The keys are read one at a time, so if a later key is missing, the earlier fields
			// are already overwritten even though the method returns false.
			featureServiceLayerUrl = jsonObject.getString("featurelayerurl");
			appUrl = jsonObject.getString("appurl");
			appId = jsonObject.getString("appid");
			folderId = jsonObject.getString("folderid");
			webmapid = jsonObject.getString("webmapid");
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static SelectedPhoto getPhotoByFilename(String filename) {
		for(SelectedPhoto photo : selectedPhotos) {
			// The argument must be non-null, because equalsIgnoreCase is called on it.
			if(filename.equalsIgnoreCase(photo.filename)) {
				return photo;
			}
		}
		return null;
	}

	/**
	 * Returns true when it wrote the file and false when nothing changed. Serialization and file
	 * errors propagate to the caller.
	 */
	public static boolean saveDraft() throws Exception {
		if(draft == null) {
			draft = new StoryMapDraft();
		}
		// The photos are compared as serialized bytes because draft.selectedPhotos can be the same
		// list object as selectedPhotos, so only the bytes reveal edits to the photos inside it.
		byte[] photos = serializePhotos();
		// A write happens when no file exists yet, the file has vanished, or any field differs.
		// The title and description checks assume draft.title and draft.description are non-null.
		if(draftFile == null || !draftFile.exists() || draft.mapType != mapType || !draft.title.equals(title) || !draft.description.equals(description) ||
				!Arrays.equals(photos, draftPhotos)) {
			draft.mapType = mapType;
			draft.title = title;
			draft.description = description;
			draft.selectedPhotos = selectedPhotos;
			writeDraft();
			// The byte snapshot is updated only after writeDraft succeeds, so a failed write is
			// attempted again on the next call.
			draftPhotos = photos;
			return true;
		}
		return false;
	}

	private static byte[] serializePhotos() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(selectedPhotos);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * init clears draftFile, so the first saveDraft after loading always writes. Because draft
	 * keeps its filename, that write reuses the loaded draft's file. The gallery is built after
	 * selectedPhotos is set, so loaded selections show as selected. The method always returns
	 * true.
	 */
	public static boolean loadDraft(Activity activity, StoryMapDraft draftItem) {
		init(activity);
		mapType = draftItem.mapType;
		title = draftItem.title;
		description = draftItem.description;
		selectedPhotos = draftItem.selectedPhotos;
		draft = draftItem;
		initGallery(activity);

		return true;
	}

	public static ArrayList<StoryMapDraft> getDraftList(Context context) throws Exception {
		ArrayList<StoryMapDraft> categoryList = new ArrayList<StoryMapDraft>();
		// The cached profile name is preferred; the portal user's name is the fallback. Drafts are
		// matched to it ignoring case.
		String userName = UserData.userNameString;
		if(userName == null) {
			userName = UserData.getPortalUser().getUsername();
		}
		File parentPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Snap2Map");
		if(!parentPath.exists()) {
			if(!parentPath.mkdir()) {
				throw new Exception();
			}
		}
		String path = parentPath.getAbsolutePath();
		File file = new File(path);
		// Collects .ser files recursively, including files in subfolders.
		List<File> fileList = getDraftFileList(file);
		for(File f : fileList) {
			StoryMapDraft obj = readDraft(context, f.getName());
			if(obj.username.equalsIgnoreCase(userName)) {
				categoryList.add(obj);
			}
		}

		// sort the list by date
		Collections.sort(categoryList, new Comparator<StoryMapDraft>() {
			@Override
			public int compare(StoryMapDraft i1, StoryMapDraft i2) {
				// descending order
				return i1.date.before(i2.date)?1:-1;
			}
		});
		return categoryList;
	}

	private static void writeDraft() throws Exception {
		// A file name is generated only for a brand-new draft, as "Snap2Map_" plus the current
		// time in milliseconds plus ".ser"; a loaded draft keeps its own dir and filename.
		if(draftFile == null && draft.filename == null) {
			File parentPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Snap2Map");
			if(!parentPath.exists()) {
				if(!parentPath.mkdir()) {
					// Clearing draft on failure makes the next saveDraft begin a fresh draft.
					draft = null;
					throw new Exception();
				}
			}
			String name = "Snap2Map";
			String uid = Long.toString((new Date()).getTime());
			String filename = name + "_" + uid + ".ser";
			draft.dir = parentPath.getAbsolutePath();
			draft.filename = filename;
		}
		draftFile = new File(draft.dir, draft.filename);
		if(!draftFile.exists()) {
			if (!draftFile.createNewFile()) {
				draft = null;
				throw new Exception();
			}
		}
		// FileOutputStream truncates an existing file, so each write replaces the whole draft.
		FileOutputStream fileOut = new FileOutputStream(draft.dir + File.separator + draft.filename);
		ObjectOutputStream out = new ObjectOutputStream(fileOut);
		out.writeObject(draft);
		out.close();
	}

	// read a draft file from the Snap2Map folder
	private static StoryMapDraft readDraft(Context context, String filename) throws Exception {
		File parentPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Snap2Map");
		if(!parentPath.exists()) {
			if(!parentPath.mkdir()) {
				throw new Exception();
			}
		}
		String path = parentPath.getAbsolutePath();
		File savingfile = new File(path, filename);
		FileInputStream fileIn = new FileInputStream(savingfile);
		BufferedInputStream bin = new BufferedInputStream(fileIn);
		// resolveClass is called for every class descriptor in the stream, so any class that
		// isDraftClass rejects aborts reading with InvalidClassException, which propagates to the
		// caller.
		ObjectInput in = new ObjectInputStream(bin) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isDraftClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in draft file");
				}
				return super.resolveClass(desc);
			}
		};
		StoryMapDraft obj = null;
		// If the top-level object is not a StoryMapDraft, the cast failure is swallowed and null
		// is returned.
		try {
			obj = (StoryMapDraft) in.readObject();
		}
		catch (ClassCastException e) {}

		return obj;
	}

	// classes that make up a serialized draft
	private static boolean isDraftClass(String name) {
		// The package prefix admits the app's own types, such as StoryMapDraft and SelectedPhoto,
		// and the map library's MapType enum.
		if (name.startsWith("com.esri.")) {
			return true;
		}
		// arrays of primitive values
		if (name.length() == 2 && name.charAt(0) == '[') {
			return true;
		}
		// Exact names only. Number and Enum are listed because the superclass descriptors of boxed
		// numbers and of enums are resolved as well; Date covers the draft's date field.
		return Arrays.asList("java.lang.String", "java.lang.Boolean", "java.lang.Character",
				"java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Double",
				"java.lang.Float", "java.lang.Short", "java.lang.Byte", "java.lang.Enum",
				"java.util.Date", "java.util.ArrayList").contains(name);
	}

	// delete a draft file from the Snap2Map folder
	public static boolean deleteDraft(String filename) {
		// The result reports only whether the folder exists or could be created; the outcome of
		// deleting the file is not reflected.
		boolean value = true;
		File parentPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Snap2Map");
		if(!parentPath.exists()) {
			value = parentPath.mkdir();
		}
		if(value) {
			String parentPathStr = parentPath.getAbsolutePath();
			File file = new File(parentPathStr, filename);
			file.delete();
		}
		return value;
	}

	public static List<File> getDraftFileList(File parentDir) {
		ArrayList<File> inFiles = new ArrayList<File>();
		File[] files = parentDir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				inFiles.addAll(getDraftFileList(file));
			} else {
				// The suffix check is case-sensitive, so a name ending in ".SER" is skipped.
				if(file.getName().endsWith(".ser")){
					inFiles.add(file);
				}
			}
		}
		return inFiles;
	}
}
