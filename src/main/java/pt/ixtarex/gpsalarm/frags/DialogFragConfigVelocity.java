/*
 * Shows a dialog where the user picks a velocity from a spinner or types one in, and sends the
 * chosen integer to the registered listener. Choosing the first spinner item sends -1, the last
 * item reveals a text field for a custom value, and any other item sends the number at the start
 * of its label. Invalid input shows the error view and keeps the dialog open.
 */
package pt.ixtarex.gpsalarm.frags;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import pt.ixtarex.gpsalarm.R;
import pt.cytafen.core.ggutils.GGLogger;

public class DialogFragConfigVelocity extends DialogFragment {

    private Spinner sp_value;
    private EditText et_other;
    private TextView tv_error;

    private OnConfirmListenner _listenner;

    /**
     * This must be set before OK is pressed, because the OK handler calls the listener without a
     * null check.
     */
    public void setOnConfirmListenner(OnConfirmListenner cl)
    {
        _listenner = cl;
    }

    public static DialogFragConfigVelocity newInstance() {
        return new DialogFragConfigVelocity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle takes effect only when called before the dialog is created, so it comes before
        // super.onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GGDialogTheme);
        super.onCreate(savedInstanceState);
        // With a retained instance the fragment object and its listener survive configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialogfragment_configvelocity, container, false);

        sp_value = v.findViewById(R.id.sp_vel);
        et_other = v.findViewById(R.id.et_other);
        tv_error = v.findViewById(R.id.tv_error);

        sp_value.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the last spinner position shows the custom-value field.
                if (position == sp_value.getCount() - 1) {
                    et_other.setVisibility(View.VISIBLE);
                } else {
                    et_other.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        v.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        v.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GGLogger.log_d("R.id.bt_ok.onClick");
                tv_error.setVisibility(View.GONE);
                // Position 0 sends -1 to the listener.
                if (sp_value.getSelectedItemPosition() == 0) {
                    _listenner.onConfirm(-1);
                    dismiss();
                } else if (sp_value.getSelectedItemPosition() == sp_value.getCount() - 1) {
                    // An empty field shows the error and keeps the dialog open.
                    if (et_other.getText().toString().equals("")) {
                        // show error
                        tv_error.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            // Text that is not a number, or that overflows int, for example "abc"
                            // or "99999999999", throws and shows the error.
                            int vel = Integer.parseInt (et_other.getText().toString());
                            _listenner.onConfirm(vel);
                            dismiss();
                        }
                        catch (NumberFormatException e)
                        {
                            GGLogger.log_e (getClass().getName(), "NumberFormatException: " + e.getMessage());
                            // show error
                            tv_error.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    try {
                        // The selected item must be a String. The number before the first space is
                        // used, so "80 km/h" gives 80.
                        int vel = Integer.parseInt (((String)sp_value.getSelectedItem()).split(" ")[0]);
                        _listenner.onConfirm(vel);
                        dismiss();
                    }
                    catch (NumberFormatException e)
                    {
                        GGLogger.log_e (getClass().getName(), "NumberFormatException: " + e.getMessage());
                        // show error
                        tv_error.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss listener stops a retained dialog from being dismissed when its view
        // is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Touching outside the dialog cancels it, the same as pressing Cancel.
        getDialog().setCanceledOnTouchOutside(true);
        super.onResume();
    }

    public interface OnConfirmListenner
    {
        void onConfirm (int value);
    }
}
