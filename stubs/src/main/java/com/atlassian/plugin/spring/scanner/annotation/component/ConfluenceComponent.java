// Stand-in for the Confluence host API (com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent).
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ConfluenceComponent {
	String value() default "";
}
