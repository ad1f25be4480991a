/*
 * Single-method contract that checks a value and returns its ValidationResult.
 */
package com.pririvo;

@FunctionalInterface
public interface Validator<T> {

    ValidationResult validate(T t);

}
