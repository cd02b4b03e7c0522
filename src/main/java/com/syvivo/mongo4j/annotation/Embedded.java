package com.syvivo.mongo4j.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marca um campo para que seja salvo como um subdocumento.
 * <p>
 * Ao adicionar essa annotation em uma variável que representa um objeto, será
 * criado um campo no documento pai, representando o documento filho.
 * Exemplo:
 * <i><pre>
 * public class Pedido {
 *
 *     public int id;
 *     <b>@Embedded</b>
 *     public Item item;
 * }
 * </pre></i>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Embedded {

    /**
     * Informa se o campo será salvo como subdocumento.
     *
     * @return Retorna true caso o campo seja salvo como subdocumento, e false
     * caso contrário. Padrão true.
     */
    boolean value() default true;

}
