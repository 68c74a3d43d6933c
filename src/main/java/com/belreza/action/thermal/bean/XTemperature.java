/*
 * Captures one SeekImage's thermography as a snapshot. The constructor reads the spot, maximum and
 * minimum temperatures in the requested unit, and keeps both the float value and a one-decimal
 * string with a unit suffix. It also stores the points where the maximum and minimum lie.
 */
package com.belreza.action.thermal.bean;

import android.graphics.Point;

import com.elbenex.seekware.SeekImage;
import com.elbenex.seekware.SeekUtility;

public class XTemperature {
    public float centerT;
    public float maxT;
    public float minT;
    public String centerTs;
    public String maxTs;
    public String minTs;
    public Point maxP;
    public Point minP;
    char unit_k = 'K';
    char unit_c = 'C';
    char unit_f = 'F';
    char unit_degree = (char) 176;
    private String unitStr = "";

    public XTemperature(SeekImage image, SeekUtility.Temperature.Unit unit) {
        SeekUtility.Temperature spot_c = image.getThermography().getSpotTemp();
        unitStr = getPostfix(unit);
        // The unit is set on each Temperature before getValue is read, so each value is in the
        // same unit as the suffix.
        spot_c.setUnit(unit);
        // String.format with no Locale uses the default locale, so the decimal separator can
        // differ by device; a value of 36.54 becomes "36.5" plus the suffix.
        centerTs = String.format("%.1f", spot_c.getValue()) + unitStr;
        centerT = spot_c.getValue();

        SeekUtility.Temperature temp_max = image.getThermography().getMaxTemp();
        temp_max.setUnit(unit);
        maxTs = String.format("%.1f", temp_max.getValue()) + unitStr;
        maxT = temp_max.getValue();

        maxP = image.getThermography().getMaxPoint();

        SeekUtility.Temperature temp_min = image.getThermography().getMinTemp();
        temp_min.setUnit(unit);
        minTs = String.format("%.1f", temp_min.getValue()) + unitStr;
        minT = temp_min.getValue();

        minP = image.getThermography().getMinPoint();


    }

    public String getUnitStr() {
        return unitStr;
    }

    private String getPostfix(SeekUtility.Temperature.Unit unit) {
        // The degree-plus-C suffix is the default, so any unit not matched below still gets the
        // Celsius suffix. KELVIN alone gets no degree prefix.
        String rs = unit_degree + "" + unit_c;
        switch (unit) {
            case FAHRENHEIT:
                rs = unit_degree + "" + unit_f;
                break;
            case KELVIN:
                rs = unit_k + "";
                break;
            case CELSIUS:
                rs = unit_degree + "" + unit_c;
                break;

        }
        return rs;
    }

    @Override
    public String toString() {
        return "中心点：" + centerTs + ",最高温：" + maxTs + ",最低温：" + minTs;
    }
}
