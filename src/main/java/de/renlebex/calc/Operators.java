/*
 * Shared string constants naming the calculator's arithmetic operators and its control keys, such
 * as clear, delete and submit.
 */
package de.renlebex.calc;

public interface Operators {

    String SUM = "+";
    String SUBTRACTION = "-";
    String DIVIDER = "\u00F7";
    String MULTIPLICATION = "x";
    String CLEAR = "C";
    String SUBMIT = "DONE";
    String DELETE = "DEL";
    String EQUAL = "=";
    String NONE = "none";
}
