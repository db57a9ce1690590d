// A small stand-in for the picker library, written for this app: only what its profile screens call.
package com.bigkoo.pickerview.model;

/**
 * An option that tells the options wheel what text to show for it.
 */
public interface IPickerViewData {
    String getPickerViewText();
}
