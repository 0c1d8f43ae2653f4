/*
 * Shows the picker layout, binds a DateTimeAdapter to the picker view, and logs the adapter's
 * current time when the button is clicked.
 */
package jp.co.belvedex.picker;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import java.util.Date;

import jp.co.belvedex.picker.adapter.DateTimeAdapter;
import jp.co.belvedex.picker.adapter.PickerAdapter;

public class MainActivity extends Activity {
    private PickerView mPickerView = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final PickerView pv = (PickerView) findViewById(R.id.picker);
        final DateTimeAdapter adapter = new DateTimeAdapter(this);
        adapter.setToPickerView(pv);
        mPickerView = pv;
        View button = findViewById(R.id.picker_button);
        // mPickerView is set before the listener is attached, because the listener reads the
        // adapter back through it.
        button.setOnClickListener(onButtonClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    final View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d("", "onClick");
            // Only a DateTimeAdapter offers getCurrentTime, so any other adapter, or none, logs
            // only the click; a null time is skipped.
            PickerAdapter adapter = mPickerView.getAdapter();
            if (adapter instanceof DateTimeAdapter) {
                Date date = ((DateTimeAdapter)adapter).getCurrentTime();
                if (date != null) {
                    Log.d("", date.toGMTString());
                }
            }
        }
    };
}
