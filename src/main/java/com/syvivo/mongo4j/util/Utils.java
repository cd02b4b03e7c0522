package com.syvivo.mongo4j.util;

import com.mongodb.DBObject;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Utility methods for various purposes.
 */
public abstract class Utils {

	//*********************************************************************************************************************************
	//  CONST

	/**
	 * The class field.
	 */
	public static final String CLASS_FIELD = "mongo4j-class";

	/**
	 * The embedded field.
	 */
	public static final String EMBEDDED_FIELD = "mongo4j-embedded";
	/**
	 * The ID field.
	 */
	public static final String ID_FIELD = "mongo4j-id";
	/**
	 * The binary data field.
	 */
	public static final String BINDATA_FIELD = "mongo4j-bindata";

	/**
	 * MongoDB's key for a document's primary key.
	 */
	public static final String MONGO_ID = "_id";
	/**
	 * MongoDB's DBRef key naming the referenced collection.
	 */
	public static final String MONGO_REF = "$ref";


	//*********************************************************************************************************************************
	//  PRIMITIVE METHODS

	/**
	 * @param o Any Object.
	 * @return True if the given Object is an array of primitive types, false if not.
	 */
	public static boolean isPrimitiveArray(Object o) {
		if ((o != null) && (o.getClass().isArray())) {
			String className = o.getClass().getName();

			// "[L" is an object array. Nested arrays ("[[") and char[] ("[C") also end up
			// returning false.
			if (className.startsWith("[L")) {
			//----------------- if() Object array -------------------------------------------------------------------------------
				return false;

			} else {

				if (
						(className.startsWith("[I")) || //int
						(className.startsWith("[D")) || //double
						(className.startsWith("[J")) || //long
						(className.startsWith("[B")) || //byte
						(className.startsWith("[S")) || //short
						(className.startsWith("[F")) || //float
						(className.startsWith("[Z"))    //boolean
				) {

					return true;
				}
			}
		}


		return false;
	}

	/**
	 * @param c The Class object.
	 * @return True if the given Class is a char[] array, false if not.
	 */
	public static boolean isCharArray(Class c) {
		return ((c != null) && (c.isArray()) && (c.getName().equals("[C")));
	}

	/**
	 * @param c The Class object.
	 * @return True if the given Class is a Character[] array, false if not.
	 */
	public static boolean isCharacterArray(Class c) {
		return ((c != null) && (c.isArray()) && (c.getName().equals("[Ljava.lang.Character;")));
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is an array, false if not.
	 */
	public static boolean isArray(Object o) {
		Class c = toClass(o);
		if (c == null) return false;
		return (c.isArray());
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is a List, false if not.
	 */
	public static boolean isList(Object o) {
		Class c = toClass(o);
		if (c == null) return false;
		return (List.class.isAssignableFrom(c));
	}

	/**
	 * Checks the first object within the List.
	 * @param l A List object.
	 * @return True if the given List is a DBObject-List, false if not.
	 */
	public static boolean isDBObjectList(List l) {
		// Only the first element is tested. A null first element gives false even if later ones
		// are DBObjects.
		if ((l == null) || (l.isEmpty()) || (l.get(0) == null)) return false;
		return (DBObject.class.isAssignableFrom(l.get(0).getClass()));
	}

	/**
	 * Checks the first object within the array.
	 * @param o The Object array.
	 * @return True if the given Object is a DBObject-array, false if not.
	 */
	public static boolean isDBObjectArray(Object o) {
		if ((o == null) || (!o.getClass().isArray())) return false;

		try {
			// A primitive array fails this cast and an empty array fails the index; both give
			// false.
			Object[] array = (Object[]) o;
			return (array[0] instanceof DBObject);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns cast to object array as DBObject-array.
	 * @param o The Object array.
	 * @return The cast array as DBObject-array.
	 */
	public static DBObject[] toDBObjectArray(Object o) {
		if ((o == null) || (!isDBObjectArray(o))) return null;

		Object[] os = (Object[]) o;
		DBObject[] dbs = new DBObject[os.length];

		for (int i = 0; i < dbs.length; i++) {
			// Every element past the first must be a DBObject or null, or this cast throws
			// ClassCastException.
			dbs[i] = (DBObject) os[i];
		}

		return dbs;
	}

	/**
	 * Checks the first object within the List.
	 * @param l A List object.
	 * @return True if the given List is a Character-List, false if not.
	 */
	public static boolean isCharList(List l) {
		if ((l == null) || (l.isEmpty()) || (l.get(0) == null)) return false;
		return (Character.class.isAssignableFrom(l.get(0).getClass()));
	}

	/**
	 * Checks the first object within the List.
	 * @param l A List object.
	 * @return True if the given List is a List with basic types, false if not.
	 */
	public static boolean isPrimitiveList(List l) {
		if ((l == null) || (l.isEmpty()) || (l.get(0) == null)) return false;
		// "Basic" includes String and Date, not only primitives and wrappers.
		return (isBasicClass(l.get(0).getClass()));
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is a byte array, false if not.
	 */
	public static boolean isByteArray(Object o) {
		Class c = toClass(o);
		if (c == null) return false;
		return (c.getName().equals("[B"));
	}

	/**
	 * @param o Any value.
	 * @return True if the given Object is one of the basic types, false if not.
	 */
	public static boolean isBasicValue(Object o) {
		return (
				(isNumberValue(o)) || (isCharacterValue(o)) || (isBooleanValue(o)) || (isStringValue(o)) || (isDateValue(o))
		);
	}

	/**
	 * NB. primitive byte is not inside, because byte[] is primitive - See isByteArray().
	 * @param o Any class from o.
	 * @return True if the given Object is one of the basic types classes, false if not.
	 */
	public static boolean isBasicClass(Object o) {
		// Accepts an instance, a Class or a Field, all resolved through toClass().
		return (
				(isNumberClass(o)) || (isCharacterClass(o)) || (isBooleanClass(o)) || (isStringClass(o)) || (isDateClass(o))
		);
	}


	/**
	 * @param o Any value.
	 * @return True if the given Object is a char object.
	 */
	public static boolean isCharacterValue(Object o) {
		return (o instanceof Character);
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is a char class.
	 */
	public static boolean isCharacterClass(Object o) {
		Class c = toClass(o);
		if (c == null) return false;

		return (
				(c == char.class) || (Character.class.isAssignableFrom(c))
		);
	}

	/**
	 * @param o Any value.
	 * @return True if the given Object is a String object.
	 */
	public static boolean isStringValue(Object o) {
		return (o instanceof String);
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is a String class.
	 */
	public static boolean isStringClass(Object o) {
		Class c = toClass(o);
		if (c == null) return false;

		return (String.class.isAssignableFrom(c));
	}

	/**
	 * @param o Any value.
	 * @return True if the given Object is a Boolean object.
	 */
	public static boolean isBooleanValue(Object o) {
		return (o instanceof Boolean);
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is a Boolean class.
	 */
	public static boolean isBooleanClass(Object o) {
		Class c = toClass(o);
		if (c == null) return false;

		return (
				(c == boolean.class) || (Boolean.class.isAssignableFrom(c))
		);
	}

	/**
	 * @param o Any value.
	 * @return True if the given Object is a Date object.
	 */
	public static boolean isDateValue(Object o) {
		return (o instanceof Date);
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is a Date class.
	 */
	public static boolean isDateClass(Object o) {
		Class c = toClass(o);
		if (c == null) return false;

		return (Date.class.isAssignableFrom(c));
	}

	/**
	 * @param o Any value.
	 * @return True if the given Object is a number object.
	 */
	public static boolean isNumberValue(Object o) {
		return (o instanceof Number);
	}

	/**
	 * @param o Any Object.
	 * @return True if the given Object is a number class.
	 */
	public static boolean isNumberClass(Object o) {
		Class c = toClass(o);
		if (c == null) return false;

		// Any Number subclass, such as Byte or BigDecimal, matches through the last test.
		return (
				(c == int.class) || (c == long.class) || //Int4, Int8
				(c == float.class) 						 //Float4
				|| (c == double.class)					 //Float8
				|| (c == short.class)					 //Int2
				|| (Number.class.isAssignableFrom(c))
		);
	}


	/**
	 * Transforms any Object into a Class.
	 * @param o Any Object.
	 * @return The Class of the given Object.
	 */
	public static Class toClass(Object o) {
		Class c = null;
		if (o == null) return c;

		c = o.getClass();

		// A Class stands for itself and a Field for its declared type, so these checks work on
		// values, classes and fields alike. A Field's actual value is never looked at.
		if (o instanceof Class) {
			c = (Class) o;
		} else if (o instanceof Field) {
			c = ((Field) o).getType();
		}

		return c;
	}

	/**
	 * @param className A class name.
	 * @return The class with the given name.
	 */
	public static Class classForName(String className) {
		// Blank or whitespace-only names give null without trying to load.
		if ((className != null) && (!className.trim().isEmpty())) {
			try {
				// Only ClassNotFoundException becomes null; other loading errors propagate.
				return (Class.forName(className));
			} catch (ClassNotFoundException ex) {
				return null;
			}
		} else {
			return null;
		}
	}



	//*********************************************************************************************************************************
	//  STATIC METHODS

	/**
	 * Generates a "semi-unique" long id for the given Object.
	 * NB. The used hash generator may not have enough entropy to generate
	 *     really unique ids.
	 * @param o Any Object.
	 * @return A generated id.
	 */
	public static long generateID(Object o) {
		// Null gives 0, the same id as any object whose name quotient or field hash is 0.
		if (o == null) return 0L;

		// Integer division by 513: a name hash of 1026 gives 2. Any name hash from -512 to 512
		// gives 0, which makes the whole id 0.
		long id = Objects.hashCode(o.getClass().getName()) / 513;

		// The quotient is at most about 4.2 million in size, so multiplying it by an int hash
		// stays within long range.
		id *= HashGen.hash(o);

		return id;
	}

}
