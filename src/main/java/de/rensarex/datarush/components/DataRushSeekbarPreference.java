package de.rensarex.datarush.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.rensarex.datarush.R;

/**
 * Percentage preference edited in a seek bar dialog. It stores the progress as an int.
 */
public class DataRushSeekbarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView infoView;

    /**
     * 85% is used when nothing is persisted and no default is declared.
     */
    private int defaultProgress = 85;
    private int progress = defaultProgress;


    public DataRushSeekbarPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

        setDialogLayoutResource(R.layout.seekbar_dialog);

    }

    @Override
    public CharSequence getSummary() {

        // A summary must be declared. An empty one shows the persisted value, or else the value
        // the dialog opens at, e.g. "85%".
        if (super.getSummary().toString().isEmpty()) {
            return getPersistedInt(progress) + "%";
        } else {
            return super.getSummary();
        }
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        // Find the seekBar and info views
        infoView = (TextView) view.findViewById(R.id.seekbar_info);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);

        // Initialize state
        seekBar.setOnSeekBarChangeListener(this);
        // The dialog opens at the last saved progress, not at an earlier unsaved drag.
        seekBar.setProgress(progress);
        infoView.setText(progress + "%");

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        // Return if change was cancelled
        if (!positiveResult) {
            // Cancel discards the dragged value. progress keeps the last saved one.
            return;
        }

        // Save progress
        progress = seekBar.getProgress();

        // Persist current progress state
        persistInt(progress);

        // Set summary to be the user-description for the selected value
        setSummary(infoView.getText());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, defaultProgress);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {
        // The label follows the drag live. Nothing is saved until OK.
        infoView.setText(newProgress + "%");
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        if (restoreValue) {
            progress = getPersistedInt(defaultProgress);
        } else {
            progress = (Integer) defaultValue;
        }
    }

    /**
     * Required by the listener interface and unused.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }
}
