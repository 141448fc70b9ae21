/*
 * Declares an empty final class, with no fields or methods.
 */
package com.shizhefei.b;

public final class b {
}
