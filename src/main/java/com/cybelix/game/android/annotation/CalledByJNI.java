package com.cybelix.game.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 被JNI调用的类
 */
@Target(value = { ElementType.FIELD, ElementType.METHOD, ElementType.TYPE })
public @interface CalledByJNI {

}
