/*
 * Runtime-retained marker for method parameters, carrying a string key that is content_type when
 * no value is given.
 */
package com.meldador.datacenter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtcolParam {
	String value() default "content_type";
}
