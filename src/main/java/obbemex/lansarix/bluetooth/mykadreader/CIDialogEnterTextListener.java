/*
 * Callbacks a text-entry dialog uses to report entered text or cancellation.
 */
package obbemex.lansarix.bluetooth.mykadreader;

import android.app.Dialog;

public interface CIDialogEnterTextListener
{
 public void  actionTextEntered(Dialog dialog, String szText);
 public void  actionCancel();
}
