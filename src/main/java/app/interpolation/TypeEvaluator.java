/*
 * Generic contract that produces a value between start and end for a given fraction.
 */
package app.interpolation;

public interface TypeEvaluator<T> {
    T evaluate(float fraction, T startValue, T endValue);
}
