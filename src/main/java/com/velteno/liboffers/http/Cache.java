package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Items kept until their expiry date, each Java-serialized with that date to a file of its own
 * under the app's cache folder, so that they survive a restart.
 */
@EBean(scope = Scope.Singleton)
public class Cache {

	private static final String TAG = "Offers";
	private static final String CACHE_FOLDER = "offers";

	@RootContext
	Context context;

	/**
	 * @return the item, or null when there is none or it has expired
	 */
	public synchronized Object getCacheItemForId(String id) {
		File file = fileForId(id);
		Object[] entry = read(file);
		if (entry == null) {
			return null;
		}
		if (((Date) entry[0]).before(new Date())) {
			file.delete();
			return null;
		}
		return entry[1];
	}

	/**
	 * Stores the item in place of any other under the same id. The item is serialized at once, so
	 * later changes to it are not cached.
	 */
	public synchronized void replaceCacheItemForId(String id, Object item, Date expiryDate) {
		File file = fileForId(id);
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(expiryDate);
				out.writeObject((Serializable) item);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			OffersLog.e(TAG, "Unable to cache item [id " + id + "][" + e + "]");
			file.delete();
		}
	}

	public synchronized void clearCacheOfAllItemsExpiringBefore(Date date) {
		File[] files = new File(context.getCacheDir(), CACHE_FOLDER).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			Object[] entry = read(file);
			if (entry == null || ((Date) entry[0]).before(date)) {
				file.delete();
			}
		}
	}

	private File fileForId(String id) {
		return new File(new File(context.getCacheDir(), CACHE_FOLDER), id);
	}

	/**
	 * @return the expiry date and the item, or null when the file is missing or unreadable
	 */
	private Object[] read(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return new Object[] {in.readObject(), in.readObject()};
			} finally {
				in.close();
			}
		} catch (Exception e) {
			OffersLog.w(TAG, "Unable to read cache file " + file + ": " + e);
			return null;
		}
	}
}
