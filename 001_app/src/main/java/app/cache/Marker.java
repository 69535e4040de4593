/*
 * Final package-private class with no fields or methods.
 */
package app.cache;

final class Marker {
}
