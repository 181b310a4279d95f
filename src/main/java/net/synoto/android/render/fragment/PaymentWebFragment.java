/*
 * Hosts a payment page in a WebView and reports its outcome to the hosting activity. onCreateView
 * reads the page URL and payment reference from the arguments, and onResume configures the WebView
 * and loads that URL. The WebViewClient checks each finished page for the result address.
 * reportPaymentResult then turns that address's query parameters into a WebPaymentResult for the
 * listener captured in onAttach.
 */
package net.synoto.android.render.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.payment.WebPaymentListener;
import uk.co.aircoach.mobile.R;
import timber.log.Timber;

public class PaymentWebFragment extends CellStyleView {
    private WebView webView;
    private String url;
    private String paymentRef;
    private WebPaymentListener listener;

    /**
     * Returning false keeps every navigation, including the redirect to the result page, inside
     * this WebView, so onPageFinished sees it.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The result page carries the payment outcome in its query parameters
            if (url.startsWith("http://payment-host.example/partner/result?") && url.contains("status=") && url.contains("msg=") && url.contains("id=")) {
                reportPaymentResult(url);
            }
        }
    };

    private void reportPaymentResult(String url) {
        Timber.d("Result is: %s", url);
        // Stays null when status, msg or id is missing from the parsed URL, and that null is
        // passed to the listener.
        WebPaymentResult result = null;

        try {
            Uri uri = Uri.parse(url);

            String status = uri.getQueryParameter("status");
            String msg = uri.getQueryParameter("msg");
            String bookingId = uri.getQueryParameter("id");
            String barcode = uri.getQueryParameter("barcode");

            if (status != null && msg != null && bookingId != null) {
                boolean isSuccess = status.equals("success");
                // Only the exact status value success counts as success, and a missing barcode
                // becomes 0. A non-numeric id or barcode makes parseInt throw, which lands in the
                // catch below.
                result = new WebPaymentResult(Integer.parseInt(bookingId), msg, isSuccess, barcode == null ? 0 : Integer.parseInt(barcode), paymentRef);
            }
        } catch (Exception e) {
            Timber.e("Failed to parse the payment result: %s", e.getLocalizedMessage());
            // Any parse failure is reported as a failed result with id 0, barcode 0 and an empty
            // payment reference.
            result = new WebPaymentResult(0, "Failed to parse payment", false, 0, "");
        }

        listener.onPaymentResult(result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are applied and the URL is loaded on every resume, so returning to the fragment
        // reloads the page from the starting URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cellContainer =
                inflater.inflate(R.layout.webview_layout,
                        container, false);
        webView = cellContainer.findViewById(R.id.payment_window);

        Bundle bundle = getArguments();
        url = bundle.getString("URL");
        paymentRef = bundle.getString("PaymentRef");
        return cellContainer;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The hosting context must implement WebPaymentListener; otherwise the cast fails,
            // only an error is logged, and listener stays null.
            listener = (WebPaymentListener) context;
        } catch (ClassCastException e) {
            Timber.e("Failed to attach listener for payment. Activity must implement the listener");
        }
    }
}
