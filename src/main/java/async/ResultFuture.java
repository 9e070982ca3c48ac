package async;

/**
 * A result that comes later (ImageResolver.resolveUri); no member is called on it.
 */
public interface ResultFuture<T> {
}
