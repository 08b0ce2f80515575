/*
 * Runtime-retained marker for insert methods. Its message and moduleCode default to empty strings,
 * and unlike the delete and update markers it declares no service element.
 */
package com.brabedor.cmap.log.cmp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 说明:
 * 标记插入方法.
 * 
 * 1、该注解属于可选功能，根据各项目的功能需求进行集成和应用
 * 
 * 2、注解本身不起任何作用,只是配置对应的切面时才会生效
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface UserOperateLog_Insert {

    String message() default "";

    String moduleCode() default "";

}
