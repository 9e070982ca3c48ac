/*
 * Predicate on a FilePath: returning true accepts that file.
 */
package rs.lib.mp.file;

public interface FileFilter {
    boolean accept(FilePath file);
}
