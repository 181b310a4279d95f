package net.synoto.android.payment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.render.fragment.PaymentWebFragment;
import net.synoto.android.state.AppState;
import timber.log.Timber;
import uk.co.aircoach.mobile.R;

/**
 * The in-app web payment page (extras URL, PaymentRef); its result goes to the server on the next request.
 */
public class WebPaymentActivity extends AppCompatActivity implements WebPaymentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_payment);

        if (savedInstanceState == null) {
            PaymentWebFragment fragment = new PaymentWebFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.payment_container, fragment).commit();
        }
    }

    @Override
    public void onPaymentResult(WebPaymentResult result) {
        Timber.d("Web payment finished");
        AppState.setPaymentResult(result);
        setResult(RESULT_OK);
        finish();
    }
}
