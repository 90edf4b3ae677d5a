// Stand-in for Firebase's com.google.firebase.database.PropertyName (part of the stand-in that
// talks to the replacement server in stubs/server). Renames a bean property in the stored data.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** On a getter, setter or field: the key under which the property is stored. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface PropertyName {
    String value();
}
