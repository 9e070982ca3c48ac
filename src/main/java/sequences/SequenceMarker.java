/*
 * Empty package-private class with no members or behaviour.
 */
package sequences;

class SequenceMarker {
}
