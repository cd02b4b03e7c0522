package com.syvivo.mongo4j.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Essa annotation é utilizada para marcar um campo para não ser armazenado no
 * banco de dados.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Transient {

    /**
     * Informa se o campo será armazenado no banco de dados.
     *
     * @return Retorna true caso o campo seja transiente, e false caso contrário.
     * Padrão true.
     */
    boolean value() default true;
}
