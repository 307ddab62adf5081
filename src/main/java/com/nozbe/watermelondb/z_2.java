/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.nozbe.watermelondb;

public abstract class z_2 {
}
