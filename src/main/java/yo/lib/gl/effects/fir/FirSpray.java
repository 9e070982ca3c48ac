/*
 * Wraps one display object of a Fir host and forwards play state, snow visibility, color and
 * rotation to its parts. When the object is a container, the children named "body", "snow" and
 * "garland" are looked up once in the constructor. The garland becomes a BulbGroup that runs on
 * the host's ticker and New Year monitor and starts in the host's play state; dispose releases it.
 * When there is no body child, the whole object is tinted as the body.
 */
package yo.lib.gl.effects.fir;

import sky.light.BulbGroup;

import rs.lib.mp.pixi.DisplayContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtils;

public class FirSpray {
    public float phase = 0f;
    public float amplitude = 1f;
    public float speed = 1f;

    private Fir myHost;
    private DisplayObject myDob;
    /**
     * Contains fir model
     */
    private DisplayObject myBody;
    private BulbGroup myGarland;
    private DisplayObject mySnow;

    public FirSpray(Fir host, DisplayObject dob, boolean hasSnow) {
        myHost = host;
        myDob = dob;
        if (dob instanceof DisplayContainer){
            DisplayContainer dc = (DisplayContainer)dob;
            myBody = dc.getChildByNameOrNull("body");
            mySnow = dc.getChildByNameOrNull("snow");
            if (mySnow != null) {
                mySnow.setVisible(hasSnow);
            }
            // The cast assumes that a garland child, when present, is itself a container.
            DisplayContainer garlandPart = (DisplayContainer) dc.getChildByNameOrNull("garland");
            if (garlandPart != null) {
                myGarland = new BulbGroup(garlandPart, host.getTicker());
                myGarland.setNewYearMonitor(host.getNewYearMonitor());
                myGarland.setPlay(host.isPlay());
            }

        }
        // This fallback also covers a dob that is not a container at all.
        if(myBody == null) myBody = myDob;


    }

    /**
     * Setting the garland to null makes a second dispose do nothing and makes later setPlay calls
     * skip it.
     */
    public void dispose() {
        if (myGarland != null) {
            myGarland.dispose();
            myGarland = null;
        }
    }

    public void setPlay(boolean play) {
        if (myGarland != null) {
            myGarland.setPlay(play);
        }
    }

    public void setSnowVisible(boolean v) {
        if(mySnow == null) return;
        mySnow.setVisible(v);
    }

    public void updateLight(float[] modelColor, float[] snowColor, float[] garlandColor, boolean ignoreIdentity) {
        DisplayUtils.applyColorTransform(myBody, modelColor);

        DisplayUtils.applyColorTransform(mySnow, snowColor);

        if (myGarland != null) {
            myGarland.updateLight(garlandColor, ignoreIdentity);
        }

    }

    public void setRotation(float degrees) {
        // Converts degrees to radians, so 90 becomes about 1.5708. The whole wrapped object
        // rotates, not only the body.
        myDob.setRotation((float)(degrees * Math.PI / 180));
    }
}
