package com.syvivo.mongo4j.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Essa annotation é utilizada para marcar um tipo ou campo para ocultá-lo do
 * banco de dados.
 * <p>
 * Ao marcar uma classe com ela, todos os campos dessa classe serão ocultos.
 * Ao marcar um campo com ela, esse campo será ocultado no documento.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Hidden {

    /**
     * Informa se o objeto ou campo será ocultado.
     *
     * @return Retorna true caso o objeto ou campo seja ocultado, e false caso
     * contrário. Padrão true.
     */
    boolean value() default true;

}
