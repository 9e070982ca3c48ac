package app.meta;

/**
 * The kind a FunctionDescriptor describes; no member is read from it.
 */
public interface DescriptorKind {
}
