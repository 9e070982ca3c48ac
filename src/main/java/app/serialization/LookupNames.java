/*
 * Runtime-retained annotation that carries a list of names; its empty target allows it only as a
 * value inside other annotations.
 */
package app.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface LookupNames {
    String[] names();
}
