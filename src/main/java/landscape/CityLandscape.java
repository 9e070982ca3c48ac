/*
 * Landscape part named "city_mc". The constructor adds its fixed child parts, and doStart adds a
 * balloons part.
 */
package landscape;

import app.balloon.BalloonsPart;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public final class CityLandscape extends LandscapePart {
    public CityLandscape() {
        super("city_mc");
        this.add(new CalendarDate("tvTower_mc"));
        this.add(new CalendarDate("radioTower_mc"));
        this.add(new SkyModelDelta());
        this.add(new CommentsViewModel());
        this.add(new CommentsAdapter());
        this.add(new CommentEditFragment());
    }

    @Override
    protected void doStart() {
        BalloonsPart part = new BalloonsPart("balloons_mc", "kupchino_mc");
        // The offset is multiplied by getVectorScale(), so a vector scale of 2 gives 1592.
        part.setOffset(796 * getVectorScale());
        this.add(part);
    }
}
