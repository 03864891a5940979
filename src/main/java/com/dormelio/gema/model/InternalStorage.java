/*
 * Writes and reads one Java-serialized object per file in the app's private file area, using the
 * key as the file name. Writing a key replaces whatever that file held before.
 */
package com.dormelio.gema.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable objects (cached lists) in the app's private files, one file per key.
 */
public final class InternalStorage {

	private InternalStorage() {
	}

	public static void writeObject(Context context, String key, Object object) throws IOException {
		// The key is used as a file name, so it must not contain a path separator. openFileOutput
		// throws if it does.
		FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		try {
			// The object, and everything it references, must be Serializable. Otherwise this
			// throws NotSerializableException.
			oos.writeObject(object);
		} finally {
			oos.close();
			fos.close();
		}
	}

	public static Object readObject(Context context, String key) throws IOException,
			ClassNotFoundException {
		// Reading a key that was never written throws FileNotFoundException, which is an
		// IOException.
		FileInputStream fis = context.openFileInput(key);
		ObjectInputStream ois = new ObjectInputStream(fis);
		try {
			return ois.readObject();
		} finally {
			ois.close();
			fis.close();
		}
	}
}
