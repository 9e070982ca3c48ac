/*
 * Declares an instantiable class with no fields or methods.
 */
package app.state;

public class LegacyBase {
}
