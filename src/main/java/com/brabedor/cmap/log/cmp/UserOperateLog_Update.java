/*
 * Runtime-retained marker for update methods. Its service element has no default and must be given
 * at each use, while message and moduleCode default to empty.
 */
package com.brabedor.cmap.log.cmp;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *    
 *
 * @Description: 标记更新方法
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface UserOperateLog_Update {

    String message() default "";

    String service();

    String moduleCode() default "";

}
