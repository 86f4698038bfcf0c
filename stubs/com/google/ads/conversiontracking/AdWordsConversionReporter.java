// Stand-in for the AdWords conversion-tracking SDK's com.google.ads.conversiontracking.AdWordsConversionReporter
// (in no registry): reports nothing to Google, it prints each conversion so a run can be read.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        System.out.println("AdWords conversion id=" + conversionId + " label=" + label + " value=" + value + " repeatable=" + isRepeatable);
    }
}
