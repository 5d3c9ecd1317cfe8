// Stand-in for io.realm.annotations.RealmClass (Realm Java): name() sets the class name the schema
// knows a model class by (RealmSchema.contains); without it the simple class name is used.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    String name() default "";
}
