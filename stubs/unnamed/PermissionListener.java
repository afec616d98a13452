package unnamed;

/**
 * Stand-in for React Native's PermissionListener: told the result of a permission request; true
 * when it handled it.
 */
public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
