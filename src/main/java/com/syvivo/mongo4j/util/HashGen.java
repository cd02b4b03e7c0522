package com.syvivo.mongo4j.util;

import com.syvivo.mongo4j.annotation.Transient;
import com.syvivo.rfl.Reflector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class HashGen {

	//*********************************************************************************************************************************
	//  CONST

    public static final int INIT = 7;
    /**
     * Each value folds in as hash = MULT * hash + valueHash, starting at INIT. Values hashing 1
     * then 2 give 7*47+1 = 330, then 330*47+2 = 15512.
     */
    public static final int MULT = 47;


    //*********************************************************************************************************************************
	//  STATIC METHODS

    /**
     * Returns a hash for the given Object based on its declared fields. Any Object can be used.
     * @param o Any Object.
     * @return A hash for the given Object.
     */
    public static int hash(Object o) {
        if (o == null) return 0;
        if (Utils.isBasicClass(o)) return Objects.hashCode(o);
        // This is an identity set, so only the same instance counts as already visited, not an
        // equal copy.
        List l = fields(o, Collections.newSetFromMap(new IdentityHashMap<>()));
        // An object with no usable non-null fields hashes to 0, the same as null.
        if ((l == null) || (l.isEmpty())) return 0;

        int hash = HashGen.INIT;

        for (Object val : l) {
            // Overflow wraps silently. The result depends on the field order that
            // getDeclaredFields returns.
            hash = HashGen.MULT * hash + Objects.hashCode(val);
        }

        return hash;
    }


    /**
     * @param f The Field.
     * @return True if the given Field is considered for ID generation, false if not.
     */
    private static boolean includeField(Field f) {
    	//No field
    	if (f == null) return false;
    	//Transients no
    	if (Modifier.isTransient(f.getModifiers())) return false;
    	//Constants no
    	if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) return false;
    	//@Transient = true
    	if (f.isAnnotationPresent(Transient.class) && f.getAnnotation(Transient.class).value()) return false;
    	return true;
    }


    /**
     * Collects the values of the declared fields of the given Object. Transient (@Transient) and static + final fields are ignored.
     * An object met again inside itself (a cycle) adds nothing.
     * @param o Any Object.
     * @param path The objects whose fields are being collected.
     * @return A List of objects to hash.
     */
    private static List<Object> fields(Object o, Set<Object> path) {
        if (o == null) return null;

        Reflector ref = new Reflector();

        List<Object> lf = new LinkedList<>();
        // An object already on the current path is a cycle and adds no values.
        if (!path.add(o)) return lf;


        // Only the object's own class is read; inherited fields are not hashed.
        Field fs[] = o.getClass().getDeclaredFields();

        for (Field f : fs) {
        	//Always test if a field is included
        	if (!includeField(f)) continue;

        	//Parse the value contained in the given field
            Object val = ref.on(o).field(f.getName()).<Object>get();
            // A null field adds nothing, so it hashes as if the field were absent.
            if (val == null) continue;

            if (f.getType() == Class.class) {
			//----------------- if() Class obj to String ---------------------------------------------------------------------
                lf.add(val.toString());

            } else if (Utils.isBasicClass(f.getType())) {
			//----------------- if() Basic class --------------------------------------------------------------------------
            	lf.add(val);

            } else {
			//----------------- else: collect the field values of the nested object -----------------------------------------
				lf.addAll(fields(val, path));
            }
        }
        // Leaving the path lets the same instance be hashed again when it is shared through
        // another field.
        path.remove(o);

        return lf;
    }

}
