package com.syvivo.mongo4j.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the objects stored as binary data (mongo4j-bindata).
 */
public abstract class BinObject {

	/**
	 * @param o A Serializable Object.
	 * @return The serialized bytes of the given Object, or null if it can't be serialized.
	 */
	public static byte[] toByteArray(Object o) {
		if (o == null) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(o);
		} catch (IOException ex) {
			return null;
		}
		return bos.toByteArray();
	}

	/**
	 * @param bs The serialized bytes.
	 * @return The Object read from the given bytes, or null if it can't be read.
	 */
	public static Object toObject(byte[] bs) {
		if (bs == null) return null;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bs))) {
			return ois.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			return null;
		}
	}

}
