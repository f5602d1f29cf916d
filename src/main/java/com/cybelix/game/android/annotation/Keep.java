/*
 * Marker annotation for fields and methods; without @Retention it defaults to class-file
 * retention.
 */
package com.cybelix.game.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 该注解声明的类成员不会被混淆
 */
@Target({
	ElementType.FIELD,
	ElementType.METHOD
})
public @interface Keep {

}
