package sequences;

/**
 * A Sequence that also offers drop, which takes an int and returns another Sequence.
 */
public interface SequenceWithDrop<T> extends Sequence<T> {
    Sequence<T> drop(int someInt);
}
