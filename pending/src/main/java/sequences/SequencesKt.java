/*
 * Static entry points for sequence helpers that pass every call straight through with the same
 * arguments, sending asSequence and constrainOnce to SequencesKtCore and the rest to
 * SequencesKtBase. Each method returns whatever its delegate returns.
 */
package sequences;

import functions.Callback1;

import java.util.Iterator;
import java.util.List;

public final class SequencesKt extends SequencesKtBase {
    public static Sequence asSequence(final Iterator iterator) {
        return SequencesKtCore.asSequence(iterator);
    }

    public static Sequence constrainOnce(final Sequence sequence) {
        return SequencesKtCore.constrainOnce(sequence);
    }

    public static Iterable asIterable(Sequence sequence) {
        return SequencesKtBase.asIterable(sequence);
    }

    public static Sequence drop(final Sequence sequence, final int n) {
        return SequencesKtBase.drop(sequence, n);
    }

    /**
     * All nine arguments, including the trailing int and Object, reach
     * SequencesKtBase.joinToString in the same order; nothing is defaulted or checked here.
     */
    public static String joinToString(final Sequence sequence, final CharSequence charSequence, final CharSequence charSequence2, final CharSequence charSequence3, final int n, final CharSequence charSequence4, final Callback1 callback1, final int n2, final Object o) {

        return SequencesKtBase.joinToString(sequence, charSequence, charSequence2, charSequence3, n,
                charSequence4, callback1, n2, o);
    }

    public static Sequence filter(final Sequence sequence, final Callback1 callback1) {
        return SequencesKtBase.filter(sequence, callback1);
    }

    public static List toList(final Sequence sequence) {
        return SequencesKtBase.toList(sequence);
    }
}
