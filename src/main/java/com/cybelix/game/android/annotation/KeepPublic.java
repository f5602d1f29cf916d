package com.cybelix.game.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 该注解声明的类中所有共有成员都会被保留
 */
@Target(ElementType.TYPE)
public @interface KeepPublic {

}
