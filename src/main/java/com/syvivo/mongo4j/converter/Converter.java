package com.syvivo.mongo4j.converter;

/**
 * Interface básica implementada por todos os objetos de conversão do MongoDB.
 *
 * @param <E> Tipo de origem para conversão.
 * @param <T> Tipo a ser devolvido pela conversão.
 */
public interface Converter<E, T> {

    /**
     * Converte o objeto informado.
     *
     * @param e Objeto a ser convertido.
     * @return O objeto convertido.
     */
    public T convert(E e);
}
