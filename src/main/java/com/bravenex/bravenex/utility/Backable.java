/*
 * Lets a class report through one boolean method whether it can go back.
 */
package com.bravenex.bravenex.utility;

public interface Backable {
    public boolean canBack();
}
