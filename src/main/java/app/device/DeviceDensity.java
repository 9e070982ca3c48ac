/*
 * Works out one dpi value per device inside a lazily created singleton and serves it together with
 * a high-density flag. computeDpi first matches android.os.Build.MODEL, and for a few entries
 * MANUFACTURER, against a fixed table. If nothing matches, it falls back to half of the display's
 * densityDpi plus the navigation bar height. The fallback reads its Context from AppContext, so on
 * a model outside the table, AppContext must supply a Context before the first getInstance call.
 */
package app.device;

import android.content.Context;
import android.util.DisplayMetrics;

import app.common.AppContext;
import app.display.DisplayUtils2;

public class DeviceDensity {


    /**
     * Created on the first getInstance call; the synchronized method stops two threads from each
     * building an instance.
     */
    private static DeviceDensity instance = null;
    /**
     * Only some table entries set this flag, and the fallback path never does, so models outside
     * the table report false.
     */
    private boolean highDensity = false;
    /**
     * Stays -1 only until the constructor's computeDpi call returns.
     */
    private int dpi = -1;
    private int cachedDpi = -1;

    private DeviceDensity() {

        // computeDpi stores its result in the fields itself, so the return value is not needed
        // here.
        this.computeDpi();
    }

    public static synchronized DeviceDensity getInstance() {


        if (instance == null) {
            instance = new DeviceDensity();
        }

        return instance;
    }

    private int computeDpi() {

        int ndpi = -1;

        String modelName = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;

        // The checks are separate ifs, not an else chain: a later match overwrites ndpi, and
        // highDensity stays true once any match sets it.
        if("HTC Incredible S".equals(modelName)){ ndpi = 78; highDensity = true; }
        if("HTC One X".equals(modelName)){ ndpi = 110; highDensity = true; }
        if("HTC One_M8".equals(modelName)){ ndpi = 310; highDensity = true; }
        if("ME173X".equals(modelName)){ ndpi = 130; }
        if("SPH-M820-BST".equals(modelName)){ ndpi = 80; highDensity = true; }
        if("SPH-L720".equals(modelName)){ ndpi = 170; highDensity = true; }
        if("SM-A510".equals(modelName)){ ndpi = 270; }
        if("SM-G930F".equals(modelName)){ ndpi = 460; }
        if("SM-P601".equals(modelName)){ ndpi = 60; }
        if("SM-N900".equals(modelName) || "SM-N900A".equals(modelName)){ ndpi = 400; }
        if("SM-N910F".equals(modelName)){ ndpi = 520; }
        if("SM-N9005".equals(modelName)){ ndpi = 320; }
        if("SM-S890L".equals(modelName)){ ndpi = 130; }
        if("SM-T705".equals(modelName)){ ndpi = 175; }
        if("C5170".equals(modelName) || "C5155".equals(modelName)){ ndpi = 66; }
        if("\u04216603".equals(modelName)){ ndpi = 340; }
        if("GT-I9190".equalsIgnoreCase(modelName)){ ndpi = 150; }
        if("GT-I930".indexOf(modelName) != -1){ ndpi = 210; }
        if("GT-I9505".equalsIgnoreCase(modelName)){ ndpi = 290; }
        if("GT-N7000".equalsIgnoreCase(modelName)){ ndpi = 200; }
        if("GT-N7100".equalsIgnoreCase(modelName)){ ndpi = 170; }

        if("IQ238".equals(modelName)){ ndpi = 90; highDensity = true; }
        // Entries that also test MANUFACTURER do not match the same model string from another
        // maker.
        if("M1".equals(modelName) && "HT".equals(manufacturer)){ ndpi = 90; }
        if("ALCATEL ONE TOUCH 7047D".equals(modelName) && "TCT".equals(manufacturer)){ ndpi = 100; }
        if("Philips W3500".equals(modelName) && "Philips".equals(manufacturer)){ ndpi = 100; }
        if("K01A".equals(modelName) && "asus".equals(manufacturer)){ ndpi = 120; }
        if("MT13".equals(modelName)){ ndpi = 190; }
        if("Lenovo K900_ROW".equalsIgnoreCase(modelName)){ ndpi = 260; }
        if("Lenovo A7000-a".equalsIgnoreCase(modelName)){ ndpi = 200; }
        if("A1-840FHD".equals(modelName)){ ndpi = 285; }
        if("D6653".equals(modelName)){ ndpi = 105; }
        if("D6503".equals(modelName)){ ndpi = 420; }
        if("ZTE V807".equals(modelName)){ ndpi = 70; }
        if("LG-D802".equals(modelName)){ ndpi = 400; }
        if("7043K".equals(modelName)){ ndpi = 100; }
        if("M353".equals(modelName)){ ndpi = 200; }
        // An exact name match is checked first; otherwise a case-insensitive substring test
        // applies, and a second substring picks 600 instead of 400.
        if(modelName.equals("Pixel XL")){
            highDensity = true;
            ndpi = 470;
        } else if (modelName.toLowerCase().contains("Pixel".toLowerCase())) {
            if (modelName.toLowerCase().contains("Pro".toLowerCase())){
                highDensity = true;
                ndpi = 600;
            } else {
                highDensity = true;
                ndpi = 400;
            }
        } else if (modelName.startsWith("Pixel")) {
            highDensity = true;
            ndpi = 400;
        }

        //Android emulator
        if("Android SDK built for x86".equals(modelName)){
            ndpi = 400;
            highDensity = true;
        }

        if ("Nexus 5".equals(modelName)){
            ndpi = 460;
        }

        // Unknown model: derive a value from the display density
        if(ndpi == -1){
            AppContext con = AppContext.getInstance();

            Context c = con.getContext();

            DisplayMetrics metrics = c.getResources().getDisplayMetrics();

            // The float product is truncated toward zero, so a densityDpi of 480 gives 240 and 425
            // gives 212.
            ndpi = (int) (metrics.densityDpi * .5f);

            // The nav bar height is added only when hasNavBar reports a bar, so 240 plus a
            // returned height of 48 gives 288.
            if(DisplayUtils2.hasNavBar(c)){
                ndpi += DisplayUtils2.getNavBarHeight(c);
            }
        }
        // Both fields receive the same value, and getDpi reads dpi.
        this.dpi = ndpi;
        this.cachedDpi = ndpi;
        return ndpi;
    }

    /**
     * @return the dpi for this device
     */
    public int getDpi() {
        return this.dpi;
    }

    /**
     * @return true if this is a high density device
     */
    public boolean isHighDensity() {
        // Reflects only what the table set, not the measured display.
        return this.highDensity;
    }


}
