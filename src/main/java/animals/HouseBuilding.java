/*
 * Defines a house with three empty living rooms, w1 to w3, and a classic attic, w4. After the
 * house is attached, any display child named "door" is removed from its container, and a separate
 * DoorPart at x 105, y 0 is added in its place.
 */
package animals;

import app.landscape.parts.DoorPart;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.gl.house.House;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public final class HouseBuilding extends House {
    public HouseBuilding(float distance) {
        super("house", distance);
    }

    @Override
    protected void doAddRooms() {
        this.getRoomFactory().livingEmpty("w1");
        this.getRoomFactory().livingEmpty("w2");
        this.getRoomFactory().livingEmpty("w3");
        this.getRoomFactory().atticClassic("w4");
    }

    @Override
    protected void doAfterAttach() {
        super.doAfterAttach();
        DisplayObject doorMc = this.getContainer().getChildByNameOrNull("door");
        // The removal runs only when a door child exists, so a container without one still gets
        // the new DoorPart.
        if (doorMc != null) {
            this.getContainer().removeChild(doorMc);
        }

        LandscapePart door = new DoorPart();
        door.vectorX = 105.0F;
        door.vectorY = 0.0F;
        this.add(door);
    }
}
