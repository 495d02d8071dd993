// Stand-in for the colour picker dialog of the afzkl ColorPickerView library, which no registry
// serves: a plain dialog where the colour is typed as #RRGGBB. The result goes to the activity,
// which implements ColorPickerDialogListener.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

public class ColorPickerDialogFragment extends DialogFragment {
  public interface ColorPickerDialogListener {
    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);
  }

  public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText, int initialColor, boolean showAlphaSlider) {
    ColorPickerDialogFragment f = new ColorPickerDialogFragment();
    Bundle args = new Bundle();
    args.putInt("id", dialogId);
    args.putString("title", title);
    args.putString("ok", okButtonText);
    args.putInt("color", initialColor);
    args.putBoolean("alpha", showAlphaSlider);
    f.setArguments(args);
    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    int color = args.getInt("color");
    final boolean alpha = args.getBoolean("alpha");
    final EditText field = new EditText(getActivity());
    // The alpha flag changes only the text format here, eight digits (#AARRGGBB) instead of six
    // (#RRGGBB), whereas the afzkl library's picker shows an alpha slider when it is set.
    field.setText(alpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF));
    String ok = args.getString("ok");
    return new AlertDialog.Builder(getActivity())
        .setTitle(args.getString("title"))
        .setView(field)
        .setPositiveButton(ok != null ? ok : "OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int picked = Color.parseColor(field.getText().toString().trim());
            ((ColorPickerDialogListener) getActivity()).onColorSelected(args.getInt("id"), alpha ? picked : picked | 0xFF000000);
          }
        })
        .create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (getActivity() instanceof ColorPickerDialogListener) {
      ((ColorPickerDialogListener) getActivity()).onDialogDismissed(getArguments().getInt("id"));
    }
  }
}
