// Stand-in for io.realm.annotations.RealmModule (Realm Java): names the model classes a realm holds.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    /** The model classes of this module. */
    Class<?>[] classes() default {};

    /** True when the module takes every model class (classes is then ignored). */
    boolean allClasses() default false;

    boolean library() default false;
}
