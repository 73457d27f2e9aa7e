/*
 * Asks the main activity for runtime permissions and reports the outcome to a callback. A request
 * that needs user approval is kept in a static map under a new request code. It stays there until
 * the activity passes the result back through onRequestPermissionsResult, which removes the entry
 * and calls the callback.
 */
package fox.core.util.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import fox.ninetales.FXPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限申请：通过主Activity申请，主Activity的onRequestPermissionsResult需转交给本类
 */
public class PermissionHelper {

	/**
	 * Each request that reaches the user takes the next code from this seed, so codes stay
	 * distinct within the process.
	 */
	private static int requestCodeSeed = 0x6F00;
	/**
	 * Values are {rationale, callback}; the map itself serves as the lock.
	 */
	private static Map<Integer, Object[]> pendingRequests = new HashMap<Integer, Object[]>();

	public static void requestPermissions(String[] permissions, String rationale, PermissionCallback callback) {
		Activity activity = FXPlatform.getInstance().getMainActivity();
		boolean granted = true;
		for (String permission : permissions) {
			// When any one permission is missing, all listed permissions are requested again. If
			// all are already granted, the callback runs at once and nothing is stored.
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			callback.onPermissionGranted(permissions);
			return;
		}
		int requestCode;
		synchronized (pendingRequests) {
			requestCode = requestCodeSeed++;
			pendingRequests.put(requestCode, new Object[] { rationale, callback });
		}
		activity.requestPermissions(permissions, requestCode);
	}

	/**
	 * 用户答复权限申请后，由主Activity的onRequestPermissionsResult调用
	 * @return 是否为本类发起的申请
	 */
	public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Object[] request;
		synchronized (pendingRequests) {
			request = pendingRequests.remove(requestCode);
		}
		// False means the code was not issued here or was already handled, so the activity can
		// deal with it itself.
		if (request == null) {
			return false;
		}
		PermissionCallback callback = (PermissionCallback) request[1];
		// An empty result array, as after a cancelled dialog, counts as declined. So does any
		// single denial, which also shows the rationale as a long toast.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			callback.onPermissionGranted(permissions);
		} else {
			Toast.makeText(FXPlatform.getInstance().getMainActivity(), (String) request[0], Toast.LENGTH_LONG).show();
			callback.onPermissionDeclined(permissions);
		}
		return true;
	}
}
