/*
 * Marks a field, kept at runtime, for state restoration; value gives its RestorableField.FieldType
 * and extraKey an optional key, blank unless set.
 */
package jp.co.belvedex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jp.co.belvedex.activity.RestorableField;

/**
 * 状態復帰の対象にしたい Fragment の Field に指定するアノテーション。
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RestoreField {

	public String extraKey() default "";	
	public RestorableField.FieldType value();
}
