/*
 * Stand-in for ClassUtil of the maker's separate springtool library, which cannot be had here:
 * only the member this project calls, written from its caller.
 */
package com.github.welmemex.springtool;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class ClassUtil {

    /**
     * The annotation of the given type on the method, or null when it has none.
     */
    public static Annotation getAnnotation(Method method, Class<? extends Annotation> annotationType) {
        return method.getAnnotation(annotationType);
    }
}
