package com.syvivo.mongo4j.util;

/**
 * Holds a class by its Class.getName() name; the class is only loaded when toClass() is called.
 */
public class Clazz {

	/**
	 * The name of the class.
	 */
	private String name = null;


	/**
	 * Initialize a new basic Clazz.
	 */
	public Clazz() {
	}

	/**
	 * Initialize a new Clazz with the given Class. If the given Class is null, then name is null.
	 * @param c The given Class, can be null.
	 */
	public Clazz(Class c) {
		if (c != null) {
			name = c.getName();
		}
	}


	/**
	 * @return The name of the class.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name The name of the class.
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return The Class object from the class name.
	 */
	public Class toClass() {
		if (name == null) return null;
		try {
			// Only ClassNotFoundException becomes null; linkage or initializer errors from loading
			// still propagate.
			return (Class.forName(name));
		} catch (ClassNotFoundException ex) {
			return (null);
		}
	}


	@Override
    public String toString() {
        return ("(Clazz: name = " + name + ")");
    }

}
