/*
 * Defines an activity that adds nothing to Capacitor's BridgeActivity, inheriting all its
 * behavior.
 */
package ai.posx.kiosk;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
