package galmenia.avd.com.galmenia.model;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

import galmenia.avd.com.galmenia.utils.Logger;

/**
 * Converts Serializable objects to and from Base64 strings; a string from serialize round-trips
 * through deserialize.
 */
public class SerializationUtil {
	/** \brief	deserializes a previously serialized object (from a Base64 string)
	 *  \param	source_string	the serialized object
	 *  \returns the deserialized object
	 */
	public static Object deserialize(String source_string) {
		// Malformed Base64 makes decode throw IllegalArgumentException, which is not caught here.
		byte[] data = Base64.decode(source_string, Base64.DEFAULT);
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		
		// Any stream or class-lookup failure is logged and yields null, so callers must check for
		// null.
		try {
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (StreamCorruptedException e) {
			Logger.logError("SerializableObjectBase", "Deserialization of object failed!" + e.getLocalizedMessage());
		}
		catch (IOException e) {
			Logger.logError("SerializableObjectBase", "Deserialization of object failed!" + e.getLocalizedMessage());
		}
		catch (ClassNotFoundException e) {
			Logger.logError("SerializableObjectBase", "Deserialization of object failed!" + e.getLocalizedMessage());
		}
		
		return null;
	}
	
	/** \brief	serializes an arbitrary serializable object and stores its content in a Base64 string
	 *  \param	obj	the object to be serialized
	 *  \returns the serialized object as a string
	 */
	public static String serialize(Serializable obj) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			// DEFAULT inserts line breaks into the output; deserialize decodes with the same flag.
			return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		}
		catch (IOException e) {
			Logger.logError("SerializableObjectBase", "Serialization of object failed!" + e.getLocalizedMessage());
		}
		
		return null;
	}
}
