/*
 * A static flag shared by all screens, kept for the life of the process.
 */
package backpress;

public class BackPressState {
    /**
     * Whether the next back press on the home screen asks before exiting.
     */
    public static boolean showExitDialog = true;
}
