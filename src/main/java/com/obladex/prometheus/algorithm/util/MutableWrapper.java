/*
 * Holds one publicly settable value of type T, shared by reference.
 */
package com.obladex.prometheus.algorithm.util;

public class MutableWrapper<T>
{
    public MutableWrapper(T value)
    {
        mValue = value;
    }

    public T mValue;
}
