/*
 * Lets the user pick a color from a wheel with optional value, saturation and opacity bars, and
 * stores it as an int preference. The picker's listener only records pendingColor. OK copies it
 * into color, persists it and repaints the swatch. Cancel leaves both the stored value and color
 * as they were. The swatch in the preference row is looked up in onBindView, so updatePreview can
 * only run after that bind.
 */
package de.rensarex.datarush.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import de.rensarex.datarush.R;

public class DataRushHoloColorPickerPreference extends DialogPreference implements ColorPicker.OnColorChangedListener {

    /**
     * Fallback color, opaque black, used when no defaultValue attribute is given and when nothing
     * has been persisted yet.
     */
    private int defaultValue = 0xFF000000;

    private boolean showValueBar;
    private boolean showSaturationBar;
    private boolean showOpacityBar;

    private ImageView previewImage;

    private int pendingColor;
    private int color;

    public DataRushHoloColorPickerPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        // Each bar is shown unless the app-namespace attribute sets it to false.
        showValueBar =
                attrs.getAttributeBooleanValue(
                    "http://schemas.android.com/apk/res-auto",
                    "showValueBar",
                    true);

        showSaturationBar =
                attrs.getAttributeBooleanValue(
                        "http://schemas.android.com/apk/res-auto",
                        "showSaturationBar",
                        true);

        showOpacityBar =
                attrs.getAttributeBooleanValue(
                        "http://schemas.android.com/apk/res-auto",
                        "showOpacityBar",
                        true);

        // onGetDefaultValue and the persisted-value lookups fall back to this field.
        defaultValue =
                attrs.getAttributeIntValue(
                    "http://schemas.android.com/apk/res-auto",
                    "defaultValue",
                    0xFF000000);

        setDialogLayoutResource(R.layout.color_picker_dialog);
        setWidgetLayoutResource(R.layout.color_preview);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * toHexString includes alpha and drops leading zeros, so 0xFF336699 gives "#ff336699" but
     * 0x00336699 gives "#336699".
     */
    private String formatColor(int color) {
        return "#" + Integer.toHexString(color);
    }

    private void updatePreview() {

        // The cast expects the color_preview image to hold a GradientDrawable.
        GradientDrawable previewImageDrawable = (GradientDrawable)previewImage.getDrawable();

        // Set the color of the preview
        previewImageDrawable.setColor(color);

        // Set summary text to the color code
        setSummary(formatColor(color));
    }

    /**
     * Built from the persisted int rather than from the summary set in updatePreview, so the row
     * shows the stored color even before the dialog is used.
     */
    @Override
    public CharSequence getSummary() {
        // Format the summary using the persisted color
        return formatColor(getPersistedInt(defaultValue));
    }

    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        final ColorPicker picker = (ColorPicker) view.findViewById(R.id.colorPicker);
        ValueBar valueBar = (ValueBar) view.findViewById(R.id.colorPickerValueBar);
        SaturationBar saturationBar = (SaturationBar) view.findViewById(R.id.colorPickerSaturationBar);
        OpacityBar opacityBar = (OpacityBar) view.findViewById(R.id.colorPickerOpacityBar);

        picker.setOnColorChangedListener(this);
        // A hidden bar is set to GONE and never attached, so it has no effect on the picked color.
        if (true == showValueBar) {
            picker.addValueBar(valueBar);
        } else {
            valueBar.setVisibility(View.GONE);
        }

        if (true == showSaturationBar) {
            picker.addSaturationBar(saturationBar);
        } else {
            saturationBar.setVisibility(View.GONE);
        }

        if (true == showOpacityBar) {
            picker.addOpacityBar(opacityBar);
        } else {
            opacityBar.setVisibility(View.GONE);
        }

        // Both the new and old center start at the current color, so the user can compare a change
        // against it.
        picker.setColor(color);
        picker.setOldCenterColor(color);

        TextView tvReset = (TextView) view.findViewById(R.id.colorPickerReset);
        // The reset label is optional in the layout. It only moves the picker, and OK is still
        // needed to save the default.
        if (null != tvReset) {
            tvReset.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    picker.setColor(defaultValue);
                }
            });
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        previewImage = (ImageView)view.findViewById(R.id.colorPreviewImage);
        updatePreview();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Only OK saves, and persisting comes before updatePreview so the row and the store agree.
        if (true == positiveResult) {
            persistInt(pendingColor);
            color = pendingColor;
            updatePreview();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, defaultValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // On restore the stored int is read, with this.defaultValue as fallback. Otherwise the
        // boxed value from onGetDefaultValue is unboxed.
        if (restoreValue) {
            color = getPersistedInt(this.defaultValue);
        } else {
            color = (Integer) defaultValue;
        }
    }

    /**
     * Called while the user drags, and nothing is persisted here.
     */
    @Override
    public void onColorChanged(int newColor) {
        pendingColor = newColor;
    }

}
