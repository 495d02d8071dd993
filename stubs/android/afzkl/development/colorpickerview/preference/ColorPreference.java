// Stand-in for the colour preference of the afzkl ColorPickerView library, which no registry
// serves: a preference holding a colour int; a click asks its listener to show a picker, and the
// picked colour is stored with saveValue.
package afzkl.development.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPreference extends Preference {
  public interface OnShowDialogListener {
    void onShowColorPickerDialog(String key, int currentColor);
  }

  private OnShowDialogListener listener;

  public ColorPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnShowDialogListener(OnShowDialogListener l) {
    listener = l;
  }

  public void saveValue(int color) {
    persistInt(color);
    notifyChanged();
  }

  @Override
  protected void onClick() {
    if (listener != null) listener.onShowColorPickerDialog(getKey(), getPersistedInt(Color.BLACK));
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getInt(index, Color.BLACK);
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    if (!restorePersistedValue) persistInt((Integer) defaultValue);
  }
}
