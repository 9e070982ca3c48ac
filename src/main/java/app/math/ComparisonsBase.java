package app.math;

/**
 * The base of ComparisonUtils; it holds nothing of its own.
 */
public abstract class ComparisonsBase {
}
