/*
 * Describes a callable by name, kind and size, with per-parameter names, annotations, default
 * flags and nested descriptors reached by index. The nested Defaults class gives fallback answers:
 * an empty annotation list, not inline and not vararg.
 */
package app.meta;

import java.lang.annotation.Annotation;
import java.util.List;

import util.CollectionUtils;

public interface FunctionDescriptor {

    String getName();

    boolean isVararg();

    int indexOf(String name);

    DescriptorKind getType();

    int getSize();

    String getParameterName(int index);

    List<Annotation> getAnnotations();

    List<Annotation> getParameterAnnotations(int index);

    FunctionDescriptor getParameter(int index);

    boolean isInline();

    boolean hasDefault(int index);


    /**
     * Each helper ignores its descriptor argument and returns the same fixed value every time.
     */
    final class Defaults {
        public static List<Annotation> getAnnotations(FunctionDescriptor functionDescriptor) {
            return CollectionUtils.emptyList();
        }

        public static boolean isInline(FunctionDescriptor functionDescriptor) {

            return false;
        }

        public static boolean isVararg(FunctionDescriptor functionDescriptor) {

            return false;
        }
    }
}
