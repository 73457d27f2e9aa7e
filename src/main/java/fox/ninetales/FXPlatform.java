/*
 * Holds one process-wide Activity in an eagerly created singleton, so code elsewhere can reach it
 * after someone calls setMainActivity.
 */
package fox.ninetales;

import android.app.Activity;

public class FXPlatform {

    private static FXPlatform instance = new FXPlatform();

    private Activity mainActivity;

    public static FXPlatform getInstance() {
        return instance;
    }

    private FXPlatform() {

    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
