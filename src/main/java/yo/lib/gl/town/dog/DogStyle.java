/*
 * Holds a dog's color as a public int that is set at construction and can be changed afterwards.
 */
package yo.lib.gl.town.dog;

public final class DogStyle {
    public int color;

    public DogStyle(int color) {
        this.color = color;
    }
}
