package com.cybelix.game.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 该注解声明的类会被完整保留,包括类名和成员都不会被改变
 */
@Target(ElementType.TYPE)
public @interface KeepClass {

}
