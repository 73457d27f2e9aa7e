/*
 * Receives the whole requested permission list once, either as granted or as declined.
 */
package fox.core.util.permission;

public interface PermissionCallback {

	void onPermissionGranted(String[] permissions);

	void onPermissionDeclined(String[] permissions);
}
