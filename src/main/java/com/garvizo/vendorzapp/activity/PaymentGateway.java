/*
 * Shows a payment page in a WebView under the AboutUs toolbar, taking the URL and the order
 * amounts from its start intent.
 */
package com.garvizo.vendorzapp.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvizo.vendorzapp.R;

/**
 * Opens the online payment page for the checked order. Back returns to UserDetails with the
 * amounts it was given; those it was not given are left out, so UserDetails keeps its defaults.
 */
public class PaymentGateway extends AboutUs {

    float subTotal;
    String points, deliveryCharge;

    @Override
    void showDetails() {
        setContentView(R.layout.activity_payment_gateway);
        // The amounts are read here because showDetails is the hook AboutUs.onCreate calls;
        // subTotal is 0 when absent, and points and deliveryCharge are null.
        subTotal = getIntent().getFloatExtra("subTotal", 0);
        points = getIntent().getStringExtra("points");
        deliveryCharge = getIntent().getStringExtra("deliveryCharge");
        WebView webView = (WebView) findViewById(R.id.payment_webview);
        // Without a WebViewClient, links on the page would open in an external browser; with one,
        // they load in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("paymentUrl"));
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, UserDetails.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subTotal", subTotal);
        if (points != null) {
            intent.putExtra("points", points);
        }
        if (deliveryCharge != null) {
            intent.putExtra("deliveryCharge", deliveryCharge);
        }
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }
}
