package com.dorbetor.intecom.vtc.VTCModel;

/**
 * The AdWords conversion the tracking-id answer names (id, label and value).
 */
public class Conversion {
    private String conversionId, conversionLabel, conversionValue;

    public void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }

    public void setConversionLabel(String conversionLabel) {
        this.conversionLabel = conversionLabel;
    }

    public void setConversionValue(String conversionValue) {
        this.conversionValue = conversionValue;
    }
}
