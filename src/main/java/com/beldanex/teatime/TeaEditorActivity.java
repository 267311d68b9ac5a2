/*
 * Edits a single tea in an Android screen: its name, each infusion's steep time and temperature,
 * the amount with its unit and vessel volume, a note and a color. onCreate looks up the views and
 * wires the click handlers, then loadState fills the public `tea` from the launching intent's
 * extras or a saved bundle and shows one infusion. The static dialog methods work on the activity
 * passed to them, reading and changing its `tea`, `shownIndex` and `dirty` fields. showInfusion
 * and refreshInfusionViews keep the labels in step with `shownIndex`. Saving, discarding and
 * deleting run through the menu, the back key and confirmDiscard, which use TeaDatabase and end in
 * finishWithResult.
 */
package com.beldanex.teatime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import app.util.AlarmScheduler;

import app.data.AmountUnit;
import app.data.Duration;
import app.data.Infusion;
import app.data.Tea;
import app.data.TeaDatabase;
import app.data.TeaVolume;

import app.editor.listeners.ActivityActionListener;
import app.editor.listeners.CancelButtonListener;
import app.editor.listeners.CancelDialogAction;
import app.editor.listeners.CancelDialogListener;
import app.editor.listeners.ClearTextListener;
import app.editor.listeners.DashFormatter;
import app.editor.listeners.ResetAmountListener;
import app.editor.listeners.EditorAnimationListener;
import app.editor.listeners.EditorDismissListener;
import app.editor.listeners.EmptyDialogListener;
import app.editor.listeners.EnableOnAnimationEnd;
import app.editor.listeners.NameDialogClickListener;
import app.editor.listeners.NameTextWatcher;
import app.editor.listeners.QuarterCupFormatter;
import app.editor.listeners.SaveAmountListener;
import app.editor.listeners.SaveTemperatureListener;
import app.editor.listeners.SaveVolumeListener;
import app.editor.listeners.SetValueFromButton;
import app.editor.listeners.SetValueOnClick;
import app.editor.listeners.StepIncrementListener;
import app.editor.listeners.TwoDigitFormatter;
import app.editor.listeners.UnitPickerBinding;

import app.palette.ColorItem;
import app.palette.ColorPickerController;
import app.palette.ColorPickerDialog;
import app.palette.DismissOnSelectListener;
import app.palette.NegativeClickListener;
import app.palette.PaletteAdapter;
import app.palette.PositiveClickListener;
import app.palette.SelectionForwarder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog methods are static and reach the editor only through the public fields of the
 * instance handed to them, so these fields are the state they share with each other and with the
 * listener objects that receive the activity.
 */
public class TeaEditorActivity extends AppCompatActivity {

    /**
     * Always this activity; the static dialog methods use it as activity.context to inflate their
     * layouts and build their dialogs.
     */
    public final Context context = this;

    public Tea tea;
    /**
     * Restored from "isDirty" by loadState and set by the infusion add and delete handlers. When
     * it is false for an existing tea, back finishes without asking and save writes nothing.
     */
    public boolean dirty = false;
    /**
     * Position of the infusion on screen, passed to tea.infusionAt. Position 0 is the first
     * infusion, and the delete handler maps a position i to entry i - 1 of tea.infusions.
     */
    public int shownIndex;
    /**
     * Taken from "isNewTea" in the bundle. It hides the delete menu item, makes save always write,
     * and makes a confirmed discard delete the tea's rows; deleteTea resets it.
     */
    public boolean newTea = false;

    public TextView timeView;
    public TextView nameView;
    public PropertyView temperatureProperty;
    public PropertyView amountProperty;
    public PropertyView infusionProperty;
    public TextView commentView;
    public View secondDivider;
    public ImageView teaCupImage;

    public ScrollView scrollView;
    public EditText nameEdit;
    /**
     * Created and attached in onResume and detached in onPause, so the field holds the watcher
     * currently on nameEdit and no second watcher piles up after a pause and resume.
     */
    public NameTextWatcher nameWatcher;
    public Button timeButton;
    public Button temperatureButton;
    public Button amountButton;
    public Button commentButton;

    public Button addInfusionButton;
    public View infusionLayout;
    public View infusionBar;
    public View infusionDivider;
    public TextView infusionHeaderText;
    public ImageView previousInfusionButton;
    public ImageView nextInfusionButton;
    public ImageView addInfusionImage;
    public ImageView deleteInfusionImage;
    public ImageView colorImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before any findViewById call below, otherwise every lookup
        // returns null.
        setContentView(R.layout.tea_editor);

        setSupportActionBar((Toolbar) findViewById(R.id.compat_action_bar));
        // getSupportActionBar is non-null here because the toolbar was just installed. The up
        // arrow reaches onOptionsItemSelected as android.R.id.home and goes to confirmDiscard.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        timeView = findViewById(R.id.time);
        nameView = findViewById(R.id.name);
        temperatureProperty = findViewById(R.id.propTemperature);
        amountProperty = findViewById(R.id.propAmount);
        infusionProperty = findViewById(R.id.propInfusion);
        commentView = findViewById(R.id.textComment);
        teaCupImage = findViewById(R.id.ivTeaCup);

        // Both property dividers get the same width of 12 converted by AlarmScheduler.dpToPx.
        int dividerWidth = AlarmScheduler.dpToPx(12, this);
        View divider = findViewById(R.id.propDividerAfterFirstProperty);
        ViewGroup.LayoutParams lp = divider.getLayoutParams();
        lp.width = dividerWidth;
        divider.setLayoutParams(lp);
        secondDivider = findViewById(R.id.propDividerAfterSecondProperty);
        lp = secondDivider.getLayoutParams();
        lp.width = dividerWidth;
        secondDivider.setLayoutParams(lp);

        scrollView = findViewById(R.id.scrollViewEditFields);
        nameEdit = findViewById(R.id.editorEditName);
        timeButton = findViewById(R.id.btnEditTime);
        temperatureButton = findViewById(R.id.btnEditTemperature);
        amountButton = findViewById(R.id.btnEditAmount);
        commentButton = findViewById(R.id.btnEditComment);

        addInfusionButton = findViewById(R.id.btnAddInfusion);
        infusionLayout = findViewById(R.id.layoutInfusion);
        infusionBar = findViewById(R.id.viewInfusionBar);
        infusionDivider = findViewById(R.id.dividerInfusionArea);
        infusionHeaderText = findViewById(R.id.viewInfusionHeaderText);
        previousInfusionButton = findViewById(R.id.viewPreviousInfusion);
        nextInfusionButton = findViewById(R.id.viewNextInfusion);
        addInfusionImage = findViewById(R.id.viewAddInfusion);
        deleteInfusionImage = findViewById(R.id.viewDeleteInfusion);
        colorImage = findViewById(R.id.viewSelectColor);

        // The color swatch and the tea cup image open the same color dialog.
        this.colorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorDialog(TeaEditorActivity.this);
            }
        });

        // A fresh Tea is set before loadState because loadState leaves tea as it is when the
        // intent has no extras, yet still calls showInfusion, which reads tea.infusionCount().
        // loadState also writes into views, so it has to run after all the lookups above.
        this.tea = new Tea();
        loadState(getIntent().getExtras());

        this.timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog(TeaEditorActivity.this);
            }
        });

        this.temperatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperatureDialog(TeaEditorActivity.this);
            }
        });

        this.amountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAmountDialog(TeaEditorActivity.this);
            }
        });

        this.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog(TeaEditorActivity.this);
            }
        });

        this.teaCupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog(TeaEditorActivity.this);
            }
        });

        this.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scroll to top
                scrollView.scrollTo(0, 0);

                // The keyboard request below is made for nameEdit, so nameEdit takes focus first
                // for the request to apply to it.
                nameEdit.requestFocus();

                // Show keyboard
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(nameEdit, 0);
            }
        });

        this.timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog(TeaEditorActivity.this);
            }
        });

        this.temperatureProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperatureDialog(TeaEditorActivity.this);
            }
        });

        this.amountProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAmountDialog(TeaEditorActivity.this);
            }
        });

        this.infusionProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the next infusion and wraps to the first after the last. With three
                // infusions at index 2, index becomes 3, which is past 2, so index 0 is shown.
                int index = shownIndex + 1;
                if (index > tea.infusionCount() - 1)
                    index = 0;
                showInfusion(index, true);
            }
        });

        this.commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog(TeaEditorActivity.this);
            }
        });

        this.addInfusionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addInfusion appends a copy and shows it; dirty is set here because addInfusion
                // does not set it itself.
                addInfusion(TeaEditorActivity.this);
                dirty = true;
            }
        });

        this.previousInfusionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshInfusionViews disables this button at index 0 and the next button at the
                // last index.
                showInfusion(shownIndex - 1, true);
            }
        });

        this.nextInfusionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfusion(shownIndex + 1, true);
            }
        });

        this.addInfusionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addInfusion(TeaEditorActivity.this);
                dirty = true;
            }
        });

        // refreshInfusionViews keeps this icon invisible at index 0, where there is no entry
        // shownIndex - 1 in tea.infusions.
        this.deleteInfusionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list of additional infusions starts with the second infusion
                tea.infusions.remove(shownIndex - 1);
                // After the removal the count is one lower, and min keeps the index in range.
                // Showing index 2 of three removes infusions[1] and shows min(2, 1) = 1, the new
                // last infusion. Showing index 1 of three removes infusions[0] and stays at 1,
                // which now holds the former third infusion.
                showInfusion(Math.min(shownIndex, tea.infusionCount() - 1), true);
                dirty = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The watcher gets this activity and is attached only while the activity is resumed;
        // onPause removes this same instance.
        nameWatcher = new NameTextWatcher(this);
        nameEdit.addTextChangedListener(nameWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();

        nameEdit.removeTextChangedListener(nameWatcher);

        // Closes the keyboard when the editor leaves the foreground, starting from whatever view
        // has focus.
        hideKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The time label and the time button show the same formatted duration of the infusion at
     * shownIndex. refreshInfusionViews calls this each time it runs.
     */
    public final void updateTimeTexts() {
        timeView.setText(tea.formatInfusionDuration(false, this.shownIndex));
        timeButton.setText(tea.formatInfusionDuration(false, this.shownIndex));
    }

    /**
     * refreshPropertyTexts runs first, so the temperature and amount property labels are updated
     * together with the button.
     */
    public final void updateTemperatureButton() {
        refreshPropertyTexts();
        temperatureButton.setText(AlarmScheduler.formatTemperature(getApplicationContext(), tea.infusionAt(this.shownIndex).temperature, true));
    }

    /**
     * Fills three pickers with the shown infusion's duration and sets up four quick buttons for
     * the seconds. Nothing is written back until OK, whose listener receives the three pickers.
     */
    public static void showTimeDialog(TeaEditorActivity activity) {
        LayoutInflater li = LayoutInflater.from(activity.context);
        View dialogView = li.inflate(R.layout.edit_steep_time_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.context);
        alertDialogBuilder.setView(dialogView);

        final NumberPicker npHours = dialogView.findViewById(R.id.npHours);
        final NumberPicker npMinutes = dialogView.findViewById(R.id.npMinutes);
        final NumberPicker npSeconds = dialogView.findViewById(R.id.npSeconds);

        // Hours range from 0 to 23, and minutes and seconds from 0 to 59; one TwoDigitFormatter is
        // shared by all three pickers.
        npHours.setMaxValue(23);
        npHours.setMinValue(0);
        npMinutes.setMaxValue(59);
        npMinutes.setMinValue(0);
        npSeconds.setMaxValue(59);
        npSeconds.setMinValue(0);

        // Each picker gets its divider tinted and its input filters removed through the two
        // reflection helpers near the end of the class.
        activity.tintPickerDivider(npHours);
        activity.clearPickerInputFilter(npHours);
        activity.tintPickerDivider(npMinutes);
        activity.clearPickerInputFilter(npMinutes);
        activity.tintPickerDivider(npSeconds);
        activity.clearPickerInputFilter(npSeconds);

        TwoDigitFormatter df = new TwoDigitFormatter(activity);
        npHours.setFormatter(df);
        npMinutes.setFormatter(df);
        npSeconds.setFormatter(df);

        // A negative stored duration is raised to 0 before Duration splits it into the hours,
        // minutes and seconds for the pickers.
        int secondsStored = Math.max(0, (int) activity.tea.infusionAt(activity.shownIndex).duration.seconds);
        Duration duration = new Duration(secondsStored);

        npHours.setValue(duration.getHours());
        npMinutes.setValue(duration.getMinutes());
        npSeconds.setValue(duration.getSeconds());

        // Adjust bottom buttons
        List<Button> quickButtons = new ArrayList<Button>();
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue1));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue2));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue3));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue4));

        for (int i = 0; i < quickButtons.size(); i++) {
            // The buttons count down in steps of 15. For i = 0 to 3 they hold 45, 30, 15 and 0
            // seconds, labelled "45", "30", "15" and "00", and each one sets only the seconds
            // picker.
            int secondsToSet = 15 * (quickButtons.size() - 1 - i);
            Button btn = quickButtons.get(i);
            btn.setText(String.format("%02d", secondsToSet));
            btn.setOnClickListener(new SetValueOnClick(activity, npSeconds, secondsToSet));
            btn.setVisibility(View.VISIBLE);
        }

        // The OK listener receives all three pickers, so their values are read only when OK is
        // pressed.
        alertDialogBuilder
                .setPositiveButton(R.string.ok, new SaveAmountListener(activity, npHours, npMinutes, npSeconds))
                .setNegativeButton(R.string.cancel,new CancelDialogListener(activity));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Appends a copy of the shown infusion to the end of tea.infusions, whichever position is
     * shown, then animates to the new last index. The caller sets dirty.
     */
    public static void addInfusion(TeaEditorActivity activity) {
        Tea tea = activity.tea;
        List<Infusion> infusions = tea.infusions;
        Infusion current = tea.infusionAt(activity.shownIndex);

        // Copy the currently shown infusion
        Infusion copy = new Infusion();
        // A new Duration is built from the seconds, so the copy does not share a Duration object
        // with the infusion it came from.
        copy.duration = new Duration(current.duration.seconds);
        copy.temperature = current.temperature;
        infusions.add(copy);

        activity.showInfusion(activity.tea.infusionCount() - 1, true);
    }

    /**
     * Shows the shown infusion's temperature in a picker on the user's scale. Up to four quick
     * buttons offer temperatures already stored on teas in the database.
     */
    public static void showTemperatureDialog(TeaEditorActivity activity) {
        Context context = activity.context;
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.edit_temperature_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dialogView);

        final NumberPicker npTemperature = dialogView.findViewById(R.id.npTemperature);
        TextView tvUnit = dialogView.findViewById(R.id.tvTemperatureUnit);

        int maxTemp, minTemp;
        // Stored temperatures are in kelvin, as the conversions below show. For example, 353.15 K
        // gives round(353.15 - 273.15) = 80 °C, or round(353.15 × 1.8 - 459.67) = 176 °F.
        double temperatureStored = activity.tea.infusionAt(activity.shownIndex).temperature;

        // Temperature unit conversion into °C (for displaying)
        int shownTemperature = (int) Math.round(temperatureStored - 273.15);

        if (!AlarmScheduler.usesFahrenheit(activity)) {
            minTemp = 50;
            maxTemp = 100;
        } else {
            minTemp = 122;
            maxTemp = 212;

            // Possibly convert into Fahrenheit (for displaying)
            tvUnit.setText(R.string.abbr_deg_fahrenheit);
            shownTemperature = (int) Math.round(temperatureStored * 1.8 - 459.67);
        }

        // The picker reaches one value below the scale's range, 49 °C or 121 °F. That extra value
        // is also given to DashFormatter and to SaveTemperatureListener.
        npTemperature.setFormatter(new DashFormatter(activity, minTemp-1));
        npTemperature.setMaxValue(maxTemp);
        npTemperature.setMinValue(minTemp-1);

        // Out-of-range temperatures are clamped. A stored 0 K shows as -273 °C and lands on the
        // extra lowest value, while anything above 100 °C lands on 100.
        if (shownTemperature < minTemp)
            npTemperature.setValue(minTemp -1);
        else if (shownTemperature > maxTemp)
            npTemperature.setValue(maxTemp);
        else
            npTemperature.setValue(shownTemperature);

        activity.tintPickerDivider(npTemperature);
        activity.clearPickerInputFilter(npTemperature);

        // Adjust bottom buttons
        List<Button> quickButtons = new ArrayList<Button>();
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue1));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue2));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue3));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue4));

        // get recent values
        Context ctx = activity.getApplicationContext();
        // Opens the database directly through its helper rather than through TeaDatabase.open, and
        // closes the helper once the buttons are filled.
        TeaDatabase.TeaDbHelper dbHelper = new TeaDatabase.TeaDbHelper(ctx, "DB_TEA");
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Groups the TEA rows by temperature and sorts the distinct values highest first. The
        // limit is "4" because there are four quick buttons.
        String groupBy = "temperature";
        String having = null;
        String orderBy = "temperature DESC";
        String limit = quickButtons.size() >= 0 ? String.valueOf(quickButtons.size()) : null;

        String[] cols = new String[2];
        cols[0] = "temperature";
        cols[1] = "COUNT(temperature)";

        String selection = null;
        String[] selectionArgs = null;
        Cursor c = db.query("TEA", cols, selection, selectionArgs, groupBy, having, orderBy, limit);

        // Only positive kelvin values fill a button, taking the buttons in order. Because at most
        // four rows come back, buttIndex never goes past the last button, and buttons left over
        // are not changed here.
        int buttIndex = 0;
        double tempInKelvin;
        while (c.moveToNext()) {
            tempInKelvin = c.getDouble(c.getColumnIndex("temperature"));
            if (tempInKelvin > 0) {
                // valid
                Button btn = quickButtons.get(buttIndex);
                btn.setText(AlarmScheduler.formatTemperature(activity.getApplicationContext(), tempInKelvin, false));
                btn.setOnClickListener(new SetValueFromButton(activity, npTemperature, btn));
                btn.setVisibility(View.VISIBLE);
                buttIndex++;
            }
        }
        c.close();
        try {
            dbHelper.close();
        } catch (Exception ignore) {
        }

        alertDialogBuilder
                .setPositiveButton(R.string.ok, new SaveTemperatureListener(activity, npTemperature, minTemp - 1))
                .setNegativeButton(R.string.cancel, new CancelButtonListener(activity));

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds pickers for amount, amount unit and vessel volume, plus four step buttons. The volume
     * list is reloaded from TEA_VOLUMES into ShownVolumes.volumes on every call.
     */
    public static void showAmountDialog(TeaEditorActivity activity) {
        Context context = activity.context;
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.edit_amount_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(dialogView);

        final NumberPicker npAmountPicker = dialogView.findViewById(R.id.npAmountOfTea);

        // Get stored amount
        int maxAmount = 400;
        int minAmount = 0;
        // The amount picker counts quarter steps. An amountPerLiter of 2.5 gives 10, and the cast
        // truncates, so 2.6 gives 10.4 and then 10. The range of 0 to 400 covers amounts up to
        // 100.
        int amountSelected = (int) (activity.tea.amountPerLiter * 4.0);

        // Set formatter
        npAmountPicker.setFormatter(new QuarterCupFormatter(activity, minAmount));
        npAmountPicker.setMaxValue(maxAmount);
        // The picker starts at 0 for any value below 1, including negatives, and at 400 for any
        // value above 400.
        npAmountPicker.setMinValue(minAmount);

        // Select value
        if (amountSelected < minAmount + 1)
            npAmountPicker.setValue(minAmount);
        else if (amountSelected > maxAmount)
            npAmountPicker.setValue(maxAmount);
        else
            npAmountPicker.setValue(amountSelected);

        activity.tintPickerDivider(npAmountPicker);
        activity.clearPickerInputFilter(npAmountPicker);

        UnitPickerBinding volUnitBind;

        // Unit input
        int unitMinVal = 1;
        AmountUnit lastUsedUnit = activity.tea.amountUnit; // fetch currently used unit

        NumberPicker npUnitInput = dialogView.findViewById(R.id.npAmountOfTeaUnit);

        // Maximum is number of different units, according to enum.
        int numUnits = AmountUnit.values().length;

        // If unit is missing, fall back to default in settings
        int unitCode = lastUsedUnit.code;
        // A unit code below 1 counts as missing. Code 0 is never offered in the unit picker.
        if (unitCode < unitMinVal) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            unitCode = AlarmScheduler.readAmountUnitCode(prefs);
        }

        // The picker spans codes 1 to numUnits - 1, one fewer than the enum's size. With four
        // constants it offers codes 1 to 3, labelled by unitStrings[0] to unitStrings[2], which
        // gives one label per picker value as setDisplayedValues needs.
        npUnitInput.setMaxValue(numUnits-1);
        npUnitInput.setMinValue(unitMinVal);

        // Getting appropriate texts for units
        String[] unitStrings = new String[numUnits-1];
        for (int unitVal = unitMinVal; unitVal <= numUnits-1; unitVal++)
            unitStrings[unitVal-1] = AlarmScheduler.formatAmountUnit(activity.context, AmountUnit.fromCode(unitVal), false);

        npUnitInput.setDisplayedValues(unitStrings);

        // A code outside 1 to numUnits - 1, as may come from the preferences, is clamped into the
        // picker's range.
        if (unitCode < unitMinVal)
            npUnitInput.setValue(unitMinVal);
        else if (unitCode > numUnits-1)
            npUnitInput.setValue(numUnits-1);
        else
            npUnitInput.setValue(unitCode);

        activity.tintPickerDivider(npUnitInput);
        activity.clearPickerInputFilter(npUnitInput);

        // Volume input (picker, database)

        // Adapter
        NumberPicker pickVolume = dialogView.findViewById(R.id.npTeaVolume);
        volUnitBind = new UnitPickerBinding(activity, pickVolume);

        // Get from db
        ShownVolumes.volumes.clear();
        Context ctx = volUnitBind.activity.getApplicationContext();
        TeaDatabase.TeaDbHelper dbHelper = new TeaDatabase.TeaDbHelper(ctx, "DB_TEA");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<TeaVolume> shownVolumes = ShownVolumes.volumes;
        // The shared list was just cleared. Rows are gathered here and added in one step after the
        // cursor is closed, so the list ends up holding exactly this query's rows.
        List<TeaVolume> fetchedVolumes = new ArrayList<TeaVolume>();
        Cursor c = db.query("TEA_VOLUMES", Tea.VolumeColumns.columns, null, null, null, null, null);
        while (c.moveToNext()) {
            int volumeId = c.getInt(c.getColumnIndex("_id"));
            String volumeName = c.getString(c.getColumnIndex("volume_name"));
            double litres = c.getDouble(c.getColumnIndex("volume_l"));
            TeaVolume teaVol = new TeaVolume(volumeId);
            teaVol.name = volumeName;
            // The two predefined volumes depend on the volume unit setting
            boolean usVolumes = AlarmScheduler.useUsUnits(dbHelper.context);
            // Volumes of type 1 and type 2 ignore their stored litres and take fixed values chosen
            // by the US units setting: 1.02 or 1.0 for type 1, and 0.24 or 0.25 for type 2. Any
            // other type keeps its volume_l.
            if (teaVol.type != 1) {
                if (teaVol.type == 2) {
                    litres = usVolumes ? 0.24 : 0.25;
                }
            } else {
                litres = usVolumes ? 1.02 : 1.0;
            }
            teaVol.litres = litres;
            fetchedVolumes.add(teaVol);
        }
        c.close();
        shownVolumes.addAll(fetchedVolumes);
        try {
            dbHelper.close();
        } catch (Exception ignore) {
        }

        // Get min/max
        int volSpinnerIndex = ShownVolumes.volumes.size()-1;
        TeaEditorActivity boundActivity = volUnitBind.activity;
        int volSelected = boundActivity.tea.volumeId;
        // A volume id of 0 means the tea has none. The last used volume id is then read from the
        // default preferences, with 1 as the default.
        if (volSelected == 0) {
            volSelected = PreferenceManager.getDefaultSharedPreferences(boundActivity.getApplicationContext())
                    .getInt("pref_key_volume_id_last_used", 1);
        }

        // Init volume picker

        // Map id to picker index
        int maps_to_index = 0;
        // The selected value is compared with each volume's type, not its id, and the first match
        // wins. With no match the picker starts at index 0.
        for (int i = 0; i < ShownVolumes.volumes.size(); i++) {
            if (volSelected == ShownVolumes.volumes.get(i).type) {
                maps_to_index = i;
                break;
            }
        }

        volUnitBind.picker.setMaxValue(volSpinnerIndex);
        volUnitBind.picker.setMinValue(0);

        // Get appropriate strings for picker
        String[] volumeStrings = new String[ShownVolumes.volumes.size()];
        for (int i = 0; i < ShownVolumes.volumes.size(); i++) {
            TeaVolume teaVol = ShownVolumes.volumes.get(i);
            // Type 1 volumes are labelled with their formatted litres, and all other volumes with
            // their abbreviation.
            if (teaVol.type == 1) {
                volumeStrings[i] = AlarmScheduler.formatVolume(volUnitBind.activity.getApplicationContext(), teaVol.litres, true, true, true);
            } else
                volumeStrings[i] = teaVol.getAbbreviation(volUnitBind.activity.getApplicationContext());
        }

        volUnitBind.picker.setDisplayedValues(volumeStrings);
        if (maps_to_index < 0)
            volUnitBind.picker.setValue(0);
        else if (maps_to_index > volSpinnerIndex)
            volUnitBind.picker.setValue(volSpinnerIndex);
        else
            volUnitBind.picker.setValue(maps_to_index);

        volUnitBind.activity.tintPickerDivider(volUnitBind.picker);
        volUnitBind.activity.clearPickerInputFilter(volUnitBind.picker);

        // Adjust bottom buttons
        List<Button> quickButtons = new ArrayList<Button>();
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue1));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue2));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue3));
        quickButtons.add(dialogView.findViewById(R.id.btnQuickPickValue4));

        // The four buttons step the amount picker by +10, +5, -5 and -10. The pattern "+0;-#"
        // labels them "+10", "+5", "-5" and "-10".
        float[] values = {10.0F, 5.0F, -5.0F, -10.0F};
        DecimalFormat amountButFormat = new DecimalFormat("+0;-#");
        for (int i = 0; i < quickButtons.size(); i++) {
            float valToAdd = values[i];
            Button btn = quickButtons.get(i);
            btn.setText(amountButFormat.format(valToAdd));
            btn.setOnClickListener(new StepIncrementListener(activity, npAmountPicker, valToAdd));
            btn.setVisibility(View.VISIBLE);
        }

        // Ok/ Cancel Buttons / Listener
        alertDialogBuilder
                .setPositiveButton(R.string.ok, new SaveVolumeListener(activity, npAmountPicker, npUnitInput, volUnitBind, pickVolume))
                .setNegativeButton(R.string.cancel, new CancelDialogAction(activity));
        // The OK listener set above receives the amount picker, the unit picker, the binding and
        // the volume picker, so all three choices are read only when OK is pressed.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Edits the tea's note in a multi-line text field that starts with the current note.
     */
    public static void showNoteDialog(TeaEditorActivity activity) {

        Context context = activity.context;
        LayoutInflater li = LayoutInflater.from(context);
        View dialogView = li.inflate(R.layout.edit_note_dialog, null);

        EditText userInput = dialogView.findViewById(R.id.userInputNote);

        // Makes input multi line
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        userInput.setSingleLine(false);

        // A note that is null or only whitespace counts as absent and leaves the field empty.
        if (activity.tea.comment != null && !activity.tea.comment.trim().isEmpty()) {
            // currently specified -> insert
            userInput.setText(activity.tea.comment);
        }

        AlertDialog.Builder alertDialogBuilder = (new AlertDialog.Builder(context))
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new NameDialogClickListener(activity, userInput))
                .setNegativeButton(R.string.cancel, new ClearTextListener(activity, userInput));

        AlertDialog dialog = alertDialogBuilder.create();

        // The dismiss listener is attached only on API level 17 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.setOnDismissListener(new EditorDismissListener(activity, userInput));
        }

        dialog.show();
    }

    /**
     * Builds and shows a color palette dialog through a ColorPickerController, with the tea's
     * color preselected. A chosen color goes to an ActivityActionListener that holds this activity
     * and the current color.
     */
    public static void showColorDialog(TeaEditorActivity activity) {
        int currentColor = activity.tea.color;

        ColorPickerController colorController = new ColorPickerController(activity);

        // Round color buttons, preselect the current color and choose on tap
        colorController.roundButtons = true;
        colorController.initialColor = activity.tea.color;
        ActivityActionListener listener = new ActivityActionListener(activity, currentColor);
        // With fastChooser set and the bottom button row hidden, the adapter further down is built
        // with the listener and a SelectionForwarder.
        colorController.fastChooser = true;
        colorController.buttonsLayout.setVisibility(View.GONE);
        colorController.listener = listener;
        colorController.dismissDialog();

        // The dialog is built on the activity held by the controller's weak reference. When that
        // reference or the activity it points to is gone, the method returns without showing
        // anything.
        WeakReference<Activity> activityRef = colorController.activityRef;
        if (activityRef == null) {
            return;
        }
        Activity hostActivity = activityRef.get();
        if (hostActivity == null) {
            return;
        }

        // Fall back to the default palette
        ArrayList<ColorItem> colors = colorController.colors;
        if (colors == null || colors.isEmpty()) {
            WeakReference<Activity> contextRef = colorController.activityRef;
            if (contextRef != null) {
                Context ctx = contextRef.get();
                if (ctx != null) {
                    // Without controller colors, the palette comes from the default_colors array
                    // resource. Each entry is read as a color, with 0 as the fallback, and none
                    // starts out selected.
                    colorController.styledAttributes = ctx.getResources().obtainTypedArray(R.array.default_colors);
                    colorController.colors = new ArrayList<>();
                    for (int i = 0; i < colorController.styledAttributes.length(); i++) {
                        colorController.colors.add(new ColorItem(colorController.styledAttributes.getColor(i, 0), false));
                    }
                }
            }
        }

        TextView titleView = (AppCompatTextView) colorController.rootView.findViewById(R.id.title);
        String title = colorController.titleText;
        // A title, when one is set, replaces the title text and gets 0 dp padding on all sides.
        if (title != null) {
            titleView.setText(title);
            float padding = 0;
            titleView.setPadding(AlarmScheduler.dpToPx(padding, hostActivity), AlarmScheduler.dpToPx(padding, hostActivity),
                    AlarmScheduler.dpToPx(padding, hostActivity), AlarmScheduler.dpToPx(padding, hostActivity));
        }

        // The controller keeps the new dialog only through a weak reference, and the grid uses the
        // controller's column count.
        colorController.dialogRef = new WeakReference<>(new ColorPickerDialog(hostActivity, colorController.rootView));
        GridLayoutManager manager = new GridLayoutManager(hostActivity, colorController.numColumns);
        colorController.paletteView.setLayoutManager(manager);

        PaletteAdapter adapter;
        // fastChooser was set to true above, so the first branch is the one taken in this method.
        if (colorController.fastChooser) {
            adapter = new PaletteAdapter(colorController.colors, colorController.listener, new SelectionForwarder(colorController));
        } else {
            adapter = new PaletteAdapter(colorController.colors, new DismissOnSelectListener(colorController));
        }
        colorController.adapter = adapter;
        colorController.paletteView.setAdapter(adapter);

        // The margins are converted from dp to pixels and copied to the adapter only when at least
        // one of the four is non-zero.
        if (colorController.marginBottom != 0 || colorController.marginLeft != 0
                || colorController.marginTop != 0 || colorController.marginRight != 0) {
            PaletteAdapter marginAdapter = colorController.adapter;
            int left = AlarmScheduler.dpToPx(colorController.marginLeft, hostActivity);
            int right = AlarmScheduler.dpToPx(colorController.marginRight, hostActivity);
            int top = AlarmScheduler.dpToPx(colorController.marginTop, hostActivity);
            int bottom = AlarmScheduler.dpToPx(colorController.marginBottom, hostActivity);
            marginAdapter.marginLeft = left;
            marginAdapter.marginTop = top;
            marginAdapter.marginRight = right;
            marginAdapter.marginBottom = bottom;
        }

        // roundButtons was set to true above, so the adapter gets the round button background.
        if (colorController.roundButtons) {
            colorController.buttonDrawable = R.drawable.round_button;
        }
        int buttonDrawable = colorController.buttonDrawable;
        if (buttonDrawable != 0) {
            colorController.adapter.backgroundRes = buttonDrawable;
        }

        // Mark the preselected color
        int defaultColor = colorController.initialColor;
        // A color of 0 skips preselection. Otherwise every palette entry with the tea's color is
        // marked, and if several match, selectedPosition and selectedColor end at the last one.
        if (defaultColor != 0) {
            PaletteAdapter selectionAdapter = colorController.adapter;
            for (int i = 0; i < selectionAdapter.colors.size(); i++) {
                ColorItem item = selectionAdapter.colors.get(i);
                if (item.color == defaultColor) {
                    item.selected = true;
                    selectionAdapter.selectedPosition = i;
                    selectionAdapter.selectedColor = item.color;
                    selectionAdapter.notifyItemChanged(i);
                }
            }
        }

        colorController.positiveButton.setText(colorController.okText);
        colorController.negativeButton.setText(colorController.cancelText);
        colorController.positiveButton.setOnClickListener(new PositiveClickListener(colorController));
        colorController.negativeButton.setOnClickListener(new NegativeClickListener(colorController));

        // The dialog is shown only while its weak reference still holds it and the host activity
        // is not finishing.
        WeakReference<ColorPickerDialog> dialogRef = colorController.dialogRef;
        if (dialogRef != null) {
            Dialog dialog = dialogRef.get();
            if (dialog != null && !hostActivity.isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * This method and hideKeyboardFor are static entry points that forward to the matching
     * instance methods of the given activity.
     */
    public static void refreshInfusionViewsFor(TeaEditorActivity activity) {
        activity.refreshInfusionViews();
    }

    public static void hideKeyboardFor(TeaEditorActivity activity, View view) {
        activity.hideKeyboardFrom(view);
    }

    /**
     * Leaves the editor on back or up. With no changes to an existing tea it finishes at once with
     * RESULT_CANCELED; otherwise it asks first, and only the positive button finishes.
     */
    public final void confirmDiscard() {

        if (! (dirty || newTea)) {
            // No unsaved changes
            this.dirty = false;
            finishWithResult(RESULT_CANCELED);
        } else {
            // Unsaved changes

            DialogInterface.OnClickListener discardListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dirty = false;
                            int retVal = Activity.RESULT_CANCELED;

                            // Discarding a new tea removes its rows and returns result code 3
                            // instead of RESULT_CANCELED. For an existing tea, the edits are
                            // dropped because nothing is written.
                            if (newTea) {
                                // Delete tea from db
                                deleteTea();
                                retVal = 3;
                            }

                            finishWithResult(retVal);
                        }
                    };

            DialogInterface.OnClickListener noDiscardListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    };

            AlertDialog alertDialog = (new AlertDialog.Builder(this))
                    .setTitle(newTea ? R.string.confirm_discard_new_tea_caption : R.string.confirm_discard_caption)
                    .setPositiveButton(R.string.discard, discardListener)
                    .setNegativeButton(R.string.cancel, noDiscardListener)
                    .create();

            alertDialog.show();
        }
    }

    /**
     * Close this activity with given status, passing back the tea id
     */
    public final void finishWithResult(int status) {

        // The caller receives the tea's id under "id" together with the status; after a fresh
        // insert this is the new row id.
        Bundle conData = new Bundle();
        conData.putLong("id", tea.teaId);
        Intent retIntent = new Intent();
        retIntent.putExtras(conData);
        
        setResult(status, retIntent);
        finish();    	
    }

    /**
     * Removes the tea's TEA row and its TEA_ADDITIONAL_INFUSIONS rows. It keeps its TEA_STATISTICS
     * rows but sets their tea_id to -1, then clears newTea so the tea is no longer handled as new.
     */
    public final void deleteTea() {
        // Get access to table
        Context ctx = getApplicationContext();
        TeaDatabase.TeaDbHelper dbHelper = new TeaDatabase.TeaDbHelper(ctx, "DB_TEA");
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Delete tea itself
        final String whereClauseTeaId = "_id=?";
        // One argument array serves all three statements because each where clause has a single
        // placeholder for the tea id.
        final String[] whereTeaIdArgs = {String.valueOf(tea.teaId)};

        db.delete("TEA", whereClauseTeaId, whereTeaIdArgs);

        // Delete associated infusions
        final String whereClauseTeaIdforInfusions = "tea_id=?";

        db.delete("TEA_ADDITIONAL_INFUSIONS", whereClauseTeaIdforInfusions, whereTeaIdArgs);

        // Unlink associated statistics
        final String whereClauseStatistics = "tea_id=?";

        // Create col/val pairs to update
        ContentValues updateValues = new ContentValues();
        updateValues.put("tea_id", -1);
        db.update("TEA_STATISTICS", updateValues, whereClauseStatistics, whereTeaIdArgs);

        try {
            dbHelper.close();
        } catch (Exception ignore) {
        }

        this.newTea = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tea_editor, menu);

        // A new tea has no delete entry: the item is both hidden and disabled.
        if (newTea) {
            MenuItem item = menu.findItem(R.id.menu_delete_tea);
            item.setVisible(false);
            item.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed and passed to confirmDiscard, which decides whether to ask.
        // Other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                confirmDiscard();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmDiscard();
                return true;
            case R.id.menu_save:
                // Manually: we set to dirty if the user clicks on save but
                // hasn't clicked on anything and this is a new tea
                if (!this.dirty && this.newTea)
                    this.dirty = true;

                // A new tea was marked dirty just above, so a new tea always takes this writing
                // branch. Before writing, an empty name is replaced by the default name, so the
                // stored name is never empty.
                if (this.dirty) {
                    // Write to db
                    if (TextUtils.isEmpty(tea.name))
                        tea.name = tea.nameOrDefault(this);

                    TeaDatabase db = new TeaDatabase(this.getApplicationContext());
                    db.open();
                    // A positive teaId means the tea already has a row, which is updated in place;
                    // otherwise a new row is inserted.
                    if (tea.teaId > 0) {
                        db.updateTea(tea);
                    } else {
                        // Insert into database, shifting the manual sort order of the others up
                        db.database.execSQL("UPDATE TEA SET manual_sort_order=manual_sort_order+1");
                        ContentValues values = new ContentValues();
                        db.writeValues(tea, values);
                        // insert returns the new row id, or -1 when the insert fails, as
                        // SQLiteDatabase specifies.
                        long id = tea.teaId = db.database.insert("TEA", null, values);
                        // tea.teaId already holds the new row id when the infusions are written.
                        db.writeInfusions(tea);
                        tea.teaId = id;
                    }
                    db.close();
                } else if (this.newTea) {
                    // If the user saves, but there is nothing, and no changes have been made,
                    // then this should be treated as "delete" operation
                    deleteTea();
                }

                // Result codes of the save path: RESULT_FIRST_USER when an existing tea had no
                // changes, 2 for a saved existing tea and 4 for a saved new tea.
                int status = Activity.RESULT_FIRST_USER;

                // For example, a new tea saved untouched is marked dirty, inserted, has its
                // defaults persisted and finishes with 4, since newTea stays true after the
                // insert. An existing tea with no edits skips this block and finishes with
                // RESULT_FIRST_USER. Defaults are persisted only when dirty is set.
                if (this.dirty || this.newTea) {
                    // Store defaults in settings
                    if (dirty)
                        AlarmScheduler.persistDefaults(this.getApplicationContext());
                    this.dirty = false;

                    status = this.newTea ? 4 : 2;
                }

                finishWithResult(status);
                return true;
            case R.id.menu_delete_tea:
                // The database is not opened here. ResetAmountListener receives it and runs only
                // after confirmation.
                final TeaDatabase db = new TeaDatabase(this.getApplicationContext());

                (new AlertDialog.Builder(this))
                        .setTitle(tea.nameOrDefault(getApplicationContext()))
                        .setIcon(R.drawable.ic_delete_black_24dp)
                        .setMessage(R.string.confirm_delete_description)
                        .setPositiveButton(R.string.ok,new ResetAmountListener(this, db))
                        .setNegativeButton(R.string.cancel,new EmptyDialogListener(this))
                        .show();
                return true;
        }
    	
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the note as plain text. When the note is null or only whitespace, it returns an
     * italic placeholder built from the string resource through HTML, passing the legacy mode flag
     * from API 24 on and using the one-argument fromHtml on older versions.
     */
    public final CharSequence getCommentText() {
        String comment = !(tea.comment == null || tea.comment.trim().isEmpty()) ? this.tea.comment : null;
        if (comment == null) {
            String html = "<i>" + getResources().getText(R.string.tea_comment_display_not_defined) + "</i>";
            Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
            return new SpannableString(spanned);
        }

        return comment;
    }

    /**
     * Fills the editor from a bundle: the intent extras when called from onCreate, or the saved
     * state when called from onRestoreInstanceState. With a null bundle, only the title and the
     * infusion display are set, on the tea already present.
     */
    public final void loadState(Bundle savedInstanceState) {
        long id = -1;
        Bundle extras = savedInstanceState;
        int startInfusion = 0;

        if (extras != null) {
            id = extras.getLong("id", -1);
            this.newTea = savedInstanceState.getBoolean("isNewTea", false);
            this.dirty = savedInstanceState.getBoolean("isDirty", false);

            // fetch reference to timing data (if any)
            boolean hasTimerData = savedInstanceState.getBoolean("isDataFromTeaTimeActivity", false);

            // An existing tea is read from the database by id. A new tea, or one without an id,
            // starts as a fresh Tea, and the bundle's values are then applied to it.
            if (!this.newTea && id > -1) {
                TeaDatabase db = new TeaDatabase(this.getApplicationContext());
                db.open();

                tea = db.getTea(id);
                db.close();
            } else {
                tea = new Tea();
            }

            // Initialize temporarily
            int justNowTempHour = tea.hours;
            int justNowTempMinute = tea.minutes;
            int justNowTempSecond = tea.seconds;
            startInfusion = tea.selectedInfusionIdx;

            // The timing fields captured above are what the block below puts back after this
            // restore.
            tea.restoreFromBundle(extras, getApplicationContext());

            // Restore timing info
            if (hasTimerData && tea.teaId > -1) {
                // When the bundle carries timing data, hours, minutes and seconds go back to the
                // values held before the restore. The flag is then removed from the bundle, so a
                // later loadState on the same bundle does not repeat this.
                tea.hours = justNowTempHour;
                tea.minutes = justNowTempMinute;
                tea.seconds = justNowTempSecond;
                // Mark message as read
                savedInstanceState.remove("isDataFromTeaTimeActivity");
            }

            // With a single infusion the saved index is ignored and selectedInfusionIdx is used.
            // With more, "shown_infusion_index" is read, with selectedInfusionIdx as the fallback.
            if (tea.infusionCount() > 1) {
                startInfusion = savedInstanceState.getInt("shown_infusion_index", tea.selectedInfusionIdx);
            }

            // Populate from tea
            if (startInfusion < 0)
                startInfusion = 0;
            else if (startInfusion > tea.infusionCount() - 1)
                startInfusion = tea.infusionCount() - 1;

            // The index was clamped into 0 to infusionCount() - 1 just above. A saved index of 5
            // with three infusions becomes 2, and -1 becomes 0.
            showInfusion(startInfusion, false);

            this.nameEdit.setText(tea.name);
            // Puts the cursor at the end of the name; tea.name has to be non-null here.
            this.nameEdit.setSelection(tea.name.length());
            this.nameView.setText(tea.nameOrDefault(this));
            AlarmScheduler.showTeaCup(getApplicationContext(), tea, this.teaCupImage);
            refreshPropertyTexts();
            commentView.setText(getCommentText());
            amountButton.setText(AlarmScheduler.formatAmount(this, tea));
            commentButton.setText(getCommentText());
        }

        // Set layout: Title according to new/old data
        setTitle(getString(newTea ? R.string.title_new_tea_editor : R.string.title_tea_editor));
        // Runs for a null bundle too, so the infusion display is set up in every case. When the
        // bundle was present, this repeats the earlier call with the same index.
        showInfusion(startInfusion, false);
    }

    /**
     * Stores the tea and the three keys that loadState reads back, so a recreated activity gets
     * the same tea, flags and shown infusion through onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        tea.saveToBundle(outState);

        outState.putBoolean("isNewTea", this.newTea);
        outState.putBoolean("isDirty", this.dirty);
        outState.putInt("shown_infusion_index", this.shownIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            loadState(savedInstanceState);
        }
    }

    /**
     * Hides the keyboard from the focused view, or else from the content view, or else from the
     * editor's container.
     */
    public final void hideKeyboard() {

        // Use currently focused view
        View view = getCurrentFocus();

        if (view == null) {

            // If there is no view with focus use content view
            view = findViewById(android.R.id.content);

            // If there isn't content, use top level view of this activity
            if (view == null)
                view = findViewById(R.id.tea_editor_container);
        }

        hideKeyboardFrom(view);
    }

    /**
     * A null view or a missing input method service leaves the keyboard as it is; only the view's
     * window token is used.
     */
    public final void hideKeyboardFrom(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Colors the picker's selection divider with the theme's accent color
    public final void tintPickerDivider(NumberPicker numberPicker) {
        // Scans NumberPicker's declared fields by name through reflection and writes a
        // ColorDrawable into the matching private field. If no field has that name, the loop ends
        // and the picker keeps its own divider.
        final Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    TypedValue outValue = new TypedValue();
                    getTheme().resolveAttribute(R.attr.colorAccent, outValue, true);
                    int color = outValue.data;
                    ColorDrawable divider = new ColorDrawable(color);
                    pf.set(numberPicker, divider);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // The break stops the scan after the first field with this name. Any error from
                // the write is only printed.
                break;
            }
        }
    }

    // Removes the input filters of the picker's text field
    public final void clearPickerInputFilter(NumberPicker picker) {

        // Reads the private "mInputText" field through reflection and gives it an empty filter
        // array. A missing field and a failed access are both printed and otherwise ignored, so
        // the picker stays usable either way.
        try {
            final Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);

            try {
                EditText etInputText = (EditText) f.get(picker);
                etInputText.setFilters(new InputFilter[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the index and switches the infusion views between the one-infusion and many-infusion
     * layouts. It then either animates the infusion area or refreshes its texts at once.
     */
    public final void showInfusion(int index, boolean smoothly) {
        this.shownIndex = index;

        // With exactly one infusion, the infusion property, second divider, bar and infusion
        // divider are gone and the add button is shown; with more, the reverse.
        this.infusionProperty.setVisibility((this.tea.infusionCount() == 1 ? View.GONE : View.VISIBLE));
        this.secondDivider.setVisibility((this.tea.infusionCount() == 1 ? View.GONE : View.VISIBLE));
        this.infusionBar.setVisibility((this.tea.infusionCount() == 1 ? View.GONE : View.VISIBLE));
        this.infusionDivider.setVisibility((this.tea.infusionCount() == 1 ? View.GONE : View.VISIBLE));
        this.addInfusionButton.setVisibility((this.tea.infusionCount() == 1 ? View.VISIBLE : View.GONE));

        if (smoothly) {
            // Only the non-animated branch calls refreshInfusionViews directly. The animated
            // branch attaches EditorAnimationListener to the shrink and EnableOnAnimationEnd to
            // the grow.
            AnimationSet animation = new AnimationSet(true);

            final Animation blowDownToCenterAnim = AnimationUtils.loadAnimation(this, R.anim.blow_down_to_center);
            blowDownToCenterAnim.setDuration(100);
            animation.addAnimation(blowDownToCenterAnim);

            final Animation blowUpFromCenterAnim = AnimationUtils.loadAnimation(this, R.anim.blow_up_from_center);
            // The grow starts after the shrink's duration, so the shrink runs from 0 to 100 ms and
            // the grow from 100 to 200 ms.
            blowUpFromCenterAnim.setStartOffset(blowDownToCenterAnim.getDuration());
            blowUpFromCenterAnim.setDuration(100);
            animation.addAnimation(blowUpFromCenterAnim);

            animation.setZAdjustment(Animation.ZORDER_TOP);

            blowDownToCenterAnim.setAnimationListener(new EditorAnimationListener(this));
            blowUpFromCenterAnim.setAnimationListener(new EnableOnAnimationEnd(this));

            this.infusionLayout.startAnimation(animation);
        } else {
            // Manually refresh view to show last selected infusion
            this.refreshInfusionViews();
        }
    }

    public final void refreshInfusionViews() {
        // Both labels count from one. Showing index 1 of three infusions gives "2/3", and a header
        // of the caption followed by "  2 / 3".
        this.infusionProperty.setShownText(String.format("%d/%d", this.shownIndex+1, this.tea.infusionCount()));

        this.infusionHeaderText.setText(String.format("%s  %d / %d", getString(R.string.caption_infusion), this.shownIndex+1, this.tea.infusionCount()));

        // New infusions are only offered from the last one. Deleting is only offered from the
        // second on, because the first is not in infusions.
        this.addInfusionImage.setVisibility(this.shownIndex == this.tea.infusionCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        this.deleteInfusionImage.setVisibility((this.shownIndex > 0 ? View.VISIBLE : View.INVISIBLE));
        // Previous is enabled above index 0 and next below the last index; a disabled button shows
        // the light gray icon.
        boolean prevEnabled = (this.shownIndex > 0);
        Drawable icon = AppCompatResources.getDrawable(this, prevEnabled ? R.drawable.ic_navigate_before_black_24dp : R.drawable.ic_navigate_before_light_gray_24dp);
        this.previousInfusionButton.setImageDrawable(icon);
        this.previousInfusionButton.setEnabled(prevEnabled);
        boolean nextEnabled = !(this.shownIndex >= this.tea.infusionCount() - 1);
        icon = AppCompatResources.getDrawable(this, nextEnabled ? R.drawable.ic_navigate_next_black_24dp : R.drawable.ic_navigate_next_light_gray_24dp);

        this.nextInfusionButton.setImageDrawable(icon);
        this.nextInfusionButton.setEnabled(nextEnabled);

        updateTimeTexts();
        updateTemperatureButton();
    }

    /**
     * The temperature label comes from the infusion at shownIndex, and the amount label from the
     * whole tea.
     */
    public final void refreshPropertyTexts() {
        this.temperatureProperty.setShownText(AlarmScheduler.formatTemperature(this, this.tea.infusionAt(shownIndex).temperature, true));
        this.amountProperty.setShownText(AlarmScheduler.formatAmount(this, tea));
    }

    // Volumes currently offered by the amount dialog
    public interface ShownVolumes {
        /**
         * A field in an interface is implicitly public static final, so this one list is shared by
         * all editor instances. The list object never changes, but showAmountDialog clears and
         * refills its contents.
         */
        List<TeaVolume> volumes = new ArrayList<>();
    }
}
