package jp.co.belvedex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * クラスにこのアノテーションがあれば内部のフィールドをすべて自動的にロードの対象にする。
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoLoad {
	/**
	 * ロードの対象にするかどうかの設定。
	 * falseにすると自動ロードがオフになる。
	 */
	boolean value() default true;
}
