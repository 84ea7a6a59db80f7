/*
 * Searches an R-style class by reflection for the dimension resource whose value equals a given
 * float, and returns that field's name without the given prefix.
 */
package de.velbefen.android.generic.util;

import android.content.Context;

import java.lang.reflect.Field;

public class ResourceUtil {

	public static String getResourceNameByValue(Context context, Class<?> rClass, float dimension, String idPrefix) {
        if (rClass != null) {
            Field[] fieldList = rClass.getFields();
            for (Field field : fieldList) {
                if (field == null) {
                    continue;
                }
                if (!field.getName().startsWith(idPrefix)) {
                    continue;
                }

                try {
                    int id = field.getInt(null);
                    float tmpValue = context.getResources().getDimension(id);
                    // This uses exact float equality, and the first matching field wins; for
                    // example, prefix "size_" with field size_large returns "large".
                    if (tmpValue == dimension) {
                        return field.getName().substring(idPrefix.length());
                    }
                } catch (Exception e) {
                    // field is skipped if it cannot be resolved as a dimension
                }
            }
        }
        
        // null if no matching field was found
        return null;
	}
	
}
