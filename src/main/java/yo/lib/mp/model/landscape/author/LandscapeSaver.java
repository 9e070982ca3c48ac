/*
 * Interface for saving a landscape, where save reports back a String.
 */
package yo.lib.mp.model.landscape.author;

public interface LandscapeSaver {
    public String save();
}
