/*
 * Dialog button listener that finishes the activity it was built with on any click, whichever
 * button was pressed.
 */
package extension.ShengQu;

import android.app.Activity;
import android.content.DialogInterface;

class ActivityFinisher implements DialogInterface.OnClickListener {
    final Activity activity;

    ActivityFinisher(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
