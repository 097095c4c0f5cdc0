/*
 * Connects the app to the location library. initFreightInterface picks one of two credential sets
 * by tax-area code. The start and stop calls pass shipping notes with a listener that reports each
 * result back to the web page.
 */
package com.zenvetra.freight.utils;

import android.content.Context;
import android.util.Log;

import com.hdgq.locationlib.LocationOpenApi;
import com.hdgq.locationlib.entity.ShippingNoteInfo;
import com.zenvetra.freight.BuildConfig;
import com.zenvetra.freight.entity.TaxSitAreaEnum;
import com.zenvetra.freight.listeners.ActionListener;
import com.zenvetra.freight.webview.X5WebView;

public class FreightReportUtil {

    public static void initFreightInterface(Context context, String taxSiteArea) {
        // Codes other than TAXFQ and TAXTJ, including null, initialise nothing. Init results go to
        // a listener without a web view, so they are never reported to the page.
        if (TaxSitAreaEnum.TAX_FQ.getCode().equals(taxSiteArea)) {
            Log.i("taxarea", "使用恒远福清税源地" + taxSiteArea);
            LocationOpenApi.init(context, BuildConfig.FERIGHT_APP_ID_FQ, BuildConfig.FREIGHT_APP_SECURITY_FQ, BuildConfig.FREIGHT_ENTERPRISE_SENDERCODE_FQ, BuildConfig.FREIGHT_ENVIRONMENT_FQ, new ActionListener());
        } else if (TaxSitAreaEnum.TAX_TJ.getCode().equals(taxSiteArea)) {
            Log.i("taxarea", "使用恒远天津税源地" + taxSiteArea);
            LocationOpenApi.init(context, BuildConfig.FERIGHT_APP_ID, BuildConfig.FREIGHT_APP_SECURITY, BuildConfig.FREIGHT_ENTERPRISE_SENDERCODE, BuildConfig.FREIGHT_ENVIRONMENT, new ActionListener());
        }
    }


    public static void startInterfaceToDJ(Context context, ShippingNoteInfo[] shippingNoteInfo, X5WebView x5WebView) {
        LocationOpenApi.start(context, shippingNoteInfo, new ActionListener(true, x5WebView));
    }

    public static void stopInterfaceToDJ(Context context, ShippingNoteInfo[] shippingNoteInfo, X5WebView x5WebView) {
        LocationOpenApi.stop(context, shippingNoteInfo, new ActionListener(true, x5WebView));
    }

}
