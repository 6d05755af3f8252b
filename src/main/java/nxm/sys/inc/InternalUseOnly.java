package nxm.sys.inc;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Annotation type for tagging features that are for internal use only.
 *  The annotation is retained at runtime.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@InternalUseOnly
public @interface InternalUseOnly {
  /**
   * The annotation is applied to itself, so it also tags its own declaration.
   */
  String value() default "";                // use optional value for any notes
  }
