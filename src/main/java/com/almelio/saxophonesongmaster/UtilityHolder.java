/*
 * Declares an empty final class that holds no members.
 */
package com.almelio.saxophonesongmaster;

public final class UtilityHolder {
}
