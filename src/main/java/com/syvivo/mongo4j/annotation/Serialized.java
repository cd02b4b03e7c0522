package com.syvivo.mongo4j.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define que uma classe ou variável deve ser serializada em binário ao
 * invés de ser salva como um documento JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Serialized {

    /**
     * Informa se o objeto será serializado.
     *
     * @return Retorna true caso o objeto seja serializado, e false
     * caso contrário. Padrão true.
     */
    boolean value() default true;
}
