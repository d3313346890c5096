/*
 * Collects a name for the printer being set up. The Next button and the keyboard's next action
 * both lead to one submit step. That step trims the input and rejects names shorter than two
 * characters with a toast. Otherwise it records the name in the setup session and finishes the
 * activity with an OK result. The soft keyboard is forced open when the view is built and hidden
 * on pause and after a successful submit.
 */
package com.quadanor.mobile.fragment.firstrun.printer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadanor.mobile.Analytics;
import com.quadanor.mobile.R;
import com.quadanor.mobile.SetupSession;

public class SetPrinterNameFragment extends Fragment
{
    public static final String TAG = "SetPrinterNameFragment";

    private EditText nameEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_set_name, container, false);

        nameEditText = (EditText) view.findViewById(R.id.name_edit_text);
        // A plain text field, without suggestions.
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Lets the keyboard's next key submit the name without tapping the button.
        nameEditText.setOnEditorActionListener(editorActionListener);

        view.findViewById(R.id.button_next).setOnClickListener(nextClickListener);

        showKeyboard();

        return view;
    }

    public void showKeyboard()
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // these should force the keyboard to open
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hiding uses the name field's window token, so the field set in onCreateView must exist
        // by this point.
        hideKeyboard(nameEditText);
    }


    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            submitName();
        }
    };


    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if(actionId == EditorInfo.IME_ACTION_NEXT)
            {
                submitName();
                // Returning true marks the next action as handled. Any other action falls through
                // with false, so its default handling still applies.
                return true;
            }

            return false;
        }
    };

    public void hideKeyboard(View v)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    private void submitName()
    {
        String editString = nameEditText.getText().toString();
        // Trimming first means surrounding spaces don't count: " a " trims to length 1 and is
        // rejected, while " ab " trims to "ab" and is accepted.
        String name = editString.trim();

        if(name.length() < 2)
        {
            Toast.makeText(getActivity(), R.string.enter_two_characters, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The keyboard is hidden before the activity finishes, so it does not stay open over
            // the screen that follows.
            hideKeyboard(nameEditText);

            Analytics.getInstance().trackEvent(getActivity(), "FRE Printer Named", null);

            SetupSession.getInstance().setPrinterName(name);

            // The result is set before finish, so the caller receives OK for a named printer.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
