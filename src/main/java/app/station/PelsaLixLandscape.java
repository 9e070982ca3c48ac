/*
 * On attach, takes eggs 13 and 14 from the context's PelsaLix model and wraps each in an EggActor
 * placed at fixed coordinates in this part's container. Each actor is scaled by the part's vector
 * scale, gets distance 169 and a pseudo-Z from the projector zoom, and is added as a child.
 * Detaching does nothing, so the actors stay in the container.
 */
package app.station;

import landscape.eastereggs.EggActor;

import rs.lib.mp.pixi.DisplayContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public final class PelsaLixLandscape extends LandscapePart {
    public PelsaLixLandscape() {
        super(null, null);
    }

    @Override
    protected void doAttach() {
        PelsaLixModel model = this.getContext().getPelsaLixModel();
        // Egg sizes are multiplied by this scale; for example, scale 2 gives 1.3 for the first egg
        // and 1.1 for the second.
        float scale = this.getVectorScale();
        DisplayContainer container = this.getContainer();
        Egg egg = model.getEgg(13);
        EggActor actor = new EggActor(egg, this.getView());
        actor.place(container, 843.9f, 1133.7f);
        actor.setScale(0.65f * scale);
        // The pseudo-Z depth is the view's projection zoom times this same distance of 169.
        actor.distance = 169.0f;
        actor.setPseudoZ(this.getView().getProjector().zoom * 169.0f);
        container.addChild(actor);
        egg = model.getEgg(14);
        actor = new EggActor(egg, this.getView());
        actor.place(container, 550.4f, 1094.55f);
        actor.setScale(scale * 0.55f);
        actor.distance = 169.0f;
        actor.setPseudoZ(this.getView().getProjector().zoom * 169.0f);
        container.addChild(actor);
    }

    @Override
    protected void doDetach() {
    }
}
