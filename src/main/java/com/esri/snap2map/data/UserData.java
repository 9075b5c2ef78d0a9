package com.esri.snap2map.data;

import android.content.Context;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalInfo;
import com.esri.core.portal.PortalUser;
import com.esri.core.portal.PortalUserRole;
import com.esri.snap2map.app.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;

/**
 * Static session state for the signed-in user. Credentials and profile are stored in the app's
 * private files.
 */
public class UserData {

	public static String userNameString;
	public static String userFullNameString;
	public static String orgNameString;
	public static String userRoleString;
	public static PortalUserRole userRole = null;
	public static ArrayList<UserItem> userItems;

	// Secret Key form encrypting user credentials
	private static SecretKey secretKey = null;

	// Name of file to store user credentials
	private static String userCredentialsFileName = null;

	
	// Store user credentials
	private static UserCredentials userCredential = null;

	// Store portal user object
	private static Portal portal = null;
	private static PortalInfo portalInfo = null;
	private static PortalUser portalUser = null;
	
	/**
	 * Get user credentials stored in memory
	 * 
	 * @return <code>UserCredentials</code>
	 */
	public static UserCredentials getCredential() {
		return userCredential;
	}

	/**
	 * Set user credentials in memory
	 * 
	 * @param userCredential
	 */
	public static void setCredential(UserCredentials userCredential) {
		UserData.userCredential = userCredential;
	}
	
	/**
	 * Get portal object stored in memory
	 * 
	 * @return <code>Portal</code>
	 */
	public static Portal getPortal() {
		return portal;
	}

	/**
	 * Set portal object to store in memory
	 * 
	 * @param portal
	 */
	public static void setPortal(Portal portal) {
		UserData.portal = portal;
	}

	public static PortalInfo getPortalInfo() {
		return portalInfo;
	}

	/**
	 * Set portal info object
	 */
	public static void setPortalInfo(PortalInfo portalInfo) {
		UserData.portalInfo = portalInfo;
	}

	public static PortalUser getPortalUser() {
		return portalUser;
	}

	/**
	 * Set portal user object
	 */
	public static void setPortalUser(PortalUser portalUser) {
		UserData.portalUser = portalUser;
	}

	public static boolean isUserCredentialValid() {
		return (userCredential != null && !userCredential.isEmpty());
	}

	public static boolean isTokenExpired() {
		if(userCredential == null) {
			return false;
		}
		Date now = new Date();
		Date expiryDate = new Date(userCredential.getTokenExpiry());
		if(now.compareTo(expiryDate) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Function to create or load secret key
	 * @return <code>SecretKey</code>
	 * @throws NoSuchAlgorithmException
	 */
	private static SecretKey getSecretKey(Context context) throws NoSuchAlgorithmException {
		// The key is generated and written to file, never read back here, on the first call in
		// each process. The key file and the credentials file are written together, so they stay
		// paired.
		if (secretKey == null) {
			serializeSecretKey(context);
		}
		return secretKey;
	}
	
	/**
	 * Get user credentials file name
	 * @param context - <code>Context</code>
	 * @return <code>String</code>
	 */
	public static String getUserCredentialsFileName(Context context) {
		// Cached after the first resource lookup.
		if(userCredentialsFileName == null) {
			userCredentialsFileName = context.getResources().getString(R.string.credentials_filename);
		}
		return userCredentialsFileName;
	}

	/**
	 * Check if encrypted credentials file exists and holds valid credentials
	 * 
	 * @param context
	 *            , application context
	 * @return <code>boolean</code> if file exists and the loaded credentials are valid return true else return false
	 * @throws IllegalBlockSizeException 
	 * @throws BadPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws NoSuchPaddingException 
	 */
	public static boolean isValidCredentailExist(Context context) throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Loads the credentials into memory as a side effect, even when they turn out to be
		// invalid.
		if(context.getFileStreamPath(getUserCredentialsFileName(context)).exists()) {
			loadCredentail(context);
			return isUserCredentialValid();
		}
		return false;
	}

	public static boolean isCredentailExist(Context context) throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Returns true whenever the file exists, whatever loadUserProfile returns.
		if(context.getFileStreamPath(getUserCredentialsFileName(context)).exists()) {
			loadCredentail(context);
			loadUserProfile(context);
			return true;
		}
		return false;
	}

	public static boolean isProfileExist(Context context) {
		// The profile is loaded only if its file exists.
		return context.getFileStreamPath(context.getString(R.string.user_profile_filename)).exists()
				&& loadUserProfile(context);
	}

	public static void encryptAndSaveCredential(Context context) throws IOException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException {
		// create new Cipher by using DES Algorithm
		Cipher ciph = Cipher.getInstance("DES");
		// getSecretKey may write a new key file, so it must run before the credentials are sealed
		// with that key.
		ciph.init(Cipher.ENCRYPT_MODE, getSecretKey(context));

		// create SealedObject by using UserCredentials Object and Cipher
		// object
		SealedObject sealedObject = new SealedObject(getCredential(), ciph);
		writeToFile(context, getUserCredentialsFileName(context), sealedObject);
		saveUserProfile(context);
	}

	/**
	 * Function to load encrypted user credentials and store as object in
	 * memory in the global variable userCredential
	 * @param context
	 * @throws BadPaddingException 
	 * @throws NoSuchAlgorithmException 
	 * @throws InvalidKeyException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws IllegalBlockSizeException 
	 * @throws NoSuchPaddingException 
	 */
	public static void loadCredentail(Context context) throws IOException,
			ClassNotFoundException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The key is read from its file rather than from the cached field. readFromFile returns
		// null on failure, which makes the cipher setup or unsealing throw.
		String secretKeyFileName = context.getResources().getString(R.string.secret_key_filename);
		SecretKey secretKey = (SecretKey) readFromFile(context, secretKeyFileName);
		SealedObject sealedObject = (SealedObject) readFromFile(context, getUserCredentialsFileName(context));
		Cipher descipher = Cipher.getInstance("DES");
		descipher.init(Cipher.DECRYPT_MODE, secretKey);

		UserCredentials userCredential = (UserCredentials) sealedObject
				.getObject(descipher);
		UserData.setCredential(userCredential);
	}
	

	public static boolean removeCredential(Context context) {
		// The profile is removed first. The return value reflects only the credentials file
		// deletion.
		removeUserProfile(context);
		return context.getFileStreamPath(
				getUserCredentialsFileName(context)).delete();
	}
	
	public static boolean saveUserProfile(Context context) {
		// When a portal is set, the portal user and portal info must also be set. A missing role
		// is stored as null.
		if (UserData.getPortal() != null) {
			UserProfile userprofile = new UserProfile(getPortalUser()
					.getFullName(), getPortalInfo().getOrganizationName(), getPortalUser().getRole() == null ? null : getPortalUser().getRole().toString(), getPortalUser().getUsername());
			writeToFile(context, context.getString(R.string.user_profile_filename), userprofile);
			return true;
		}
		return false;
	}

	/**
	 * Any read failure, including a missing file, a corrupt file or the wrong type, deletes the
	 * profile file. The fields are updated even when false is returned for a null username.
	 */
	public static boolean loadUserProfile(Context context) {
		String filename = context.getString(R.string.user_profile_filename);
		UserProfile userprofile;
		try {
			userprofile = (UserProfile) readFromFile(context, filename);
			userFullNameString = userprofile.userfullname;
			orgNameString = userprofile.orgname;
			userRoleString = userprofile.userrole;
			userNameString = userprofile.username;
			if(userprofile.username != null) {
				return true;
			}
		} catch (Exception e) {
			removeUserProfile(context);
		}
		return false;
		
	}

	public static boolean removeUserProfile(Context context) {
		return context.getFileStreamPath(
				context.getString(R.string.user_profile_filename)).delete();
	}

	/**
	 * Function to create secret key and store it in the app's private files
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	private static void serializeSecretKey(Context context) throws NoSuchAlgorithmException {
		// create new key
		KeyGenerator keygenerator = KeyGenerator.getInstance("DES");
		// Replaces the cached key. Credentials sealed with an earlier key need that key's file to
		// be read.
		secretKey = keygenerator.generateKey();
		writeToFile(context,
				context.getResources().getString(R.string.secret_key_filename),
				secretKey);
	}

	/**
	 * Reads an object from a file
	 * 
	 * @param context
	 *            <code>Context</code>
	 * @param filename
	 *            <code>String</code> of the file
	 * @return <code>Object</code>
	 */
	private static Object readFromFile(Context context, String filename) {
		// Returns null on any failure. Errors are only printed.
		Object object = null;
		ObjectInputStream is = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			is = new ObjectInputStream(fis);
			object = is.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if(is != null) {
				try {
					is.close();
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	/**
	 * Writes a serializable object instance to filesystem
	 * 
	 * @param context
	 *            <code>Context</code>
	 * @param filename
	 *            <code>String</code> to save the object under the name
	 * @param object
	 *            <code>Object</code>
	 */
	private static void writeToFile(Context context, String filename,
			Object object) {
		FileOutputStream outputStream = null;
		OutputStream os = null;
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces an existing file. Failures are only printed, so callers cannot
			// tell whether the write happened.
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			os = outputStream;
			out = new ObjectOutputStream(os);
			out.writeObject(object);
		} catch ( FileNotFoundException fe ) {
			fe.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
