/*
 * Runtime-retained method annotation carrying a required url string, so it can be read by
 * reflection.
 */
package com.meldador.datacenter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Url {
	public String url();
}
