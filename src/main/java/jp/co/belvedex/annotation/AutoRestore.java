package jp.co.belvedex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fragment作成時に状態復帰処理を自動的に行うためのアノテーション。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoRestore {
	/**
	 * アノテーションの対象にするかどうかの設定。
	 * falseにすると一時的に機能を無効にすることもできる。
	 */
	boolean value() default true;
}
