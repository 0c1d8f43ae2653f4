/*
 * Marks a field, kept at runtime for reflection, with one required int value read by the
 * view-loading code.
 */
package jp.co.belvedex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定のLayoutからViewをロードする。ロードしたViewのインスタンス変数はFragment内のField型はViewの派生の型を設定する。
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LoadView {
	int value();
}
