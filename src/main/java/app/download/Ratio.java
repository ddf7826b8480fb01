/*
 * Declares a documented annotation, kept at runtime so reflection can read it, that marks a field
 * or type with one double value.
 */
package app.download;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Ratio {
    double value();
}
