/*
 * Declares an empty class with no fields or methods.
 */
package app.norvinia.mobile;

public class OverlayPermission {
}
