/*
 * Drives the whole user interface of a MIDP (LCDUI) application that logs medications, activities
 * and body measurements. It builds every List, Form and Alert, and every command comes back
 * through commandAction. The byte screenState names the current screen: each show method sets it
 * after building its screen, and commandAction and itemStateChanged switch on it to decide what
 * Select, Save, Edit, Delete or OK means. Navigation history lives in two parallel stacks, pushed
 * by pushScreen and popped together by goBack, which rebuilds some screens so they show fresh
 * data. Reads and writes go through ActivityRecordStore, which fills shared arrays on
 * ActivityTable and PersonalProfile that the show and save methods then read by index, so a load
 * must come before any read of its arrays.
 */
package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener
{

    /**
     * Obtained only in startApp on the first start, so it is null until then; every method that
     * calls setCurrent relies on startApp having run.
     */
    private Display display;
    private Application midlet;
    private MainMenu mainMenu;
    /**
     * The most recently built or restored List. Many handlers read its selected index, so it must
     * be the list on screen (or the one beneath a confirmation alert) when they run.
     */
    private List list;
    /**
     * The most recently built or restored Form; itemStateChanged restructures it in place when a
     * unit choice changes.
     */
    private Form form;
    /**
     * A single Alert reused for every message; showAlert resets its title, type, text and commands
     * on each call.
     */
    private Alert alert;
    /**
     * Id of the screen now shown. It is set after each screen is built and saved on stateStack by
     * pushScreen; -1 is used for screens that only offer Back, so Select and Save do nothing
     * there.
     */
    private byte screenState;
    /**
     * Parallel to stateStack: pushScreen adds one entry to each and goBack pops one from each, so
     * entry n of one matches entry n of the other.
     */
    private Stack screenStack;
    private Stack stateStack;
    private ActivityTable store;
    private ActivityRecordStore dataManager;
    private PersonalProfile profile;
    private ResourceContext units;
    private UploadTask syncTask;
    private Thread syncThread;
    /**
     * Static so it outlives the controller; onPause stores the current screen here and startApp
     * shows it again instead of rebuilding.
     */
    private static Displayable pausedScreen;
    /**
     * Commands are told apart by reference in commandAction, so each must stay a single shared
     * instance.
     */
    private static final Command selectCommand = new Command("Select", 1, 1);
    private static final Command okCommand;
    private static final Command searchCommand;
    private static final Command saveCommand;
    private static final Command saveEditCommand;
    private static final Command addToMyActivitiesCommand;
    private static final Command addNewActivityCommand;
    private static final Command editCommand;
    private static final Command continueCommand;
    private static final Command deleteCommand;
    private static final Command cancelCommand;
    private static final Command backCommand;
    private static final Command exitCommand;

    /**
     * Builds the main menu first, which also sets screenState to 1, then the stacks. The shared
     * units context is handed to the table and profile before the record store that takes both.
     * The display is not fetched here; startApp does that.
     */
    public AppController(Application midlet)
    {
        this.midlet = midlet;
        initMainMenu();
        screenStack = new Stack();
        stateStack = new Stack();
        units = new ResourceContext();
        store = new ActivityTable(units);
        profile = new PersonalProfile(units);
        dataManager = new ActivityRecordStore(store, this, profile, units);
    }

    public final void commandAction(Command command, Displayable d)
    {
        // Back always pops one level. Cancel pops too, except in state 69 (set by startSync),
        // where it must stop the sync thread, so that case falls into the main branch.
        if(command != backCommand && (command != cancelCommand || screenState == 69))
        {
            // Lists are built as IMPLICIT, so choosing a row fires List.SELECT_COMMAND; the
            // explicit Select command is handled the same way.
            if(command == selectCommand || command == List.SELECT_COMMAND)
            {
                // The main menu is not a List, so it is handled before the cast below.
                if(d == mainMenu)
                {
                    onMainMenuSelected();
                    return;
                }
                // The row index is narrowed to byte, the type every handler below takes.
                byte selectedIndex = (byte)((List)d).getSelectedIndex();
                // Each case pairs the state that built the list with the handler for a choice on
                // it; states with no case ignore Select.
                switch(screenState)
                {
                case 4:
                    showDiaryList(selectedIndex, true, (byte)0);
                    break;

                case 9:
                    onAnalysisOption(selectedIndex);
                    break;

                case 16:
                    onActivityMenuItem(selectedIndex);
                    break;

                case 17:
                    // The row text goes along because rows after the three fixed entries are group
                    // names that showActivitiesList loads by name.
                    handleListChoice(selectedIndex, ((List)d).getString(selectedIndex), (byte)1);
                    break;

                case 18:
                    showActivityForm(selectedIndex, false);
                    break;

                case 20:
                    showActivityList(selectedIndex, (byte)1, (byte)18, null);
                    break;

                case 22:
                    showDiaryList(selectedIndex, true, (byte)1);
                    break;

                case 23:
                    showActivityDetail((byte)((List)d).getSelectedIndex());
                    break;

                case 24:
                    // Body measures and activity metrics share showDataDetail; the final flag
                    // picks a text form (false) or a chart (true), as in the chart cases further
                    // down.
                    showDataDetail(selectedIndex, ActivityTable.metricNames, ActivityTable.metricUnits, (byte)3, false, false);
                    break;

                case 25:
                    onPersonalOption(selectedIndex);
                    break;

                case 28:
                    showMeasurementEditor(selectedIndex);
                    break;

                case 30:
                    showDataDetail(selectedIndex, PersonalProfile.measureNames, null, (byte)0, true, false);
                    break;

                case 35:
                    onLimitsOption(selectedIndex, (byte)3);
                    break;

                case 37:
                    showLimitsEditor(selectedIndex, false, (byte)3);
                    break;

                case 45:
                    onChartOption(selectedIndex);
                    break;

                case 47:
                    showDataDetail(selectedIndex, ActivityTable.metricNames, ActivityTable.metricUnits, (byte)3, false, true);
                    break;

                case 48:
                    showDataDetail(selectedIndex, PersonalProfile.measureNames, null, (byte)0, true, true);
                    break;

                case 49:
                    // The list size is passed so showUnitChooser can recognise the Distance row
                    // that showUnitsSettings appends last.
                    showUnitChooser(((List)d).getString(selectedIndex), selectedIndex, (byte)((List)d).size());
                    break;

                case 51:
                    onConnectOption(selectedIndex);
                    break;

                case 57:
                    onMyActivitiesOption(selectedIndex, (byte)1);
                    break;

                case 85:
                    showActivityList(selectedIndex, (byte)1, (byte)86, null);
                    break;

                case 86:
                    addToMyActivities(selectedIndex, (byte)1);
                    break;

                case 87:
                    onHelpOption(selectedIndex);
                    break;

                case 90:
                    onLimitsOption(selectedIndex, (byte)1);
                    break;

                case 94:
                    showActivityList(selectedIndex, (byte)1, (byte)96, null);
                    break;

                case 96:
                    showLimitsEditor(selectedIndex, false, (byte)1);
                    break;

                case 107:
                    onTrackedOption(selectedIndex, (byte)1);
                    break;

                case 116:
                    showDetailInfo(selectedIndex, ((List)d).getString(selectedIndex), (byte)1);
                    break;
                }
            } else
            if(command == searchCommand)
            {
                // Every search form puts its prompt at index 0 and the text field at index 1, as
                // built by showSearchForm.
                String keywords = ((TextField)((Form)d).get(1)).getString();
                // Each search state maps to the results state that the next Select case
                // understands, e.g. 19 leads to 20, whose Select opens showActivityList.
                switch(screenState)
                {
                case 19:
                    doSearch(keywords, (byte)1, (byte)20);
                    break;

                case 84:
                    doSearch(keywords, (byte)1, (byte)85);
                    break;

                case 92:
                    doSearch(keywords, (byte)1, (byte)94);
                    break;

                case 105:
                    doSearch(keywords, (byte)1, (byte)107);
                    break;
                }
            } else
            if(command == editCommand)
            {
                switch(screenState)
                {
                case 5:
                    // State 5 is the medication diary; its row is read from the list field, which
                    // holds the same list as d.
                    showMedicationForm((byte)list.getSelectedIndex(), true);
                    break;

                case 23:
                    showActivityForm((byte)((List)d).getSelectedIndex(), true);
                    break;

                case 57:
                    // My Activities rows start after a search row; editActivity removes that
                    // offset.
                    editActivity((byte)1, (byte)((List)d).getSelectedIndex(), false);
                    break;

                case 107:
                    // Results of a My Activities search carry a header row and map back through
                    // store.matches; the last flag tells editActivity to do that mapping.
                    editActivity((byte)1, (byte)((List)d).getSelectedIndex(), true);
                    break;
                }
            } else
            if(command == deleteCommand)
            {
                // confirmDelete decides, per state, whether the selected row is a deletable item.
                confirmDelete((byte)((List)d).getSelectedIndex());
            } else
            if(command == saveCommand)
            {
                // Maps each form state to its save method; the Form cast is safe because each of
                // these states is set only by a form builder.
                switch(screenState)
                {
                case 2:
                    saveMedication((Form)d, false);
                    break;

                case 21:
                    saveActivity((Form)d, false);
                    break;

                case 26:
                    savePersonalInfo((Form)d);
                    break;

                case 29:
                    saveBodyData((Form)d);
                    break;

                case 36:
                    saveLimits((Form)d, (byte)3);
                    break;

                case 42:
                    saveName((Form)d, (byte)1, false);
                    break;

                case 50:
                    saveUnitChoice((Form)d);
                    break;

                case 52:
                    saveLogin((Form)d);
                    break;

                case 55:
                    saveKcalProjection((Form)d, false);
                    break;

                case 98:
                    saveLimits((Form)d, (byte)1);
                    break;
                }
            } else
            if(command == saveEditCommand)
            {
                // States 2 and 21 share their forms with Save; the builders add saveEditCommand
                // instead of saveCommand when editing, which is what routes here.
                switch(screenState)
                {
                case 2:
                    saveMedication((Form)d, true);
                    break;

                case 21:
                    saveActivity((Form)d, true);
                    break;

                case 77:
                    saveName((Form)d, (byte)1, true);
                    break;
                }
            } else
            if(command == okCommand)
            {
                // Confirmation alerts set screenState to a pending action before showing
                // (confirmDelete, confirmReset, saveActivity), and OK on the alert carries it out.
                if(d.equals(alert))
                {
                    // State 100 is set by saveActivity once the entry is stored; OK goes on to
                    // compare the day's totals with the limits.
                    if(screenState == 100)
                    {
                        checkLimits((byte)1);
                        return;
                    }
                    if(screenState == 103)
                    {
                        resetApplication();
                        return;
                    }
                    // The row to delete is still the selection of the list under the alert,
                    // because showAlert does not replace the list field.
                    byte positionOfListItem = 0;
                    if(list != null)
                        positionOfListItem = (byte)list.getSelectedIndex();
                    switch(screenState)
                    {
                    case 6:
                        deleteMedicationEntry(positionOfListItem);
                        break;

                    case 38:
                        deleteLimit(positionOfListItem, (byte)3);
                        break;

                    case 54:
                        deleteActivityEntry(positionOfListItem);
                        break;

                    case 59:
                        deleteMyActivity(positionOfListItem, (byte)1);
                        break;

                    case 102:
                        deleteLimit(positionOfListItem, (byte)1);
                        break;
                    }
                    return;
                }
                // State 53 is the welcome screen; OK moves on to the first personal details form.
                if(screenState == 53)
                {
                    showPersonalForm();
                    return;
                }
                // State 110 is the Kcal Projection form, where OK computes a result instead of
                // saving.
                if(screenState == 110)
                    saveKcalProjection((Form)d, true);
            } else
            if(command == continueCommand)
            {
                // Only the gender-required form has Continue; saving the gender reopens body data.
                if(screenState == 27)
                    saveGender((Form)d, true);
            } else
            if(command == addToMyActivitiesCommand)
                addToMyActivities((byte)list.getSelectedIndex(), (byte)1);
            else
            if(command == addNewActivityCommand)
                showSearchForm((byte)1, true, false, false);
            else
            if(command == cancelCommand)
            {
                if(screenState == 69)
                    cancelSync();
            } else
            if(command == exitCommand)
                exitApp();
        } else
        {
            // Back, and Cancel outside a sync, pop exactly one level.
            goBack((byte)-1);
        }
    }

    /**
     * No item commands are ever added, so item command events are ignored.
     */
    public final void commandAction(Command c, Item i)
    {
    }

    /**
     * Keeps unit choices and their text fields in step: feet/inch and stone/pound units need a
     * bold caption plus two fields, other units one labelled field. Only a ChoiceGroup change in
     * the measure editor (29), the activity form (21) or the profile forms (55, 110) is handled.
     */
    public final void itemStateChanged(Item item)
    {
        if(screenState == 29 && (item instanceof ChoiceGroup))
        {
            // Used only in the branch for measures other than weight and height.
            int selectedIndex = ((ChoiceGroup)item).getSelectedIndex();
            // measureType 0 is the weight editor, which also has a target row; 1 uses the height
            // units; any other value uses otherUnits.
            if(profile.measureType == 0)
            {
                // Weight form items are intro text at 0, value at 1, target next and the unit
                // choice last, so the first pass uses an offset of 2 to reach the choice past the
                // target. E.g. choosing unit 12 on the 4-item form replaces the value with a
                // caption plus two fields, giving 6 items; the target is then at 6-2 = 4.
                int fieldCount = updateWeightFields(form, 1, "Weight", profile.weightUnits, (byte)12, (byte)2);
                // In the opposite case a split target caption sits four items from the end: after
                // the value goes back to a single field on an 8-item form, size 6 minus 4 is 2,
                // the target caption.
                int targetFormSi = fieldCount - 4;
                // with both values in single fields, index 0 is the intro text, not a target caption
                if(targetFormSi == 0 || !(form.get(targetFormSi) instanceof StringItem))
                    targetFormSi = fieldCount - 2;
                // The second pass uses an offset of 1 because the unit choice follows the target
                // directly.
                updateWeightFields(form, targetFormSi, "Weight Target", profile.weightUnits, (byte)12, (byte)1);
            } else
            if(profile.measureType != 1)
            {
                // Other measures always have one text field at index 1, so only its label changes
                // to the chosen unit.
                String unitLabel = units.unitLabels[profile.otherUnits[selectedIndex]];
                String fieldName = PersonalProfile.measureNames[profile.measureType];
                String fieldLabel = formatLabel(fieldName, unitLabel);
                ((TextField)form.get(1)).setLabel(fieldLabel);
            } else
            {
                // Height has no target row, so the choice sits one item after the value, or three
                // after the caption when the value is split.
                updateWeightFields(form, 1, "Height", profile.heightUnits, (byte)11, (byte)1);
            }
        } else
        if(screenState == 21 && (item instanceof ChoiceGroup))
        {
            // The single-entry "Also add to My Activities" checkbox is also a ChoiceGroup; only
            // the multi-entry unit choice relabels the distance field.
            if(((ChoiceGroup)item).size() > 1)
            {
                int unitIdx = ((ChoiceGroup)item).getSelectedIndex();
                // The choice position indexes store.distanceUnits to get the unit code, the same
                // mapping saveActivity uses.
                String unitLabel = units.unitLabels[store.distanceUnits[unitIdx]];
                String fieldLabel = formatLabel("Distance", unitLabel);
                ((TextField)form.get(2)).setLabel(fieldLabel);
            }
        } else
        if((screenState == 55 || screenState == 110) && (item instanceof ChoiceGroup))
        {
            // buildProfileForm puts the weight unit choice at 6; the Kcal Projection form inserts
            // an activity level choice at 1, shifting it to 7.
            int offset = 6;
            if(screenState == 110)
                offset = 7;
            form.size();
            // The returned size locates the height pair. With a single height field the height
            // choice is second from last, e.g. size 11 gives 9; when height is split into caption
            // and two fields, size-2 is a text field and the choice is at size-4.
            int fieldCount = updateMeasurementFields(form, offset, "Weight", profile.weightUnits, (byte)12);
            int heightSi = fieldCount - 2;
            if(form.get(heightSi) instanceof TextField)
                heightSi = fieldCount - 4;
            updateMeasurementFields(form, heightSi, "Height", profile.heightUnits, (byte)11);
        }
    }

    /**
     * Builds a unit label such as "Height (cm):" from a heading and a unit text.
     */
    private static String formatLabel(String heading, String entity)
    {
        StringBuffer label = new StringBuffer();
        label.append(heading);
        label.append(" (");
        label.append(entity);
        label.append("):");
        return label.toString();
    }

    /**
     * Asks for confirmation before a delete and records which delete OK should run.
     */
    private void confirmDelete(byte itemPosition)
    {
        String warnLabel = "Warning";
        String warnMsg = "Are you sure you want to delete this item?";
        // The limits lists (35, 90) reserve row 0 for a prompt and row 1 for a blank line, and My
        // Activities (57) reserves row 0 for its search entry, so those rows are refused; other
        // states accept any row.
        if((screenState != 35 && screenState != 90 || itemPosition > 1) && (screenState != 57 || itemPosition >= 1))
        {
            // Pushed before the alert so the goBack that follows the delete returns to this list.
            pushScreen(list);
            showAlert(warnLabel, warnMsg, AlertType.WARNING, true, null, true);
            // Moves to the pending-delete state that OK on the alert dispatches on, e.g. 23
            // (activity diary) becomes 54.
            switch(screenState)
            {
            case 5:
                screenState = 6;
                break;

            case 23:
                screenState = 54;
                break;

            case 35:
                screenState = 38;
                break;

            case 57:
                screenState = 59;
                break;

            case 90:
                screenState = 102;
                break;
            }
            return;
        }
        // A refused row leaves screenState unchanged, so OK merely dismisses this warning.
        showAlert("Select an item", "Please select an item to delete", AlertType.WARNING, false, null, true);
    }

    /**
     * Pops back to a screen and returns what is now shown. With requiredState -1 it pops once;
     * otherwise it keeps popping until that state or the main menu (1) turns up. With an empty
     * stack it shows the main menu.
     */
    public final Displayable goBack(byte requiredState)
    {
        byte previousState = screenState;
        System.out.println((new StringBuffer()).append("beforeBackScreen: ").append(previousState).toString());
        Displayable newScreen;
        if(!screenStack.empty())
        {
            // The state stack is popped with the screen stack on every pass so both keep the same
            // depth.
            do
            {
                newScreen = (Displayable)screenStack.pop();
                screenState = ((Byte)stateStack.pop()).byteValue();
            } while(requiredState != -1 && screenState != requiredState && screenState != 1);
            // Screens whose data may have changed are rebuilt rather than reused: diaries, a diary
            // day list after an edit (21) or a save alert (100), body data, both limits lists and
            // My Activities. Each rebuild shows itself and sets screenState.
            if(screenState == 22)
                newScreen = showDiary((byte)1);
            else
            if(screenState == 23 && (previousState == 21 || previousState == 100))
                newScreen = showDiaryList((byte)store.cursor, false, (byte)1);
            else
            if(screenState == 4)
                newScreen = showDiary((byte)0);
            else
            if(screenState == 5 && previousState == 2)
                newScreen = showDiaryList((byte)store.cursor, false, (byte)0);
            else
            if(screenState == 28)
                newScreen = showBodyData();
            else
            if(screenState == 35)
                newScreen = showLimitsList((byte)3, "Activity Totals", ActivityTable.metricNames, (byte)35);
            else
            if(screenState == 90)
                newScreen = showLimitsMenu((byte)1, (byte)90);
            else
            if(screenState == 57)
            {
                newScreen = showMyActivities((byte)1, "My Activities", (byte)57);
            } else
            {
                // Only a reused screen is shown here; the rebuild branches have already called
                // setCurrent.
                if(screenState == 1)
                    mainMenu.refresh();
                display.setCurrent(newScreen);
            }
        } else
        {
            newScreen = mainMenu;
            mainMenu.refresh();
            display.setCurrent(mainMenu);
        }
        // Arriving back at the main menu resets the shared ActivityTable state.
        if(screenState == 1)
            store.reset();
        // The list or form field is pointed at the screen now shown so later handlers read that
        // screen.
        if(newScreen instanceof List)
            list = (List)newScreen;
        else
        if(newScreen instanceof Form)
            form = (Form)newScreen;
        return newScreen;
    }

    /**
     * Shown on a first start and after a reset; it displays the phone's clock so the user can
     * check it before data are stamped with it. State 53 makes OK open the personal form.
     */
    private Displayable buildWelcomeScreen()
    {
        form = new Form("Welcome");
        form.append((new StringBuffer()).append("Welcome to ").append(getAppTitle()).append(". Please ensure the date and time are set correctly on your phone.").toString());
        long t = System.currentTimeMillis();
        // formatDate and formatTime take seconds, hence the division; the false flag makes
        // formatTime treat the value as an absolute time rather than a time of day.
        String date = formatDate(t / 1000L, true, false);
        String time = formatTime(t / 1000L, false);
        StringItem phoneTime = new StringItem("Phone time/date:", (new StringBuffer()).append(time).append(" ").append(date).toString());
        form.append(new Spacer(form.getWidth(), 10));
        form.append(phoneTime);
        form.append(new Spacer(form.getWidth(), 10));
        form.append((new StringBuffer()).append("By moving to the next screen, you accept the End User Licence Agreement available at ").append(getInfoUrl()).toString());
        form.addCommand(okCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        screenState = 53;
        return form;
    }

    /**
     * First-run form: buildProfileForm with dob 0 and gender 0 starts at today's date and the
     * first gender. Save in state 55 goes to saveKcalProjection with isLinked false, which stores
     * through saveMeasurement. Only Exit is offered, as the stack is empty here.
     */
    private void showPersonalForm()
    {
        form = (Form)buildProfileForm("Personal", 0, (byte)0);
        form.addCommand(saveCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);
        screenState = 55;
        display.setCurrent(form);
    }

    /**
     * Stores a profile with an empty name, then weight as measure 0 and height as measure 1 with
     * zero targets, then resets settings before showing the main menu.
     */
    private void saveMeasurement(int dob, byte gender, float weight, float height)
    {
        dataManager.savePersonal("", dob, gender);
        dataManager.saveBodyData(weight, 0.0F, (byte)0, false);
        dataManager.saveBodyData(height, 0.0F, (byte)1, false);
        dataManager.resetSettings();
        showSavedAlert();
    }

    /**
     * screenState and the menu are updated before the alert, which then dismisses onto the main
     * menu.
     */
    private void showSavedAlert()
    {
        screenState = 1;
        mainMenu.refresh();
        showAlert("Saved", "Information Saved", AlertType.INFO, false, mainMenu, true);
        // Hints the VM to collect the finished form.
        System.gc();
    }

    /**
     * State 1 is the main menu, the state at which goBack stops popping and resets the store.
     */
    private void initMainMenu()
    {
        mainMenu = new MainMenu(this);
        screenState = 1;
        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);
    }

    /**
     * The menu is pushed first so Back from any chosen screen returns here; select() fills
     * selectedColumn and selectedRow, and the pair picks one of nine actions.
     */
    public final void onMainMenuSelected()
    {
        pushScreen(mainMenu);
        mainMenu.select();
        int appGroup = mainMenu.selectedColumn;
        int appItem = mainMenu.selectedRow;
        if(appGroup == 0 && appItem == 0)
        {
            showHealthSummary();
            return;
        }
        if(appGroup == 1 && appItem == 0)
        {
            showMedicationForm((byte)0, false);
            return;
        }
        if(appGroup == 2 && appItem == 0)
        {
            showActivityMenu();
            return;
        }
        if(appGroup == 0 && appItem == 1)
        {
            showAnalysisMenu();
            return;
        }
        if(appGroup == 1 && appItem == 1)
        {
            showChartsMenu();
            return;
        }
        if(appGroup == 2 && appItem == 1)
        {
            showPersonalMenu();
            return;
        }
        if(appGroup == 0 && appItem == 2)
        {
            showHelpMenu();
            return;
        }
        if(appGroup == 1 && appItem == 2)
        {
            showConnectMenu();
            return;
        }
        // Column 2, row 2 leaves the application.
        if(appGroup == 2 && appItem == 2)
            exitApp();
    }

    /**
     * One form serves new and edited medications. Items are date 0, name 1, dosage 2 and unit 3,
     * the indexes saveMedication reads. Editing shows only the time (DateField.TIME, 2) of the
     * stored entry; a new entry shows date and time (DATE_TIME, 3) set to now.
     */
    private void showMedicationForm(byte itemNo, boolean edit)
    {
        String title;
        String savedName = "";
        String savedCnt = "";
        byte unitCode = 0;
        long targetTime;
        int dateMode;
        if(edit)
        {
            title = "Edit Medication";
            // Remembered so saveMedication can pass the old values that identify the record being
            // replaced.
            store.editIndex = itemNo;
            savedName = store.medicationNames[itemNo];
            savedCnt = trimDecimal(store.dosages[itemNo]);
            unitCode = store.dosageUnits[itemNo];
            // Stored times are in seconds; Date needs milliseconds.
            targetTime = store.entryTimes[itemNo] * 1000L;
            dateMode = 2;
        } else
        {
            title = "Medication";
            targetTime = System.currentTimeMillis();
            dateMode = 3;
        }
        form = new Form(title);
        DateField dateField = new DateField("Date: ", dateMode);
        dateField.setDate(new Date(targetTime));
        form.append(dateField);
        TextField nameField = new TextField("Medication", savedName, 50, 0);
        form.append(nameField);
        // Constraint 5 is TextField.DECIMAL, limited to five characters.
        TextField quantityField = new TextField("Dosage", savedCnt, 5, 5);
        form.append(quantityField);
        // ChoiceGroup type 1 is EXCLUSIVE; the stored unit code is used directly as the row
        // position.
        ChoiceGroup unitField = new ChoiceGroup("Unit", 1, units.medicationUnits, null);
        unitField.setSelectedIndex(unitCode, true);
        form.append(unitField);
        if(edit)
            form.addCommand(saveEditCommand);
        else
            form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 2;
        display.setCurrent(form);
    }

    /**
     * Reads the medication form, validates it and stores a new or replacement entry, then returns
     * to the main menu rather than popping the stack.
     */
    private void saveMedication(Form form, boolean edit)
    {
        long dt = ((DateField)form.get(0)).getDate().getTime();
        String medication = ((TextField)form.get(1)).getString().trim();
        float quantity = 0.0F;
        String medQuanStr = ((TextField)form.get(2)).getString().trim();
        // An empty dosage stays 0, which the positivity check below rejects.
        if(!medQuanStr.equals(""))
            quantity = Float.parseFloat(medQuanStr);
        byte unit = (byte)((ChoiceGroup)form.get(3)).getSelectedIndex();
        int dateToSave = 0;
        int timeToSave;
        // An edit passes the edited time in seconds as the time and leaves the date 0; a new entry
        // is split into an absolute date and seconds since midnight.
        if(edit)
        {
            timeToSave = (int)(dt / 1000L);
        } else
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(dt));
            // Seconds are dropped: e.g. 14:30 gives 14*3600 + 30*60 = 52200.
            timeToSave = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60;
            dateToSave = (int)(dt / 1000L);
        }
        boolean invalidInput = false;
        String msg = "";
        // Both checks run; when both fail the dosage message overwrites the name message and one
        // alert shows.
        if(medication.equals(""))
        {
            msg = "Please enter a medication.";
            invalidInput = true;
        }
        if(quantity <= 0.0F)
        {
            msg = "Please enter a dosage.";
            invalidInput = true;
        }
        if(invalidInput)
        {
            showAlert("Error", msg, AlertType.ERROR, false, null, true);
            return;
        }
        if(edit)
        {
            // The old name, dosage, unit and time are passed so the store can find the record it
            // replaces.
            short idx = store.editIndex;
            String oldName = store.medicationNames[idx];
            float oldQuantity = store.dosages[idx];
            byte oldUnit = store.dosageUnits[idx];
            int oldDate = store.entryTimes[idx];
            dataManager.replaceMedication(medication, quantity, unit, timeToSave, oldName, oldQuantity, oldUnit, oldDate);
        } else
        {
            dataManager.saveMedication(medication, quantity, unit, timeToSave, dateToSave);
        }
        StringBuffer msgBuff = new StringBuffer();
        if(edit)
            msgBuff.append("Medication edited.");
        else
            msgBuff.append("Medication saved.");
        String title = "Medication Saved";
        if(edit)
            title = "Medication Edited";
        // The diary is left behind and the alert dismisses onto the refreshed main menu.
        screenState = 1;
        mainMenu.refresh();
        showAlert(title, msgBuff.toString(), AlertType.INFO, false, mainMenu, true);
    }

    /**
     * The row order here must match the cases in onActivityMenuItem.
     */
    private void showActivityMenu()
    {
        String groupNames[] = {
            "Activities", "View Activity Plan", "Activity Limits", "Tracked Activities"
        };
        String imgNames[] = {
            "ball_s.png", "binoc_s.png", "myitem.png", "myitem.png"
        };
        Command menuCommands[] = {
            selectCommand, backCommand
        };
        list = buildList("Activity", groupNames, imgNames, menuCommands, false, false);
        screenState = 16;
        display.setCurrent(list);
    }

    /**
     * The menu is pushed before any branch, so Back returns to it.
     */
    private void onActivityMenuItem(byte idx)
    {
        pushScreen(list);
        switch(idx)
        {
        case 0:
            // The activity groups from store.activityNames follow three fixed rows (Search, My
            // Activities, Create New); state 17 hands a choice to handleListChoice.
            showSearchableList(store.activityNames, "Activity", "Activities", (byte)17, (byte)1);
            break;

        case 1:
            showPlanDetails("Activity Plan", (byte)1);
            break;

        case 2:
            showLimitsList((byte)3, "Activity Totals", ActivityTable.metricNames, (byte)35);
            break;

        case 3:
            showLimitsMenu((byte)1, (byte)90);
            break;
        }
    }

    /**
     * Loads the named group into the store and lists it; state 18 sends the chosen row to
     * showActivityForm as an index into the store's arrays.
     */
    private void showActivitiesList(String activityGroup)
    {
        pushScreen(list);
        String activities[] = store.loadByName(activityGroup);
        // An empty group shows a single placeholder row.
        if(activities == null || activities.length == 0)
            activities = (new String[] {
                "No activities in group"
            });
        Command listCommands[] = {
            selectCommand, addToMyActivitiesCommand, backCommand
        };
        list = buildList("Activities", activities, new String[] {
            "ball_s.png"
        }, listCommands, false, false);
        screenState = 18;
        display.setCurrent(list);
    }

    /**
     * Builds the activity entry form for a new entry (idx indexes store.names/idList) or an edit
     * (idx indexes the diary arrays). Items are name 0, duration 1, distance 2, distance unit 3,
     * time 4, then either a checkbox or a note at 5; saveActivity reads these positions.
     */
    private void showActivityForm(byte idx, boolean edit)
    {
        pushScreen(list);
        String dur = "0";
        String distance = "0";
        // A saved display unit for kind 10 wins; -1 means none is saved, so the store's default
        // unit is used.
        byte distCode = dataManager.loadUnit(10);
        if(distCode == -1)
            distCode = store.distanceUnit;
        short typeCode;
        String title;
        long targetTime;
        String name;
        float met;
        int dateMode;
        if(edit)
        {
            // Remembered so saveActivity can read the old values of the entry being replaced.
            store.editIndex = idx;
            typeCode = store.stepIds[idx];
            title = "Edit Activity";
            dur = formatNumber(store.durations[idx], (byte)3);
            // Stored distances are converted to the display unit here (true); saveActivity
            // converts back with false.
            distance = formatNumber(ResourceContext.convertValue(store.distances[idx], distCode, true), (byte)3);
            targetTime = store.entryTimes[idx] * 1000;
            name = store.lookupName(typeCode, store.sequence[idx], true, (byte)1, false);
            met = store.loadValue(typeCode, store.sequence[idx]);
            dateMode = 2;
        } else
        {
            typeCode = store.idList[idx];
            title = "Activity";
            targetTime = System.currentTimeMillis();
            name = store.names[idx];
            // A new entry takes its MET value from the list the user picked from.
            met = store.getValue(idx, typeCode);
            dateMode = 3;
        }
        form = null;
        form = new Form(title);
        form.append((new StringBuffer()).append(name).append("\n").toString());
        TextField durTextField = new TextField("Duration (mins)", dur, 8, 5);
        form.append(durTextField);
        StringBuffer lblBuff = new StringBuffer();
        lblBuff.append("Distance (");
        lblBuff.append(units.unitLabels[distCode]);
        lblBuff.append(")");
        TextField distTextField = new TextField(lblBuff.toString(), distance, 8, 5);
        form.append(distTextField);
        form.append(buildUnitChoice("Distance", store.distanceUnits, distCode));
        DateField timeField = new DateField("Time: ", dateMode);
        timeField.setDate(new Date(targetTime));
        form.append(timeField);
        // An activity already in My Activities gets plain text instead of the checkbox, which is
        // why saveActivity checks the type of item 5.
        if(dataManager.hasSavedActivity(typeCode, (byte)1))
        {
            form.append("This activity is currently in My Activities.\n");
        } else
        {
            ChoiceGroup addMyActivityField = new ChoiceGroup("", 2, new String[] {
                "Also add to My Activities"
            }, null);
            addMyActivityField.setSelectedIndex(0, false);
            form.append(addMyActivityField);
        }
        form.append((new StringBuffer()).append("\nMets Value: ").append(formatNumber(met, (byte)3)).toString());
        if(edit)
            form.addCommand(saveEditCommand);
        else
            form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // The item listener relabels the distance field when its unit changes.
        form.setItemStateListener(this);
        screenState = 21;
        display.setCurrent(form);
    }

    /**
     * Validates the activity form, works out kcal burned, updates the day's totals and stores the
     * entry, then shows a summary in state 100 so OK runs checkLimits.
     */
    private void saveActivity(Form form, boolean edit)
    {
        String durStr = ((TextField)form.get(1)).getString();
        float duration = 0.0F;
        float distance = 0.0F;
        boolean addToMyActivities = false;
        if(!durStr.equals(""))
            duration = Float.parseFloat(durStr);
        String distStr = ((TextField)form.get(2)).getString();
        if(!distStr.equals(""))
            distance = Float.parseFloat(distStr);
        // The choice position maps through store.distanceUnits to a unit code.
        byte unit = store.distanceUnits[(byte)((ChoiceGroup)form.get(3)).getSelectedIndex()];
        long dt = ((DateField)form.get(4)).getDate().getTime();
        // The checkbox is only read for a non-negative activity id and when item 5 really is a
        // ChoiceGroup.
        if(store.idList[store.selectedRow] >= 0 && (form.get(5) instanceof ChoiceGroup))
            addToMyActivities = ((ChoiceGroup)form.get(5)).isSelected(0);
        int dateToSave = 0;
        int timeToSave;
        // Same split as saveMedication: a new entry becomes an absolute date plus seconds since
        // midnight.
        if(edit)
        {
            timeToSave = (int)(dt / 1000L);
        } else
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(dt));
            timeToSave = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60;
            dateToSave = (int)(dt / 1000L);
        }
        boolean invalidInput = false;
        String fieldTitle = "";
        // Duration must be positive; a distance of 0 is accepted and only negatives are refused.
        if(duration <= 0.0F)
        {
            fieldTitle = "Duration";
            invalidInput = true;
        }
        if(distance < 0.0F)
        {
            fieldTitle = "Distance";
            invalidInput = true;
        }
        if(invalidInput)
        {
            showAlert("Error", (new StringBuffer()).append("Value for \"").append(fieldTitle).append("\" must be great than 0").toString(), AlertType.ERROR, false, null, true);
            return;
        }
        // The typed distance is converted from the chosen unit into the stored form.
        float logDistance = ResourceContext.convertValue(distance, unit, false);
        float energy = 0.0F;
        short activityId;
        short code;
        float totals[];
        String statusLabel;
        if(edit)
        {
            short idx = store.editIndex;
            activityId = store.stepIds[idx];
            code = store.sequence[idx];
            float oldEnergy = store.energies[idx];
            float oldDuration = store.durations[idx];
            float oldDistance = store.distances[idx];
            int oldValue = store.entryTimes[idx];
            // Negative ids, which editActivity treats as user created, get no MET lookup and so 0
            // kcal.
            if(activityId >= 0)
                energy = caloriesFor(store.loadValue(activityId, code), duration);
            // Both new and old values go in so the day totals can be corrected by the difference;
            // the result becomes store.dayTotals for checkLimits.
            totals = dataManager.adjustTotals(energy, duration, logDistance, oldEnergy, oldDuration, oldDistance);
            dataManager.updateActivity(energy, duration, logDistance, timeToSave, activityId, code, oldEnergy, oldDuration, oldDistance, oldValue);
            statusLabel = store.summary;
        } else
        {
            // Non-edit values all come from store.selectedRow, the row the form was opened for.
            if(store.idList[store.selectedRow] >= 0)
                energy = caloriesFor(store.metValues[store.selectedRow], duration);
            totals = dataManager.addToTotals(energy, duration, logDistance, dateToSave);
            code = store.getTypeId(store.selectedRow);
            activityId = store.idList[store.selectedRow];
            dataManager.addActivity(energy, duration, logDistance, timeToSave, activityId, code, dateToSave);
            statusLabel = store.names[store.selectedRow];
        }
        // These fields are what checkLimits reads after OK, so they must be set before the alert.
        store.selectedName = statusLabel;
        store.selectedId = activityId;
        store.selectedTypeId = code;
        store.savedDay = ActivityRecordStore.dayStamp(dateToSave);
        store.dayTotals = totals;
        // Adds the activity to My Activities only when the checkbox was ticked.
        if(addToMyActivities)
            dataManager.writeSavedActivity(activityId, code, 0.0F, (byte)1, false, true);
        StringBuffer msgBuff = new StringBuffer();
        msgBuff.append(statusLabel);
        if(addToMyActivities)
        {
            msgBuff.append("\n\n");
            msgBuff.append("Added to My Activities");
        }
        msgBuff.append("\n\nDuration: ");
        msgBuff.append(formatNumber(duration, (byte)3));
        msgBuff.append("mins\nDistance: ");
        msgBuff.append(formatNumber(distance, (byte)3));
        msgBuff.append(units.unitLabels[unit]);
        msgBuff.append("\nCals Burned: ");
        msgBuff.append(formatNumber(energy, (byte)3));
        msgBuff.append("kcal\nTime: ");
        // With the true flag, formatTime places the seconds on today's date before formatting.
        msgBuff.append(formatTime(timeToSave, true));
        if(!edit)
        {
            msgBuff.append("\nDate: ");
            msgBuff.append(formatDate(dateToSave, true, false));
        }
        String headerLabel = "Activity Saved";
        if(edit)
        {
            headerLabel = "Activity Edited";
            // Reloads the day's entries so the rebuilt diary list shows the edited values.
            dataManager.loadActivityDetails((byte)store.cursor, (byte)1, null);
        }
        screenState = 100;
        // OK is shown with Cancel removed (isError false), so the only way on is the limit check.
        showAlert(headerLabel, msgBuff.toString(), AlertType.INFO, true, null, false);
    }

    /**
     * Converts a MET value and minutes into kcal from the resting daily rate: kcal per minute is
     * that rate over 1440 minutes. E.g. 1440 kcal a day gives 1 kcal a minute, so 30 minutes at 4
     * METs gives 120 kcal. Negative results become 0.
     */
    private float caloriesFor(float mets, float durationMinutes)
    {
        double restingKcalPerDay = profile.restingKcalPerDay();
        double kcalPerMinute = restingKcalPerDay / 1440D;
        float kcal = (float)(kcalPerMinute * durationMinutes * mets);
        if(kcal < 0.0F)
            kcal = 0.0F;
        return kcal;
    }

    /**
     * Lists three fixed rows (Search, My X, Create New X) and, for listType 1 only, the data rows
     * after them; handleListChoice relies on rows 0 to 2 being those fixed entries.
     */
    private void showSearchableList(String data[], String pageTitle, String loggedTitle, byte pageState, byte listType)
    {
        String options[] = {
            "Search", (new StringBuffer()).append("My ").append(loggedTitle).toString(), (new StringBuffer()).append("Create New ").append(pageTitle).toString()
        };
        String icons[] = {
            "binoc_s.png", "myitem.png", "myitem.png"
        };
        int size = 0;
        if(data != null)
            size = data.length;
        String listData[] = new String[options.length + size];
        String listIcons[] = new String[options.length + size];
        byte pos;
        for(pos = 0; pos < options.length; pos++)
        {
            listData[pos] = options[pos];
            listIcons[pos] = icons[pos];
        }

        if(listType == 1)
        {
            for(byte j = 0; j < size; j++)
            {
                listData[pos] = data[j];
                listIcons[pos] = "ball_s.png";
                pos++;
            }

        }
        list = buildList(pageTitle, listData, listIcons, new Command[] {
            selectCommand, backCommand
        }, false, false);
        screenState = pageState;
        display.setCurrent(list);
    }

    /**
     * Row 0 opens the search form (which pushes on its own), row 1 My Activities, row 2 the
     * new-activity name form, and any later row a group by name.
     */
    private void handleListChoice(byte groupType, String activityName, byte typeFilter)
    {
        if(groupType == 0)
            showSearchForm(typeFilter, false, false, false);
        else
        if(groupType == 1)
        {
            pushScreen(list);
            if(typeFilter == 1)
                showMyActivities(typeFilter, "My Activities", (byte)57);
        } else
        if(groupType == 2)
        {
            pushScreen(list);
            if(typeFilter == 1)
                showNameForm("Create a new activity", "My Activities", (byte)42, false, (byte)0, typeFilter);
        } else
        if(groupType > 2 && groupType <= list.size() - 1 && typeFilter == 1)
            showActivitiesList(activityName);
    }

    /**
     * Shows the search prompt and picks the results state from the flags: 84 to add to My
     * Activities, 92 for tracked limits, 105 to search My Activities, otherwise 19. The caller's
     * list is pushed, or the form when there is no list, as after the empty My Activities screen.
     */
    private void showSearchForm(byte typeFilter, boolean isMyActivity, boolean fromLimits, boolean fromActType)
    {
        if(list == null)
            pushScreen(form);
        else
            pushScreen(list);
        String label = "";
        int screenType = 0;
        String title = "Search";
        if(typeFilter == 1)
        {
            if(isMyActivity)
                screenType = 84;
            else
            if(fromLimits)
                screenType = 92;
            else
            if(fromActType)
            {
                screenType = 105;
                title = "Search My Activities";
            } else
            {
                screenType = 19;
            }
            label = "an activity";
        }
        form = null;
        form = new Form(title);
        form.append((new StringBuffer()).append("Enter ").append(label).append(" name and press Search").toString());
        TextField typeInput = new TextField("Search:", "", 50, 0);
        form.append(typeInput);
        form.addCommand(searchCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = (byte)screenType;
        display.setCurrent(form);
    }

    /**
     * The search form is pushed so Back from the results returns to it, and an empty term keeps
     * the user on the form.
     */
    private void doSearch(String term, byte typeFilter, byte resState)
    {
        pushScreen(form);
        String searchTerm = term.trim();
        if(searchTerm.equals(""))
        {
            showAlert("Search", "Enter a search term in the box provided", AlertType.INFO, false, null, true);
            return;
        }
        String data[] = null;
        String icons[] = null;
        // Only the My Activities search (107) fills store.matches in parallel with the names, so
        // its icons can mark user-created ids; other searches share one icon.
        if(typeFilter == 1)
            if(resState == 107)
            {
                data = store.filterNames(searchTerm, typeFilter);
                short matchCount = (short)store.matches.length;
                icons = new String[matchCount];
                for(short i = 0; i < matchCount; i++)
                    if(store.idList[store.matches[i]] < 0)
                        icons[i] = "person.png";
                    else
                        icons[i] = "ball_s.png";

            } else
            {
                data = store.loadSubset(searchTerm);
                icons = (new String[] {
                    "ball_s.png"
                });
            }
        showResults("Results", data, icons, resState);
    }

    /**
     * Shows search results with a "Search Results:" header inserted at row 0, so every result is
     * one row lower; handlers of these states subtract one. With no results a placeholder and Back
     * only are shown, and no header.
     */
    private void showResults(String title, String results[], String icons[], byte resState)
    {
        Command searchCommands[] = {
            backCommand
        };
        boolean hasItems = true;
        Command commands[];
        if(results != null && results.length != 0)
        {
            commands = (new Command[] {
                selectCommand, backCommand
            });
        } else
        {
            results = (new String[] {
                "No items found"
            });
            commands = (new Command[] {
                backCommand
            });
            icons = null;
            hasItems = false;
        }
        // The fit flag turns on text wrapping and the small font is applied later when the header
        // goes in.
        list = buildList(title, results, icons, commands, true, false);
        if(hasItems)
            list = insertListItem(list, 0, "Search Results:", null, true);
        display.setCurrent(list);
        screenState = resState;
    }

    /**
     * Lists the items for a chosen results row, or filteredList when given. Row 0 is the results
     * header and is ignored; e.g. row 3 loads group 2. For state 96 the add command is left off
     * because the choice feeds the limits editor.
     */
    private void showActivityList(byte idx, byte listType, byte state, String filteredList[])
    {
        if(idx == 0)
            return;
        Command commands[] = {
            backCommand
        };
        String listTitle = "";
        String icons[] = null;
        if(listType == 1)
        {
            listTitle = "Activity";
            icons = (new String[] {
                "ball_s.png"
            });
            if(state == 96)
                commands = (new Command[] {
                    selectCommand, backCommand
                });
            else
                commands = (new Command[] {
                    selectCommand, addToMyActivitiesCommand, backCommand
                });
        }
        byte groupIdx = (byte)(idx - 1);
        String items[];
        if(filteredList == null)
            items = store.loadForType(groupIdx, listType);
        else
            items = filteredList;
        // No items leaves a placeholder with Back only.
        if(items == null || items.length == 0)
        {
            items = (new String[] {
                "No items found"
            });
            commands = (new Command[] {
                backCommand
            });
        }
        list = buildList(listTitle, items, icons, commands, true, true);
        screenState = state;
        display.setCurrent(list);
    }

    /**
     * After an activity is saved for today, gathers any limits exceeded and shows them as a
     * warning over the screen goBack returns to; for another day it just goes back.
     */
    private void checkLimits(byte typeFilter)
    {
        boolean overLimits = false;
        StringBuffer sbMsg = new StringBuffer();
        if(store.savedDay == dataManager.currentDay())
        {
            // The first check covers a limit on the saved activity itself, and only when exactly
            // one limit is loaded for it and that limit is enabled.
            if(dataManager.loadLimit(store.selectedId, typeFilter) && store.limitKeys != null && store.limitKeys.length == 1 && store.limitsEnabled[0])
            {
                float total = dataManager.countActivities(store.selectedId, typeFilter);
                float max = store.limitMaxes[0];
                float target = store.limitTargets[0];
                if(total > max)
                {
                    sbMsg.append("Exceeded maximum limit for ");
                    sbMsg.append(store.selectedName);
                    sbMsg.append("\n");
                    overLimits = true;
                }
                if(total > target)
                {
                    sbMsg.append("Exceeded target limit for ");
                    sbMsg.append(store.selectedName);
                    sbMsg.append("\n");
                    overLimits = true;
                }
            }
            int limitsType = 0;
            if(typeFilter == 1)
                limitsType = 3;
            // The second check compares each enabled metric limit with the day totals from
            // saveActivity, indexing dayTotals and the metric names by the limit key.
            if(dataManager.loadLimits((byte)limitsType) && store.limitKeys != null)
            {
                StringBuffer maxMsgBuff = new StringBuffer();
                StringBuffer targetMsgBuff = new StringBuffer();
                boolean maxOverlimit = false;
                boolean targetOverlimit = false;
                maxMsgBuff.append("Exceeded maximum limit for ");
                targetMsgBuff.append("Exceeded target limit for ");
                String labels[] = null;
                if(limitsType == 3)
                    labels = ActivityTable.metricNames;
                for(byte idx = 0; idx < store.limitKeys.length; idx++)
                    if(store.limitsEnabled[idx])
                    {
                        short metric = store.limitKeys[idx];
                        float max = store.limitMaxes[idx];
                        float target = store.limitTargets[idx];
                        float total = store.dayTotals[metric];
                        if(total > max)
                        {
                            maxMsgBuff.append(labels[metric]);
                            maxMsgBuff.append(", ");
                            maxOverlimit = true;
                        }
                        if(total > target)
                        {
                            targetMsgBuff.append(labels[metric]);
                            targetMsgBuff.append(", ");
                            targetOverlimit = true;
                        }
                    }

                if(targetOverlimit)
                {
                    String msg = targetMsgBuff.toString();
                    // The trailing ", " is cut from the built list, e.g. "Exceeded target limit
                    // for A, B, " becomes "...for A, B". Target lines come before maximum lines
                    // here.
                    sbMsg.append(msg.substring(0, msg.length() - 2));
                    sbMsg.append("\n");
                    overLimits = true;
                }
                if(maxOverlimit)
                {
                    String msg = maxMsgBuff.toString();
                    sbMsg.append(msg.substring(0, msg.length() - 2));
                    sbMsg.append("\n");
                    overLimits = true;
                }
            }
        }
        if(overLimits)
        {
            // goBack runs first so the alert can name the screen to return to.
            Displayable nextScreen = goBack((byte)-1);
            showAlert("Limits Warning", sbMsg.toString(), AlertType.INFO, false, nextScreen, true);
            return;
        }
        display.setCurrent(goBack((byte)-1));
    }

    /**
     * Lists tracked activity limits: each limit key is an activity id paired with a type id, and
     * its name is looked up from both.
     */
    private Displayable showLimitsMenu(byte typeFilter, byte state)
    {
        String prompt = "";
        String title = "";
        if(typeFilter == 1)
        {
            prompt = "Choose Activity...";
            title = "Tracked Activity";
        }
        boolean hasItems = dataManager.loadLimits(typeFilter);
        short itemCodes[] = store.limitKeys;
        short idList[] = store.limitTypeIds;
        String itemNames[] = null;
        if(hasItems && itemCodes != null)
        {
            byte count = (byte)itemCodes.length;
            itemNames = new String[count];
            for(byte index = 0; index < count; index++)
                itemNames[index] = store.lookupName(itemCodes[index], idList[index], false, typeFilter, false);

        }
        return showChoiceList(title, prompt, hasItems, itemNames, state);
    }

    /**
     * Lists metric limits; each limit key is an index into logNames.
     */
    private Displayable showLimitsList(byte typeFilter, String logGroupName, String logNames[], byte state)
    {
        String title = (new StringBuffer()).append(logGroupName).append(" Limits").toString();
        String message = "";
        if(typeFilter == 3)
            message = "Choose Activity Item...";
        boolean hasItems = dataManager.loadLimits(typeFilter);
        short itemCodes[] = store.limitKeys;
        String itemNames[] = null;
        if(hasItems && itemCodes != null)
        {
            byte count = (byte)itemCodes.length;
            itemNames = new String[count];
            for(byte index = 0; index < count; index++)
                itemNames[index] = logNames[itemCodes[index]];

        }
        return showChoiceList(title, message, hasItems, itemNames, state);
    }

    /**
     * Rows are the prompt at 0, a blank at 1, then "1. name", "2. name" and so on, e.g. two items
     * give four rows. store.names is replaced with the plain names so the limits editor can read
     * them by item position; Delete is offered only when there are items.
     */
    private Displayable showChoiceList(String headerText, String labelText, boolean hasItems, String itemNames[], byte state)
    {
        int optionCount = 0;
        if(hasItems)
            optionCount = itemNames.length;
        String choices[];
        Command choiceCommands[];
        if(optionCount > 0)
        {
            store.names = itemNames;
            choices = new String[optionCount + 2];
            choices[1] = " ";
            choiceCommands = (new Command[] {
                selectCommand, backCommand, deleteCommand
            });
        } else
        {
            choices = new String[1];
            choiceCommands = (new Command[] {
                selectCommand, backCommand
            });
        }
        choices[0] = labelText;
        for(byte index = 0; index < optionCount; index++)
            choices[index + 2] = (new StringBuffer()).append(index + 1).append(". ").append(itemNames[index]).toString();

        list = buildList(headerText, choices, null, choiceCommands, false, false);
        screenState = state;
        display.setCurrent(list);
        return list;
    }

    /**
     * Row 1 is the blank separator: nothing is pushed and nothing happens. Row 0 adds a limit, and
     * later rows edit item row-2.
     */
    private void onLimitsOption(byte idx, byte typeFilter)
    {
        if(idx != 1)
            pushScreen(list);
        if(idx == 0)
        {
            if(typeFilter == 3)
                showAddLimitPicker(typeFilter);
            else
                showTrackedAddPicker(typeFilter);
            return;
        }
        if(idx > 1)
            showLimitsEditor((short)(idx - 2), true, typeFilter);
    }

    /**
     * Metric limits are capped at three, counted from the limitKeys the list just loaded. The
     * picker lists every metric, so in state 37 the chosen row is the metric code.
     */
    private void showAddLimitPicker(byte typeFilter)
    {
        int maxLimits = 0;
        int pickerState = 0;
        String pickerTitle = "";
        String pickerLabels[] = null;
        if(typeFilter == 3)
        {
            maxLimits = 3;
            pickerTitle = "Choose an item";
            pickerLabels = ActivityTable.metricNames;
            pickerState = 37;
        }
        int currentLimits = 0;
        if(store.limitKeys != null)
            currentLimits = store.limitKeys.length;
        if(currentLimits >= maxLimits)
        {
            showAlert("Warning", (new StringBuffer()).append("Only up to ").append(maxLimits).append(" limits can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        }
        list = buildList(pickerTitle, pickerLabels, null, new Command[] {
            selectCommand, backCommand
        }, false, false);
        screenState = (byte)pickerState;
        display.setCurrent(list);
    }

    /**
     * Tracked activities are capped at five; adding one goes through the search flow 92, then 94,
     * then 96 before reaching the limits editor.
     */
    private void showTrackedAddPicker(byte typeFilter)
    {
        int maxLimitCount = 0;
        if(typeFilter == 1)
            maxLimitCount = 5;
        int currentLimitCount = 0;
        if(store.limitKeys != null)
            currentLimitCount = store.limitKeys.length;
        if(currentLimitCount >= maxLimitCount)
        {
            showAlert("Warning", (new StringBuffer()).append("Only up to ").append(maxLimitCount).append(" tracked items can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        }
        showSearchForm(typeFilter, false, true, false);
    }

    /**
     * Shows min, max and target fields (items 1 to 3) and the alert checkbox (4). When editing,
     * selectedItem indexes the loaded limit arrays; when adding, it is the metric code (type 3) or
     * a row of the activity list (type 1).
     */
    private void showLimitsEditor(short selectedItem, boolean editMode, byte typeFilter)
    {
        pushScreen(list);
        String minInput = "0";
        String maxInput = "0";
        String targetInput = "0";
        boolean applyLimits = false;
        short itemCode = selectedItem;
        short typeId = 0;
        if(editMode)
        {
            itemCode = store.limitKeys[selectedItem];
            if(typeFilter == 1)
                typeId = store.limitTypeIds[selectedItem];
            minInput = formatNumber(store.limitMins[selectedItem], (byte)3);
            maxInput = formatNumber(store.limitMaxes[selectedItem], (byte)3);
            targetInput = formatNumber(store.limitTargets[selectedItem], (byte)3);
            applyLimits = store.limitsEnabled[selectedItem];
        }
        // saveLimits reads this for metric limits; activity limits use selectedId and
        // selectedTypeId set below.
        store.position = itemCode;
        String selectedItemName = "";
        String suffix = "";
        int saveState = 0;
        if(typeFilter == 3)
        {
            selectedItemName = ActivityTable.metricNames[itemCode];
            suffix = (new StringBuffer()).append(" (").append(ActivityTable.metricUnits[itemCode]).append(")").toString();
            saveState = 36;
        } else
        if(typeFilter == 1)
        {
            // An edited activity limit takes its name and ids from the loaded limit arrays; a new
            // one takes them from the list the activity was picked from.
            if(editMode)
            {
                selectedItemName = store.names[selectedItem];
                store.selectedName = selectedItemName;
                store.selectedId = itemCode;
                store.selectedTypeId = typeId;
            } else
            {
                selectedItemName = store.names[itemCode];
                store.selectedName = selectedItemName;
                store.selectedId = store.idList[itemCode];
                store.selectedTypeId = store.getTypeId(itemCode);
            }
            saveState = 98;
        }
        form = new Form("Set Limits");
        form.append((new StringBuffer()).append("Set min/max and target limits for \"").append(selectedItemName).append("\".").toString());
        TextField minTextField = new TextField((new StringBuffer()).append("Min Limit").append(suffix).append(": ").toString(), minInput, 8, 5);
        form.append(minTextField);
        TextField maxTextField = new TextField((new StringBuffer()).append("Max Limit").append(suffix).append(": ").toString(), maxInput, 8, 5);
        form.append(maxTextField);
        TextField targetTextField = new TextField((new StringBuffer()).append("Target Limit").append(suffix).append(": ").toString(), targetInput, 8, 5);
        form.append(targetTextField);
        ChoiceGroup alertField = new ChoiceGroup("", 2, new String[] {
            "Alert when outside limit bounds"
        }, null);
        alertField.setSelectedIndex(0, applyLimits);
        form.append(alertField);
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = (byte)saveState;
        display.setCurrent(form);
    }

    /**
     * Checks in order: any negative value (the last failing field names the message), then max
     * below min, then all three zero. A valid set is stored, and goBack to the list state rebuilds
     * that list with the new limit before the alert.
     */
    private void saveLimits(Form form, byte typeFilter)
    {
        String message = "";
        float minVal = 0.0F;
        float maxVal = 0.0F;
        float targetVal = 0.0F;
        String minInput = ((TextField)form.get(1)).getString();
        if(!minInput.equals(""))
            minVal = Float.parseFloat(minInput);
        String maxInput = ((TextField)form.get(2)).getString();
        if(!maxInput.equals(""))
            maxVal = Float.parseFloat(maxInput);
        String targetInput = ((TextField)form.get(3)).getString();
        if(!targetInput.equals(""))
            targetVal = Float.parseFloat(targetInput);
        boolean isAlertSet = ((ChoiceGroup)form.get(4)).isSelected(0);
        boolean invalidValue = false;
        String boundsError = "";
        if(minVal < 0.0F)
        {
            boundsError = "Min Limit";
            invalidValue = true;
        }
        if(maxVal < 0.0F)
        {
            boundsError = "Max Limit";
            invalidValue = true;
        }
        if(targetVal < 0.0F)
        {
            boundsError = "Target Limit";
            invalidValue = true;
        }
        if(invalidValue)
            message = (new StringBuffer()).append("Value for \"").append(boundsError).append("\" must be greater than 0").toString();
        if(!invalidValue && maxVal < minVal)
        {
            message = "Max limit is greater than min limit";
            invalidValue = true;
        }
        if(!invalidValue && minVal == 0.0F && maxVal == 0.0F && targetVal == 0.0F)
        {
            invalidValue = true;
            message = "Min, Max and Target limits are all zero";
        }
        if(invalidValue)
        {
            showAlert("Error", message, AlertType.ERROR, false, null, true);
            return;
        }
        int returnState = 0;
        int idValue = 0;
        short typeId = 0;
        if(typeFilter == 3)
        {
            returnState = 35;
            idValue = store.position;
        }
        if(typeFilter == 1)
        {
            returnState = 90;
            idValue = store.selectedId;
            typeId = store.selectedTypeId;
        }
        dataManager.saveLimits(idValue, typeId, minVal, maxVal, targetVal, isAlertSet, false, typeFilter);
        Displayable nextScreen = goBack((byte)returnState);
        showAlert("Limits Saved", "Limits Saved", AlertType.INFO, false, nextScreen, true);
    }

    /**
     * Rows 0 and 1 are the prompt and blank line, so item n is at row n+2. The save call with its
     * delete flag set removes the limit, and goBack to the list state rebuilds the list without
     * it.
     */
    private void deleteLimit(byte idx, byte typeFilter)
    {
        dataManager.saveLimits(store.limitKeys[idx - 2], (short)0, 0.0F, 0.0F, 0.0F, false, true, typeFilter);
        int screenToReturn = 0;
        if(typeFilter == 3)
            screenToReturn = 35;
        if(typeFilter == 1)
            screenToReturn = 90;
        goBack((byte)screenToReturn);
    }

    /**
     * A plan counts as loaded only when its validity holds two values. Row 0 opens the plan
     * details and each following row is a day, planStartDay plus 86400 seconds per day, e.g. three
     * days give four rows.
     */
    private void showPlanDetails(String title, byte typeFilter)
    {
        if(dataManager.loadPlan(typeFilter) && store.planValidity != null && store.planValidity.length == 2)
        {
            Command commands[] = {
                selectCommand, backCommand
            };
            String days[] = new String[store.planDayCount + 1];
            System.out.println((new StringBuffer()).append("fact.planNumDays: ").append(store.planDayCount).toString());
            days[0] = "Plan Details";
            for(byte day = 0; day < store.planDayCount; day++)
                days[day + 1] = formatDate(store.planStartDay + 86400 * day, false, true);

            if(typeFilter == 1)
                screenState = 116;
            list = buildList(title, days, null, commands, false, false);
            display.setCurrent(list);
            return;
        }
        form = new Form(title);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        String message = "";
        if(typeFilter == 1)
            message = "No Activity Plan has been downloaded. Go to the CareLink Menu and select Download Plans.";
        form.append(message);
        display.setCurrent(form);
        // State -1 leaves only Back working on this message form.
        screenState = -1;
    }

    /**
     * Row 0 shows the plan title and validity range; day rows load their text with row-1 as the
     * day index.
     */
    private void showDetailInfo(byte idx, String titleLabel, byte listType)
    {
        pushScreen(list);
        form = new Form("");
        if(idx == 0 && store.planValidity != null && store.planValidity.length == 2)
        {
            form.setTitle("Info");
            StringItem titleItem = new StringItem("Title", store.planTitle);
            form.append(titleItem);
            form.append("\n");
            StringItem validityItem = new StringItem("Validity Period", (new StringBuffer()).append(formatDate(store.planValidity[0], true, true)).append(" - ").append(formatDate(store.planValidity[1], true, true)).toString());
            form.append(validityItem);
        } else
        {
            form.setTitle(titleLabel);
            String dayText = dataManager.loadPlanDay((byte)(idx - 1), listType);
            form.append(dayText);
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Lists My Activities below a search row and swaps the shared names, ids, type ids and MET
     * arrays for that list, so later handlers index them with row-1. Returns the list, or null
     * when the "No Activities Saved" form is shown.
     */
    private Displayable showMyActivities(byte listType, String title, byte state)
    {
        boolean hasItems = dataManager.loadMyActivities(listType);
        Displayable screen;
        if(hasItems && store.stepIds != null)
        {
            int length = store.stepIds.length;
            String items[] = new String[length + 1];
            items[0] = "Search My Activities...";
            float mets[] = new float[length];
            String activityNames[] = new String[length];
            for(short i = 0; i < length; i++)
            {
                items[i + 1] = store.lookupName(store.stepIds[i], store.sequence[i], false, listType, true);
                activityNames[i] = items[i + 1];
                // A MET value is copied only when the store holds exactly one after the lookup;
                // otherwise it stays 0.
                if(store.metValues != null && store.metValues.length == 1)
                    mets[i] = store.metValues[0];
            }

            store.names = activityNames;
            store.idList = store.stepIds;
            store.typeIds = store.sequence;
            store.metValues = mets;
            String icons[] = new String[length + 1];
            icons[0] = "binoc_s.png";
            for(short i = 0; i < length; i++)
                if(store.idList[i] < 0)
                    icons[i + 1] = "person.png";
                else
                    icons[i + 1] = "ball_s.png";

            list = buildList(title, items, icons, new Command[] {
                selectCommand, backCommand, deleteCommand, addNewActivityCommand, editCommand
            }, false, false);
            screen = list;
        } else
        {
            list = null;
            form = new Form(title);
            form.append("No Activities Saved");
            form.addCommand(backCommand);
            form.addCommand(addNewActivityCommand);
            form.setCommandListener(this);
            screen = form;
        }
        screenState = state;
        display.setCurrent(screen);
        return list;
    }

    /**
     * Row 0 searches My Activities; other rows open a new entry for row-1 in the arrays set by
     * showMyActivities.
     */
    private void onMyActivitiesOption(byte idx, byte dataSource)
    {
        if(idx == 0)
        {
            showSearchForm(dataSource, false, false, true);
            return;
        }
        byte activityIdx = (byte)(idx - 1);
        if(dataSource == 1)
            showActivityForm(activityIdx, false);
    }

    /**
     * Row 0 is the results header; other rows map through store.matches back to positions in the
     * My Activities arrays.
     */
    private void onTrackedOption(byte idx, byte dataSource)
    {
        if(idx > 0)
        {
            byte index = (byte)store.matches[idx - 1];
            if(dataSource == 1)
                showActivityForm(index, false);
        }
    }

    /**
     * Adds a listed activity to My Activities unless it is already there or sixty are saved. Its
     * id, type and name are read before loadMyActivities runs, since that load refills the store.
     */
    private void addToMyActivities(byte idx, byte myActivitiesType)
    {
        short activityId = store.idList[idx];
        short typeId = store.getTypeId(idx);
        StringBuffer messageBuff = new StringBuffer();
        messageBuff.append(store.names[idx]);
        if(dataManager.hasSavedActivity(activityId, myActivitiesType))
            return;
        boolean loaded = false;
        if(myActivitiesType == 1)
            loaded = dataManager.loadMyActivities(myActivitiesType);
        int size = 0;
        if(loaded && store.stepIds != null)
            size = store.stepIds.length;
        if(size != 0 && size >= 60)
        {
            String message = (new StringBuffer()).append("Only up to ").append(60).append(" items can be saved, please delete an item from ").append("My Activities").append(" to proceed").toString();
            showAlert("Warning", message, AlertType.WARNING, false, null, true);
            return;
        }
        if(myActivitiesType == 1)
        {
            dataManager.writeSavedActivity(activityId, typeId, 100F, myActivitiesType, false, true);
            messageBuff.append(" has been added to My Activities.");
            showAlert("Added", messageBuff.toString(), AlertType.INFO, false, null, true);
        }
    }

    /**
     * Removes a My Activities row (row-1 after the search row). A user-created id (negative) is
     * removed only if no diary uses it; others are written with the delete flag. The list is
     * rebuilt, and a warning goes over it when the entry is kept.
     */
    private void deleteMyActivity(byte idx, byte myActivitiesType)
    {
        if(idx > 0)
        {
            if(myActivitiesType == 1)
                idx--;
            boolean isHistoryLinked = false;
            if(store.idList[idx] < 0)
            {
                if(!dataManager.isActivityFlagged(store.idList[idx], myActivitiesType))
                    dataManager.removeSavedActivity(store.idList[idx], myActivitiesType);
                else
                    isHistoryLinked = true;
            } else
            {
                dataManager.writeSavedActivity(store.idList[idx], (short)0, 0.0F, myActivitiesType, true, true);
            }
            Displayable target = null;
            if(myActivitiesType == 1)
                target = goBack((byte)57);
            if(isHistoryLinked)
            {
                StringBuffer msgBuff = new StringBuffer();
                msgBuff.append(store.names[idx]);
                msgBuff.append(" has been saved in a Diary and cannot be deleted.");
                showAlert("Warning", msgBuff.toString(), AlertType.WARNING, false, target, true);
            }
        }
    }

    /**
     * Opens the rename form for a user-created activity from My Activities (row-1) or from its
     * search results (row-1 through store.matches). Built-in ids are refused, as are activities
     * already used in a diary.
     */
    private void editActivity(byte screenToReturn, byte selectedItem, boolean isSearchResult)
    {
        if(selectedItem > 0 || !isSearchResult)
        {
            if(screenToReturn == 1 || isSearchResult)
                selectedItem--;
            if(isSearchResult)
                selectedItem = (byte)store.matches[selectedItem];
            if(store.idList[selectedItem] >= 0)
            {
                if(screenToReturn == 1)
                {
                    showAlert("Warning", "Only user created activities can be edited", AlertType.INFO, false, null, true);
                    return;
                }
            } else
            {
                if(dataManager.isActivityFlagged(store.idList[selectedItem], screenToReturn))
                {
                    StringBuffer messageBuff = new StringBuffer();
                    messageBuff.append("\"");
                    messageBuff.append(store.names[selectedItem]);
                    messageBuff.append("\" has been saved in a Diary and cannot be edited.");
                    showAlert("Warning", messageBuff.toString(), AlertType.WARNING, false, null, true);
                    return;
                }
                pushScreen(list);
                if(screenToReturn == 1)
                    showNameForm("Edit Activity", "My Activities", (byte)77, true, selectedItem, screenToReturn);
            }
        }
    }

    /**
     * Shows the name form, prefilled when editing, unless sixty entries already exist. Items are
     * the intro at 0 and the name field at 1; 0x200000 is TextField.INITIAL_CAPS_SENTENCE.
     */
    private void showNameForm(String title, String backTitle, byte targetScreen, boolean isEditMode, byte idx, byte myActivitiesType)
    {
        String activityName = "";
        if(isEditMode)
        {
            activityName = store.names[idx];
            // selectedId is what saveName passes as the id of the activity being edited.
            store.selectedId = store.idList[idx];
        }
        byte size = 0;
        if(store.idList != null)
            size = (byte)store.idList.length;
        if(size != 0 && size >= 60)
        {
            showAlert("Warning", (new StringBuffer()).append("Only up to ").append(60).append(" items can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true);
            return;
        }
        form = new Form(title);
        String recordLabel = "";
        if(myActivitiesType == 1)
            recordLabel = "activity";
        form.append((new StringBuffer()).append("Enter a ").append(recordLabel).append(" name and click save. The saved ").append(recordLabel).append(" can be accessed from the \"").append(backTitle).append("\" screen.\n\n").toString());
        TextField nameInput = new TextField("Name: ", activityName, 30, 0x200000);
        form.append(nameInput);
        screenState = targetScreen;
        form.addCommand(backCommand);
        if(isEditMode)
            form.addCommand(saveEditCommand);
        else
            form.addCommand(saveCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Rejects an empty name, stores the new or renamed activity, then pops one level and shows the
     * result over that screen.
     */
    private void saveName(Form form, byte myActivitiesType, boolean isEditMode)
    {
        String activityName = ((TextField)form.get(1)).getString();
        if(activityName.equals(""))
        {
            showAlert("Error", "Enter a name", AlertType.ERROR, false, null, true);
            return;
        }
        short activityId = 0;
        String title = "Saved";
        String message = (new StringBuffer()).append("\"").append(activityName).append("\" saved.").toString();
        if(isEditMode)
        {
            title = "Edited";
            message = (new StringBuffer()).append("\"").append(activityName).append("\" edited.").toString();
            activityId = store.selectedId;
        }
        dataManager.saveUserActivity(activityName, activityId, myActivitiesType, isEditMode, false, false);
        Displayable nextScreen = goBack((byte)-1);
        showAlert(title, message, AlertType.INFO, false, nextScreen, true);
    }

    /**
     * The row order here must match the cases in onPersonalOption.
     */
    private void showPersonalMenu()
    {
        String groupLabels[] = {
            "Personal Information", "Body Data", "Kcal Projection", "Units Settings", "Reset Application"
        };
        String iconNames[] = {
            "house.png", "person.png", "binoc_s.png", "spanner_s.png", "myitem.png"
        };
        Command commands[] = {
            selectCommand, backCommand
        };
        list = buildList("Personal", groupLabels, iconNames, commands, false, false);
        screenState = 25;
        display.setCurrent(list);
    }

    private void onPersonalOption(byte idx)
    {
        pushScreen(list);
        switch(idx)
        {
        case 0:
            showPersonalInfo();
            break;

        case 1:
            showBodyData();
            break;

        case 2:
            showKcalProjection();
            break;

        case 3:
            showUnitsSettings();
            break;

        case 4:
            confirmReset();
            break;
        }
    }

    /**
     * Shows the saved name, date of birth and gender. The values are copied out before
     * profile.clear() so the form keeps them; a dob of 0 leaves the date field empty, and any
     * gender other than 0 selects the second row.
     */
    private void showPersonalInfo()
    {
        form = new Form("Personal");
        dataManager.loadPersonal();
        String name = profile.name;
        int dob = profile.birthStamp;
        byte gender = profile.gender;
        profile.clear();
        TextField nameField = new TextField("Name:", name, 50, 0);
        form.append(nameField);
        DateField dateField = new DateField("Date of birth: ", 1);
        if(dob != 0)
        {
            dateField.setDate(new Date(dob * 1000L));
        }
        form.append(dateField);
        ChoiceGroup genderField = new ChoiceGroup("Gender:", 1, PersonalProfile.genderNames, null);
        if(gender == 0)
            genderField.setSelectedIndex(0, true);
        else
            genderField.setSelectedIndex(1, true);
        form.append(genderField);
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 26;
        display.setCurrent(form);
    }

    /**
     * Reads name 0, date 1 and gender 2; an unset date field gives null and is stored as 0.
     */
    private void savePersonalInfo(Form form)
    {
        int dob = 0;
        String name = ((TextField)form.get(0)).getString();
        Date birthDate = ((DateField)form.get(1)).getDate();
        if(birthDate != null)
            dob = (int)(birthDate.getTime() / 1000L);
        int selectedIdx = ((ChoiceGroup)form.get(2)).getSelectedIndex();
        int genderCode = 0;
        if(selectedIdx == 1)
            genderCode = 1;
        dataManager.savePersonal(name, dob, (byte)genderCode);
        Displayable nextScreen = goBack((byte)-1);
        showAlert("Saved", "Information Saved", AlertType.INFO, false, nextScreen, true);
    }

    /**
     * Lists each body measure for the user's gender with its value in the saved or default unit,
     * and a target for weight. A true result from loadPersonal sends the user to the gender form
     * instead, and null is returned.
     */
    private Displayable showBodyData()
    {
        boolean noPersonalRecord = dataManager.loadPersonal();
        byte gender = profile.gender;
        profile.clear();
        if(noPersonalRecord)
        {
            showGenderRequired();
            return null;
        }
        // Called with its final flag true before profile.values is read, as showHealthSummary and
        // showKcalProjection also do.
        dataManager.saveBodyData(0.0F, 0.0F, (byte)0, true);
        byte itemCount = 0;
        // A scope of 2 applies to everyone; otherwise it must equal the gender, e.g. scope 1 rows
        // are shown only for gender 1.
        for(byte i = 0; i < PersonalProfile.genderScope.length; i++)
            if(PersonalProfile.genderScope[i] == 2 || PersonalProfile.genderScope[i] == gender)
                itemCount++;

        String measures[] = new String[itemCount];
        // Maps each shown row back to its measure index.
        profile.displayIndex = new byte[itemCount];
        StringBuffer fmtSb = new StringBuffer();
        boolean include = false;
        byte pos = 0;
        for(byte i = 0; i < PersonalProfile.measureNames.length; i++)
        {
            byte scope = PersonalProfile.genderScope[i];
            if(scope == 2)
                include = true;
            else
            if(scope == 0 && gender == 0)
                include = true;
            else
            if(scope == 1 && gender == 1)
                include = true;
            if(include)
            {
                byte unitDefault = dataManager.loadUnit(i);
                if(unitDefault == -1)
                    unitDefault = profile.defaultUnits[i];
                profile.displayIndex[pos] = i;
                fmtSb.append(PersonalProfile.measureNames[i]);
                fmtSb.append(": ");
                // profile.values holds the weight target at 0 and the value of measure i at i+1.
                float displayValues[] = units.splitValue(profile.values[i + 1], unitDefault);
                // Units 11 and 12 split into two numbers and are formatted as a pair.
                if(unitDefault != 12 && unitDefault != 11)
                {
                    fmtSb.append(formatNumber(displayValues[0], (byte)3));
                    fmtSb.append(units.unitLabels[unitDefault]);
                } else
                {
                    fmtSb.append(formatFeetInches(displayValues, unitDefault));
                }
                if(i == 0)
                {
                    float targetValues[] = units.splitValue(profile.values[0], unitDefault);
                    fmtSb.append("  target: ");
                    if(unitDefault != 12 && unitDefault != 11)
                    {
                        fmtSb.append(formatNumber(targetValues[0], (byte)3));
                        fmtSb.append(units.unitLabels[unitDefault]);
                    } else
                    {
                        fmtSb.append(formatFeetInches(targetValues, unitDefault));
                    }
                }
                measures[pos++] = fmtSb.toString();
                fmtSb.delete(0, fmtSb.length());
                include = false;
            }
        }

        Command options[] = {
            selectCommand, backCommand
        };
        list = buildList("Body Data", measures, new String[] {
            "person.png"
        }, options, false, false);
        display.setCurrent(list);
        screenState = 28;
        return list;
    }

    /**
     * Edits one body measure. Items are the intro at 0, then one labelled field or a bold caption
     * and two fields, then for weight the same shape for the target, then the unit choice; measure
     * 6 gets no choice. itemStateChanged and saveBodyData depend on this layout.
     */
    private void showMeasurementEditor(byte itemNo)
    {
        pushScreen(list);
        String inchesTextValue = "";
        String targetFeetTextValue = "";
        String targetInchesTextValue = "";
        byte measure = profile.measureAt(itemNo);
        byte unit = dataManager.loadUnit(measure);
        if(unit == -1)
            unit = profile.defaultUnits[measure];
        float displayValues[] = units.splitValue(profile.values[measure + 1], unit);
        String feetTextValue = formatNumber(displayValues[0], (byte)3);
        // Only units 11 and 12 fill the second field; otherwise it stays empty.
        if(unit == 11 || unit == 12)
            inchesTextValue = formatNumber(displayValues[1], (byte)3);
        if(measure == 0)
        {
            float targetValues[] = units.splitValue(profile.values[0], unit);
            targetFeetTextValue = formatNumber(targetValues[0], (byte)3);
            if(unit == 11 || unit == 12)
                targetInchesTextValue = formatNumber(targetValues[1], (byte)3);
        }
        form = new Form(PersonalProfile.measureNames[measure]);
        form.append("Enter a measurement value:\n");
        StringBuffer labelBuff = new StringBuffer();
        labelBuff.append(PersonalProfile.measureNames[measure]);
        labelBuff.append(" (");
        labelBuff.append(units.unitLabels[unit]);
        labelBuff.append("):");
        if(unit == 11 || unit == 12)
        {
            String fieldLabel1 = "Ft:";
            String fieldLabel2 = "In:";
            if(unit == 12)
            {
                fieldLabel1 = "St:";
                fieldLabel2 = "Lb:";
            }
            StringItem propertyLabel = new StringItem("", (new StringBuffer()).append(labelBuff.toString()).append("\n").toString());
            propertyLabel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.append(propertyLabel);
            form.append(new TextField(fieldLabel1, feetTextValue, 10, 5));
            form.append(new TextField(fieldLabel2, inchesTextValue, 10, 5));
        } else
        {
            TextField textField = new TextField(labelBuff.toString(), feetTextValue, 20, 5);
            form.append(textField);
        }
        if(measure == 0)
        {
            labelBuff.delete(0, labelBuff.length());
            labelBuff.append("Weight Target");
            labelBuff.append(" (");
            labelBuff.append(units.unitLabels[unit]);
            labelBuff.append("):");
            if(unit == 11 || unit == 12)
            {
                String fieldLabel1 = "Ft:";
                String fieldLabel2 = "In:";
                if(unit == 12)
                {
                    fieldLabel1 = "St:";
                    fieldLabel2 = "Lb:";
                }
                StringItem propertyLabel = new StringItem("", (new StringBuffer()).append(labelBuff.toString()).append("\n").toString());
                propertyLabel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                form.append(propertyLabel);
                form.append(new TextField(fieldLabel1, targetFeetTextValue, 10, 5));
                form.append(new TextField(fieldLabel2, targetInchesTextValue, 10, 5));
            } else
            {
                TextField targetInput = new TextField(labelBuff.toString(), targetFeetTextValue, 10, 5);
                form.append(targetInput);
            }
            form.append(buildUnitChoice(PersonalProfile.measureNames[measure], profile.weightUnits, unit));
        } else
        if(measure == 1)
            form.append(buildUnitChoice(PersonalProfile.measureNames[measure], profile.heightUnits, unit));
        else
        if(measure != 6)
            form.append(buildUnitChoice(PersonalProfile.measureNames[measure], profile.otherUnits, unit));
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setItemStateListener(this);
        form.setCommandListener(this);
        screenState = 29;
        display.setCurrent(form);
    }

    /**
     * Shows unit names for the given codes and preselects the position whose code equals
     * displayUnit, or the first when none does. Save methods map the chosen position back through
     * the same array.
     */
    private ChoiceGroup buildUnitChoice(String measureLabel, byte unitCodes[], byte displayUnit)
    {
        String cnames[] = new String[unitCodes.length];
        byte selected = 0;
        for(byte i = 0; i < unitCodes.length; i++)
        {
            cnames[i] = units.unitNames[unitCodes[i]];
            if(unitCodes[i] == displayUnit)
                selected = i;
        }

        ChoiceGroup dataField = new ChoiceGroup((new StringBuffer()).append(measureLabel).append(" Units:").toString(), 1, cnames, null);
        dataField.setSelectedIndex(selected, true);
        return dataField;
    }

    /**
     * Walks the editor form with fi as the next unread index. E.g. a split weight has its fields
     * at 2 and 3, the target caption at 4, target fields at 5 and 6 and the choice at 7; a single
     * weight has value 1, target 2 and choice 3. The parts are combined by toValue before storing.
     */
    private void saveBodyData(Form form)
    {
        byte measure = profile.measureType;
        float value = 0.0F;
        float valueLow = 0.0F;
        float target = 0.0F;
        float targetLow = 0.0F;
        int fi = 1;
        // Imperial units are entered as a bold caption followed by two text fields
        if(form.get(1) instanceof StringItem)
        {
            fi++;
            fi++;
            String valueStr = ((TextField)form.get(2)).getString();
            if(!valueStr.equals(""))
                value = Float.parseFloat(valueStr);
            fi++;
            String valueLowStr = ((TextField)form.get(3)).getString();
            if(!valueLowStr.equals(""))
                valueLow = Float.parseFloat(valueLowStr);
        } else
        {
            fi++;
            String valueStr = ((TextField)form.get(1)).getString();
            if(!valueStr.equals(""))
                value = Float.parseFloat(valueStr);
        }
        if(measure == 0)
            if(form.get(fi) instanceof StringItem)
            {
                fi++;
                String targetStr = ((TextField)form.get(fi++)).getString();
                if(!targetStr.equals(""))
                    target = Float.parseFloat(targetStr);
                String targetLowStr = ((TextField)form.get(fi++)).getString();
                if(!targetLowStr.equals(""))
                    targetLow = Float.parseFloat(targetLowStr);
            } else
            {
                String targetStr = ((TextField)form.get(fi++)).getString();
                if(!targetStr.equals(""))
                    target = Float.parseFloat(targetStr);
            }
        byte unit;
        // Measure 6 has no unit choice and is always stored with unit 10.
        if(measure == 6)
            unit = 10;
        else
        if(measure == 0)
            unit = profile.weightUnits[(byte)((ChoiceGroup)form.get(fi)).getSelectedIndex()];
        else
        if(measure == 1)
            unit = profile.heightUnits[(byte)((ChoiceGroup)form.get(fi)).getSelectedIndex()];
        else
            unit = profile.otherUnits[(byte)((ChoiceGroup)form.get(fi)).getSelectedIndex()];
        float storedValue = units.toValue(value, valueLow, unit);
        float storedTarget = units.toValue(target, targetLow, unit);
        dataManager.saveBodyData(storedValue, storedTarget, measure, false);
        Displayable nextScreen = goBack((byte)-1);
        showAlert("Body Data Saved", "Information Saved", AlertType.INFO, false, nextScreen, true);
    }

    /**
     * Items are the prompt at 0 and the gender choice at 1; state 27 sends Continue to saveGender.
     */
    private void showGenderRequired()
    {
        form = new Form("Gender not saved");
        form.append("Please enter your gender before continuing:\n");
        ChoiceGroup genderField = new ChoiceGroup("Gender:", 1, PersonalProfile.genderNames, null);
        form.append(genderField);
        form.addCommand(continueCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 27;
        display.setCurrent(form);
    }

    /**
     * Stores only the gender with an empty name and dob 0; when linked, body data is shown again,
     * and loadPersonal now finds a record.
     */
    private void saveGender(Form form, boolean isLinked)
    {
        int selectedIdx = ((ChoiceGroup)form.get(1)).getSelectedIndex();
        int genderCode = 0;
        if(selectedIdx == 1)
            genderCode = 1;
        dataManager.savePersonal("", 0, (byte)genderCode);
        if(isLinked)
            showBodyData();
    }

    /**
     * Lists the body measures and appends a Distance row last, which showUnitChooser recognises by
     * its position. If the icon fails to load, the Distance row is not added.
     */
    private void showUnitsSettings()
    {
        try
        {
            showBodyDataList("Units Settings", (byte)49, true, true, false);
            list.append("Distance", Image.createImage("/images/spanner_s.png"));
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Offers the units for the chosen row and preselects the saved display unit or the default.
     * profile.unitKind carries the kind (10 for distance) to saveUnitChoice; the choice is at item
     * 2.
     */
    private void showUnitChooser(String label, byte selected, byte itemCount)
    {
        pushScreen(list);
        form = new Form("Choose Unit");
        byte unitList[];
        byte defaultUnit;
        // The last entry of the units list is the distance unit
        if(selected == itemCount - 1)
        {
            unitList = store.distanceUnits;
            profile.unitKind = 10;
            defaultUnit = store.distanceUnit;
        } else
        {
            byte unitKind = profile.measureAt(selected);
            profile.unitKind = unitKind;
            if(unitKind == 0)
                unitList = profile.weightUnits;
            else
            if(unitKind == 1)
                unitList = profile.heightUnits;
            else
                unitList = profile.otherUnits;
            defaultUnit = profile.defaultUnits[unitKind];
        }
        byte homeUnit = dataManager.loadUnit(profile.unitKind);
        if(homeUnit == -1)
            homeUnit = defaultUnit;
        form.append((new StringBuffer()).append("Choose a default display unit for ").append(label).toString());
        form.append(new Spacer(form.getWidth(), 10));
        String unitNames[] = new String[unitList.length];
        byte sel = 0;
        for(byte i = 0; i < unitList.length; i++)
        {
            unitNames[i] = units.unitNames[unitList[i]];
            if(unitList[i] == homeUnit)
                sel = i;
        }

        ChoiceGroup unitField = new ChoiceGroup("Units:", 1, unitNames, null);
        unitField.setSelectedIndex(sel, true);
        form.append(unitField);
        screenState = 50;
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Maps the chosen position back through the same unit array showUnitChooser used and stores it
     * for the kind; the alert shows over the form without popping.
     */
    private void saveUnitChoice(Form form)
    {
        byte unitKind = profile.unitKind;
        int unitIdx = ((ChoiceGroup)form.get(2)).getSelectedIndex();
        byte unit;
        if(unitKind == 10)
            unit = store.distanceUnits[unitIdx];
        else
        if(unitKind == 0)
            unit = profile.weightUnits[unitIdx];
        else
        if(unitKind == 1)
            unit = profile.heightUnits[unitIdx];
        else
            unit = profile.otherUnits[unitIdx];
        dataManager.saveUnit(unitKind, unit);
        showAlert("Saved", "Display Unit Saved", AlertType.INFO, false, null, true);
    }

    /**
     * Switches one value field between a single labelled field and a caption plus two fields, to
     * suit the unit chosen in the ChoiceGroup multiplier items after it. Each split field adds two
     * items, hence the extra multiplier*2. Returns the new form size for the caller.
     */
    private int updateWeightFields(Form form, int targetSi, String labelTitle, byte unitCodes[], byte unitKind, byte multiplier)
    {
        int unitFormSi = targetSi + multiplier;
        if(form.get(targetSi) instanceof StringItem)
            unitFormSi += multiplier * 2;
        int unitIdx = ((ChoiceGroup)form.get(unitFormSi)).getSelectedIndex();
        String fieldLabel = formatLabel(labelTitle, units.unitLabels[unitCodes[unitIdx]]);
        // A single field is split only when the chosen unit is the split one; a split field is
        // joined only when it is not.
        if(unitCodes[unitIdx] == unitKind && (form.get(targetSi) instanceof TextField))
        {
            String fieldLabel1 = "Ft:";
            String fieldLabel2 = "In:";
            if(unitKind == 12)
            {
                fieldLabel1 = "St:";
                fieldLabel2 = "Lb:";
            }
            StringItem propertyLabel = new StringItem("", (new StringBuffer()).append(fieldLabel).append("\n").toString());
            propertyLabel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.set(targetSi++, propertyLabel);
            form.insert(targetSi++, new TextField(fieldLabel1, "", 10, 5));
            form.insert(targetSi, new TextField(fieldLabel2, "", 10, 5));
        } else
        if(unitCodes[unitIdx] != unitKind && (form.get(targetSi) instanceof StringItem))
        {
            form.set(targetSi++, new TextField(fieldLabel, "", 10, 5));
            form.delete(targetSi);
            form.delete(targetSi);
        }
        return form.size();
    }

    /**
     * Same switch for the profile forms, where the unit choice comes first at targetSi and the
     * value follows at targetSi+1.
     */
    private int updateMeasurementFields(Form form, int targetSi, String label, byte unitCodes[], byte splitUnit)
    {
        int unitIdx = ((ChoiceGroup)form.get(targetSi)).getSelectedIndex();
        String fieldLabel = formatLabel(label, units.unitLabels[unitCodes[unitIdx]]);
        int fieldSi = targetSi + 1;
        if(unitCodes[unitIdx] == splitUnit && (form.get(fieldSi) instanceof TextField))
        {
            String fieldLabel1 = "Ft:";
            String fieldLabel2 = "In:";
            if(splitUnit == 12)
            {
                fieldLabel1 = "St:";
                fieldLabel2 = "Lb:";
            }
            StringItem propertyLabel = new StringItem("", (new StringBuffer()).append(fieldLabel).append("\n").toString());
            propertyLabel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.set(fieldSi++, propertyLabel);
            form.insert(fieldSi++, new TextField(fieldLabel1, "", 10, 5));
            form.insert(fieldSi, new TextField(fieldLabel2, "", 10, 5));
        } else
        if(unitCodes[unitIdx] != splitUnit && (form.get(fieldSi) instanceof StringItem))
        {
            form.set(fieldSi++, new TextField(fieldLabel, "", 10, 5));
            form.delete(fieldSi);
            form.delete(fieldSi);
        }
        return form.size();
    }

    /**
     * Formats a split value, e.g. {5, 11} with unit 11 gives "5' 11\"" and {10, 4} with unit 12
     * gives "10st 4lbs".
     */
    private String formatFeetInches(float values[], byte unit)
    {
        String majorSuffix = "' ";
        String minorSuffix = "\"";
        if(unit == 12)
        {
            majorSuffix = "st ";
            minorSuffix = "lbs";
        }
        StringBuffer text = new StringBuffer();
        text.append(formatNumber(values[0], (byte)3));
        text.append(majorSuffix);
        text.append(formatNumber(values[1], (byte)3));
        text.append(minorSuffix);
        return text.toString();
    }

    /**
     * State 103 is the pending reset that OK on the alert carries out.
     */
    private void confirmReset()
    {
        pushScreen(list);
        showAlert("Reset?", "Are you sure you want to reset? All saved data will be deleted.", AlertType.WARNING, true, null, true);
        screenState = 103;
    }

    /**
     * Deletes every store and drops the navigation history, then starts again at the welcome
     * screen.
     */
    private void resetApplication()
    {
        ActivityRecordStore.deleteAllStores();
        screenStack = new Stack();
        stateStack = new Stack();
        System.gc();
        display.setCurrent(buildWelcomeScreen());
    }

    /**
     * Prefills the profile form with the saved dob and gender and inserts an activity level choice
     * at item 1, which shifts every later item by one; state 110 sends OK to saveKcalProjection as
     * linked.
     */
    private void showKcalProjection()
    {
        dataManager.loadPersonal();
        dataManager.saveBodyData(0.0F, 0.0F, (byte)0, true);
        int dob = profile.birthStamp;
        byte gender = profile.gender;
        profile.clear();
        form = (Form)buildProfileForm("Kcal Projection", dob, gender);
        String actLevels[] = {
            "Sedentary", "Lightly active", "Mod. active", "Very active", "Extremely active"
        };
        ChoiceGroup actField = new ChoiceGroup("Activity Level:", 1, actLevels, null);
        form.insert(1, actField);
        form.setItemStateListener(this);
        form.setCommandListener(this);
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        screenState = 110;
        display.setCurrent(form);
    }

    /**
     * Builds the profile form: text 0, spacer 1, dob 2, spacer 3, gender 4, spacer 5, weight unit
     * 6, weight 7, spacer 8, height unit 9, height 10. A dob of 0 or less starts at today's date;
     * labels and choices start at the default units.
     */
    private Displayable buildProfileForm(String title, int dob, byte gender)
    {
        Form modForm = new Form(title);
        modForm.append("Please enter all values.");
        modForm.append(new Spacer(modForm.getWidth(), 10));
        DateField dobField = new DateField("Date of birth: ", 1);
        if(dob > 0)
            dobField.setDate(new Date(dob * 1000L));
        else
            dobField.setDate(new Date());
        modForm.append(dobField);
        modForm.append(new Spacer(modForm.getWidth(), 10));
        ChoiceGroup genderField = new ChoiceGroup("Gender:", 1, PersonalProfile.genderNames, null);
        if(gender == 0)
            genderField.setSelectedIndex(0, true);
        else
            genderField.setSelectedIndex(1, true);
        modForm.append(genderField);
        modForm.append(new Spacer(modForm.getWidth(), 10));
        String weightLabel = formatLabel("Weight", units.unitLabels[profile.defaultUnits[0]]);
        modForm.append(buildUnitChoice(PersonalProfile.measureNames[0], profile.weightUnits, profile.defaultUnits[0]));
        modForm.append(new TextField(weightLabel, "", 10, 5));
        modForm.append(new Spacer(modForm.getWidth(), 10));
        String heightLabel = formatLabel("Height", units.unitLabels[profile.defaultUnits[1]]);
        modForm.append(buildUnitChoice(PersonalProfile.measureNames[1], profile.heightUnits, profile.defaultUnits[1]));
        modForm.append(new TextField(heightLabel, "", 10, 5));
        return modForm;
    }

    /**
     * Walks the profile form with di, skipping spacers; di starts at the dob (2, or 3 when the
     * activity choice is inserted). Split units need either part to be non-zero and other units
     * need the main value. Linked calls show a kcal estimate; others save the profile.
     */
    private void saveKcalProjection(Form form, boolean isLinked)
    {
        int dob = 0;
        float weight = 0.0F;
        float weightLow = 0.0F;
        float height = 0.0F;
        float heightLow = 0.0F;
        int di = 2;
        if(isLinked)
            di++;
        Date birthDate = ((DateField)form.get(di++)).getDate();
        if(birthDate != null)
            dob = (int)(birthDate.getTime() / 1000L);
        di++;
        int genderCode = 0;
        if(((ChoiceGroup)form.get(di++)).getSelectedIndex() == 1)
            genderCode = 1;
        di++;
        byte unit = profile.weightUnits[(byte)((ChoiceGroup)form.get(di++)).getSelectedIndex()];
        if(form.get(di) instanceof StringItem)
        {
            di++;
            String weightStr = ((TextField)form.get(di++)).getString();
            if(!weightStr.equals(""))
                weight = Float.parseFloat(weightStr);
            String weightLowStr = ((TextField)form.get(di++)).getString();
            if(!weightLowStr.equals(""))
                weightLow = Float.parseFloat(weightLowStr);
        } else
        {
            String weightStr = ((TextField)form.get(di++)).getString();
            if(!weightStr.equals(""))
                weight = Float.parseFloat(weightStr);
        }
        di++;
        byte measureUnit = profile.heightUnits[(byte)((ChoiceGroup)form.get(di++)).getSelectedIndex()];
        if(form.get(di) instanceof StringItem)
        {
            di++;
            String heightStr = ((TextField)form.get(di++)).getString();
            if(!heightStr.equals(""))
                height = Float.parseFloat(heightStr);
            String heightLowStr = ((TextField)form.get(di)).getString();
            if(!heightLowStr.equals(""))
                heightLow = Float.parseFloat(heightLowStr);
        } else
        {
            String heightStr = ((TextField)form.get(di)).getString();
            if(!heightStr.equals(""))
                height = Float.parseFloat(heightStr);
        }
        if(dob != 0)
        {
            if(weight == 0.0F && unit != 12)
            {
                showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
                return;
            }
            if(height == 0.0F && measureUnit != 11)
            {
                showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
                return;
            }
            if(weight == 0.0F && weightLow == 0.0F && unit == 12)
            {
                showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
                return;
            }
            if(height == 0.0F && heightLow == 0.0F && measureUnit == 11)
            {
                showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
                return;
            }
            float storedWeight = units.toValue(weight, weightLow, unit);
            float storedHeight = units.toValue(height, heightLow, measureUnit);
            if(isLinked)
            {
                // The stored height goes through convertValue with unit code 0 before the BMR
                // call, while the weight is passed as stored.
                showKcalResult(dob, (byte)genderCode, storedWeight, ResourceContext.convertValue(storedHeight, (byte)0, true), (byte)((ChoiceGroup)form.get(1)).getSelectedIndex());
                return;
            }
            saveMeasurement(dob, (byte)genderCode, storedWeight, storedHeight);
            return;
        }
        showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
    }

    /**
     * Multiplies the BMR by the factor for the chosen activity level, whose five entries match the
     * five levels; e.g. a BMR of 1500 at level 1 gives 1500 × 1.375 = 2062.5.
     */
    private void showKcalResult(int birthDate, byte gender, float weight, float height, byte activityIdx)
    {
        double multipliers[] = {
            1.2D, 1.375D, 1.55D, 1.725D, 1.9D
        };
        String message = formatNumber(PersonalProfile.bmr(gender, weight, height, PersonalProfile.ageYears(birthDate)) * multipliers[activityIdx], (byte)3);
        showAlert("Kcal Projection", (new StringBuffer()).append("Your estimated kcal expenditure is ").append(message).append("kcal").toString(), AlertType.INFO, false, null, true);
    }

    private void showAnalysisMenu()
    {
        String listLabels[] = {
            "Medication Diary", "Activity Diary", "Activity Totals", "Body Data"
        };
        String iconNames[] = {
            "pill_s.png", "ball_s.png", "ball_s.png", "person.png"
        };
        Command commands[] = {
            selectCommand, backCommand
        };
        list = buildList("Analysis", listLabels, iconNames, commands, false, false);
        screenState = 9;
        display.setCurrent(list);
    }

    private void onAnalysisOption(byte chosenIdx)
    {
        pushScreen(list);
        switch(chosenIdx)
        {
        case 0:
            showDiary((byte)0);
            break;

        case 1:
            showDiary((byte)1);
            break;

        case 2:
            showChartList("Activities", (byte)24);
            break;

        case 3:
            showBodyDataList("Body Data", (byte)30, false, false, true);
            break;
        }
    }

    /**
     * Lists one row per saved day as the date and its entry count, e.g. "dd/mm/yyyy (3 items)";
     * state 22 or 4 sends a chosen day to showDiaryList. With no days a message form with Back is
     * shown and screenState is left as it was.
     */
    private Displayable showDiary(byte typeFilter)
    {
        boolean hasSavedItems = dataManager.loadActivities(typeFilter, 0);
        String listName = "";
        int resultState = 0;
        if(typeFilter == 1)
        {
            listName = "Activity Diary";
            resultState = 22;
        } else
        if(typeFilter == 0)
        {
            listName = "Medication Diary";
            resultState = 4;
        }
        int count = 0;
        if(hasSavedItems && store.dayStamps != null)
            count = store.dayStamps.length;
        Displayable screen;
        if(count == 0)
        {
            String message = "";
            if(typeFilter == 1)
                message = "No Activities have been saved.";
            else
            if(typeFilter == 0)
                message = "No Medications have been saved.";
            form = null;
            form = new Form(listName);
            form.append(message);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            screen = form;
        } else
        {
            String days[] = new String[count];
            StringBuffer dayBuffer = new StringBuffer();
            for(short i = 0; i < store.dayStamps.length; i++)
            {
                dayBuffer.append(formatDate(store.dayStamps[i], true, false));
                dayBuffer.append(" (");
                dayBuffer.append(store.entryCounts[i]);
                dayBuffer.append(" items)");
                days[i] = dayBuffer.toString();
                dayBuffer.delete(0, dayBuffer.length());
            }

            list = buildList(listName, days, null, new Command[] {
                selectCommand, backCommand
            }, false, false);
            display.setCurrent(list);
            screenState = (byte)resultState;
            screen = list;
        }
        return screen;
    }

    /**
     * Lists the entries of one diary day. isGroupSelection is false when goBack rebuilds the list,
     * so nothing is pushed a second time. A true result from loadActivityDetails, or no entries,
     * gives a placeholder in state -1.
     */
    private Displayable showDiaryList(byte idx, boolean isGroupSelection, byte typeFilter)
    {
        if(isGroupSelection)
            pushScreen(list);
        String listName = "";
        int resultState = 0;
        if(typeFilter == 1)
        {
            listName = "Activity Diary";
            resultState = 23;
        } else
        if(typeFilter == 0)
        {
            listName = "Medication Diary";
            resultState = 5;
        }
        boolean loadFailed = dataManager.loadActivityDetails(idx, typeFilter, null);
        StringBuffer messageBuffer = new StringBuffer();
        int count = 0;
        if(!loadFailed && store.entryTimes != null)
            count = store.entryTimes.length;
        String entries[];
        Command dialogCommands[];
        if(count > 0)
        {
            entries = new String[count];
            for(short i = 0; i < store.entryTimes.length; i++)
            {
                messageBuffer.append(formatTime(store.entryTimes[i], true));
                messageBuffer.append(" ");
                if(typeFilter == 1)
                {
                    messageBuffer.append(store.lookupName(store.stepIds[i], store.sequence[i], false, typeFilter, false));
                    messageBuffer.append(": ");
                    messageBuffer.append(formatNumber(store.energies[i], (byte)3));
                    messageBuffer.append("kcal ");
                    messageBuffer.append(formatNumber(store.durations[i], (byte)3));
                    messageBuffer.append("mins ");
                    // Read on each pass so every row uses the saved or default distance unit.
                    byte homeUnit = dataManager.loadUnit(10);
                    if(homeUnit == -1)
                        homeUnit = store.distanceUnit;
                    messageBuffer.append(formatNumber(ResourceContext.convertValue(store.distances[i], homeUnit, true), (byte)3));
                    messageBuffer.append(units.unitLabels[homeUnit]);
                    messageBuffer.append(" ");
                } else
                if(typeFilter == 0)
                {
                    messageBuffer.append(store.medicationNames[i]);
                    messageBuffer.append(" ");
                    messageBuffer.append(trimDecimal(store.dosages[i]));
                    messageBuffer.append(units.medicationUnits[store.dosageUnits[i]]);
                }
                entries[i] = messageBuffer.toString();
                messageBuffer.delete(0, messageBuffer.length());
            }

            // Only activity entries get Select, which opens showActivityDetail.
            if(typeFilter == 0)
                dialogCommands = (new Command[] {
                    deleteCommand, editCommand, backCommand
                });
            else
                dialogCommands = (new Command[] {
                    deleteCommand, editCommand, selectCommand, backCommand
                });
            screenState = (byte)resultState;
        } else
        {
            entries = (new String[] {
                "No items in diary"
            });
            dialogCommands = (new Command[] {
                backCommand
            });
            screenState = -1;
        }
        list = buildList(listName, entries, null, dialogCommands, false, false);
        display.setCurrent(list);
        return list;
    }

    /**
     * Read-only view of one diary entry, with distance in the saved or default unit.
     */
    private void showActivityDetail(byte idx)
    {
        pushScreen(list);
        form = new Form("Activity");
        String actName = store.lookupName(store.stepIds[idx], store.sequence[idx], false, (byte)1, false);
        StringItem title = new StringItem("", (new StringBuffer()).append(actName).append("\n").toString());
        title.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        form.append(title);
        form.append(new Spacer(form.getWidth(), 4));
        byte homeUnit = dataManager.loadUnit(10);
        if(homeUnit == -1)
            homeUnit = store.distanceUnit;
        float value = ResourceContext.convertValue(store.distances[idx], homeUnit, true);
        form.append(new StringItem("Cals Burned; ", (new StringBuffer()).append(formatNumber(store.energies[idx], (byte)3)).append("kcal\n").toString()));
        form.append(new StringItem("Duration: ", (new StringBuffer()).append(formatNumber(store.durations[idx], (byte)3)).append("min\n").toString()));
        form.append(new StringItem("Distance: ", (new StringBuffer()).append(formatNumber(value, (byte)3)).append(units.unitLabels[homeUnit]).append("\n").toString()));
        form.append(new StringItem("Time: ", (new StringBuffer()).append(formatTime(store.entryTimes[idx], true)).append("\n").toString()));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Runs after OK on the delete confirmation. The record is matched by all its stored values; on
     * success the day totals are reduced for non-negative ids and the day reloaded. goBack
     * discards the entry confirmDelete pushed, and the same list stays on screen in state 23.
     */
    private void deleteActivityEntry(byte idx)
    {
        boolean deleted = dataManager.removeActivity(store.energies[idx], store.durations[idx], store.distances[idx], store.entryTimes[idx], store.stepIds[idx], store.sequence[idx]);
        if(deleted)
        {
            if(store.stepIds[idx] >= 0)
                dataManager.subtractFromTotals(store.energies[idx], store.durations[idx], store.distances[idx], list.size() - 1);
            dataManager.loadActivityDetails((byte)store.cursor, (byte)1, null);
        }
        if(deleted)
            list.delete(idx);
        goBack((byte)-1);
        display.setCurrent(list);
        screenState = 23;
    }

    /**
     * Same sequence as deleteActivityEntry for the medication diary, returning to state 5.
     */
    private void deleteMedicationEntry(byte idx)
    {
        boolean deleted = dataManager.removeMedication(store.medicationNames[idx], store.dosages[idx], store.dosageUnits[idx], store.entryTimes[idx]);
        if(deleted)
            dataManager.loadActivityDetails((byte)store.cursor, (byte)0, null);
        if(deleted)
            list.delete(idx);
        goBack((byte)-1);
        display.setCurrent(list);
        screenState = 5;
    }

    /**
     * Shows the last medication entry of the first loaded day, current weight and BMI, then
     * activity figures for today.
     */
    private void showHealthSummary()
    {
        String noValue = "no value";
        form = new Form("Health Summary");
        String medicationTime = "No Value";
        String medicationName = "No Value";
        String medicationQuantity = "No Value";
        dataManager.loadActivities((byte)0, 0);
        // loadActivityDetails is run only when days exist, and its false result means the day's
        // entries were loaded.
        if(store.dayStamps != null && !dataManager.loadActivityDetails((byte)0, (byte)0, null))
        {
            byte idx = (byte)(store.dosages.length - 1);
            medicationTime = formatTime(store.entryTimes[idx], true);
            medicationName = store.medicationNames[idx];
            medicationQuantity = (new StringBuffer()).append(trimDecimal(store.dosages[idx])).append(units.medicationUnits[store.dosageUnits[idx]]).toString();
        }
        StringItem title = new StringItem("", "Medication\n");
        title.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
        form.append(title);
        form.append(new StringItem("Time: ", (new StringBuffer()).append(medicationTime).append("\n").toString()));
        form.append(new StringItem("Medication: ", (new StringBuffer()).append(medicationName).append("\n").toString()));
        form.append(new StringItem("Dosage: ", (new StringBuffer()).append(medicationQuantity).append("\n").toString()));
        form.append(new Spacer(form.getWidth(), 10));
        dataManager.saveBodyData(0.0F, 0.0F, (byte)0, true);
        byte unit = dataManager.loadUnit(0);
        if(unit == -1)
            unit = profile.defaultUnits[0];
        float weight = profile.values[1];
        // Weight is shown in the display unit, but the BMI below divides the stored weight by the
        // stored height squared, e.g. 70 and 1.75 give 22.857.
        float displayWeight = ResourceContext.convertValue(weight, unit, true);
        float height = profile.values[2];
        StringBuffer msgBuffer = new StringBuffer();
        String weightText;
        if(displayWeight != 0.0F)
        {
            if(unit == 12)
            {
                msgBuffer.append(formatFeetInches(units.splitValue(displayWeight, unit), unit));
            } else
            {
                msgBuffer.append(formatNumber(displayWeight, (byte)3));
                msgBuffer.append(units.unitLabels[unit]);
            }
            msgBuffer.append("\n");
            weightText = msgBuffer.toString();
            msgBuffer.delete(0, msgBuffer.length());
        } else
        {
            weightText = noValue;
        }
        StringItem bodyTitle = new StringItem("", "Body Data\n");
        bodyTitle.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
        form.append(bodyTitle);
        form.append(new StringItem("Current Weight: ", weightText));
        String bmiText;
        if(height != 0.0F && weight != 0.0F)
        {
            msgBuffer.append(formatNumber(weight / (height * height), (byte)3));
            msgBuffer.append("\n");
            bmiText = msgBuffer.toString();
            msgBuffer.delete(0, msgBuffer.length());
        } else
        {
            bmiText = noValue;
        }
        form.append(new StringItem("Current BMI: ", bmiText));
        form.append(new Spacer(form.getWidth(), 10));
        appendActivitySummary(form, dataManager.currentDay());
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Adds, for the first two metrics, today's value (the series entry whose day equals now, else
     * 0) and the average from computeAverages (0 when null). Returns today's value of metric 0.
     */
    private float appendActivitySummary(Form form, int now)
    {
        float caloriesToday = 0.0F;
        float averages[] = dataManager.computeAverages(null, null, true, (byte)3);
        StringItem activitiesTitle = new StringItem("", "Activities\n");
        activitiesTitle.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
        form.append(activitiesTitle);
        float latestValues[] = new float[2];
        for(byte i = 0; i < 2; i++)
        {
            StringItem metricLabel = new StringItem("", (new StringBuffer()).append(ActivityTable.metricNames[i]).append(":\n").toString());
            metricLabel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.append(metricLabel);
            if(dataManager.loadValueAt(i, (byte)3, false))
            {
                for(byte j = 0; j < store.seriesDays.length; j++)
                    if(store.seriesDays[j] == now)
                    {
                        latestValues[i] = store.seriesValues[j];
                        break;
                    }

            }
            if(i == 0)
                caloriesToday = latestValues[0];
            form.append(new StringItem("", formatSummaryLine("Today", latestValues[i], ActivityTable.metricUnits[i])));
            float average;
            if(averages == null)
                average = 0.0F;
            else
                average = averages[i];
            form.append(new StringItem("", formatSummaryLine("Avg", average, ActivityTable.metricUnits[i])));
        }

        return caloriesToday;
    }

    /**
     * E.g. "Today", 12.5 and a unit text give "Today: 12.5" followed by the unit and a newline.
     */
    private String formatSummaryLine(String heading, float value, String unit)
    {
        StringBuffer lineBuffer = new StringBuffer();
        lineBuffer.append(heading);
        lineBuffer.append(": ");
        lineBuffer.append(formatNumber(value, (byte)3));
        lineBuffer.append(unit);
        lineBuffer.append("\n");
        return lineBuffer.toString();
    }

    private void showChartsMenu()
    {
        String groupNames[] = {
            "Activity Totals", "Body Data"
        };
        String iconNames[] = {
            "ball_s.png", "person.png"
        };
        Command menuCommands[] = {
            selectCommand, backCommand
        };
        list = buildList("Charts", groupNames, iconNames, menuCommands, false, false);
        screenState = 45;
        display.setCurrent(list);
    }

    private void onChartOption(byte idx)
    {
        pushScreen(list);
        switch(idx)
        {
        case 0:
            showChartList("Activity Totals Chart", (byte)47);
            break;

        case 1:
            showBodyDataList("Body Data Chart", (byte)48, false, false, true);
            break;
        }
    }

    /**
     * Fits the series into seven chart slots and shows a GraphCanvas. Inputs are reversed, so the
     * last value lands in slot 0. Exactly seven values fill all slots; fewer fill the right-hand
     * slots and pad the rest with 0 and "-"; more keep the last seven input values. Without items,
     * values and labels stay null.
     */
    private void showChart(String label, float values[], int dates[], String unitLabel, byte unit, float targetValue, boolean hasItems, boolean isConverted)
    {
        float chartValues[] = null;
        String labels[] = null;
        String highValueString = "";
        String goalString = "";
        float highValueToDisplay = 0.0F;
        if(hasItems)
        {
            short count = (short)values.length;
            float reversedValues[] = new float[count];
            int reversedDates[] = new int[count];
            short pos = (short)(count - 1);
            for(int i = 0; i < count; i++)
            {
                reversedValues[pos] = values[i];
                reversedDates[pos] = dates[i];
                pos--;
            }

            if(count == 7)
            {
                chartValues = reversedValues;
                labels = new String[7];
                for(int i = 0; i < 7; i++)
                    labels[i] = formatDate(reversedDates[i], false, false);

            } else
            {
                chartValues = new float[7];
                labels = new String[7];
                if(count > 7)
                    count = 7;
                byte slot = 6;
                for(int i = count - 1; i >= 0; i--)
                {
                    chartValues[slot] = reversedValues[i];
                    labels[slot] = formatDate(reversedDates[i], false, false);
                    slot--;
                }

                for(; slot >= 0; slot--)
                {
                    chartValues[slot] = 0.0F;
                    labels[slot] = "-";
                }

            }
            // The top value starts at 0, so a chart of only negative values tops out at 0.
            for(int i = 0; i < chartValues.length; i++)
                if(chartValues[i] > highValueToDisplay)
                    highValueToDisplay = chartValues[i];

            // The top and goal texts use display units when converted, and a split pair for units
            // 11 and 12.
            if(unit != 12 && unit != 11)
            {
                if(isConverted)
                {
                    highValueString = formatNumber(ResourceContext.convertValue(highValueToDisplay, unit, true), (byte)3);
                    goalString = formatNumber(ResourceContext.convertValue(targetValue, unit, true), (byte)3);
                } else
                {
                    highValueString = formatNumber(highValueToDisplay, (byte)3);
                    goalString = formatNumber(targetValue, (byte)3);
                }
            } else
            {
                highValueString = formatFeetInches(units.splitValue(highValueToDisplay, unit), unit);
                goalString = formatFeetInches(units.splitValue(targetValue, unit), unit);
            }
        }
        GraphCanvas chart = new GraphCanvas(this);
        if(!unitLabel.equals(""))
            label = (new StringBuffer()).append(label).append(" (").append(unitLabel).append(")").toString();
        chart.setData(label, chartValues, labels, targetValue, hasItems, unitLabel, highValueToDisplay, highValueString, goalString, this);
        display.setCurrent(chart);
    }

    /**
     * Lists every metric; state 24 shows a metric's values and 47 charts them.
     */
    private void showChartList(String label, byte type)
    {
        Command menuCommands[] = {
            selectCommand, backCommand
        };
        list = buildList(label, ActivityTable.metricNames, new String[] {
            "ball_s.png"
        }, menuCommands, false, false);
        display.setCurrent(list);
        screenState = type;
    }

    /**
     * Lists the body measures for the user's gender, mapping rows to measures through
     * displayIndex. When excludeUnitless is set, measure 6 is dropped in the gender-1 branch and
     * the count is lowered by one for gender 1 to match. includeBmi adds a "BMI" row mapped to 8.
     */
    private void showBodyDataList(String label, byte responseCode, boolean excludeUnitless, boolean settingsIcon, boolean includeBmi)
    {
        dataManager.loadPersonal();
        byte gender = profile.gender;
        profile.clear();
        short itemCount = 0;
        for(byte i = 0; i < PersonalProfile.genderScope.length; i++)
            if(PersonalProfile.genderScope[i] == 2 || PersonalProfile.genderScope[i] == gender)
                itemCount++;

        if(gender == 1 && excludeUnitless)
            itemCount--;
        if(includeBmi)
            itemCount++;
        String measures[] = new String[itemCount];
        profile.displayIndex = new byte[itemCount];
        new StringBuffer();
        boolean include = false;
        byte pos = 0;
        for(byte i = 0; i < PersonalProfile.measureNames.length; i++)
        {
            byte scope = PersonalProfile.genderScope[i];
            if(scope == 2)
                include = true;
            else
            if(scope == 0 && gender == 0)
                include = true;
            else
            if(scope == 1 && gender == 1)
            {
                include = true;
                if(i == 6 && excludeUnitless)
                    include = false;
            }
            if(include)
            {
                profile.displayIndex[pos] = i;
                measures[pos++] = PersonalProfile.measureNames[i];
                include = false;
            }
        }

        if(includeBmi)
        {
            measures[pos] = "BMI";
            profile.displayIndex[pos] = 8;
        }
        String images[] = {
            "person.png"
        };
        Command options[] = new Command[2];
        options[0] = backCommand;
        // Both branches add Select; the settings flag only swaps the icon.
        if(settingsIcon)
        {
            options[1] = selectCommand;
            images[0] = "spanner_s.png";
        } else
        {
            options[1] = selectCommand;
        }
        list = buildList(label, measures, images, options, false, false);
        display.setCurrent(list);
        screenState = responseCode;
    }

    /**
     * Shows or charts the saved values of a body measure or activity metric. For body rows the
     * list row maps through displayIndex and loads at measure+1, the same offset as
     * profile.values; row 8 is BMI, computed from the weight and height series.
     */
    private void showDataDetail(short idx, String logNames[], String logUnits[], byte typeFilter, boolean isBody, boolean isChart)
    {
        pushScreen(list);
        float target = 0.0F;
        String title = "";
        boolean isConverted = false;
        short loadIndex = idx;
        if(isBody)
        {
            idx = profile.displayIndex[idx];
            loadIndex = (short)(idx + 1);
        }
        boolean hasData = false;
        if(idx == 8 && isBody)
        {
            title = "BMI";
        } else
        {
            hasData = dataManager.loadValueAt(loadIndex, typeFilter, isBody);
            title = logNames[idx];
        }
        byte unit = 10;
        int dates[];
        float values[];
        String unitLabel;
        if(isBody)
        {
            dates = profile.sampleTimes;
            values = profile.sampleValues;
            if(idx != 8)
            {
                unit = dataManager.loadUnit(idx);
                if(unit == -1)
                    unit = profile.defaultUnits[idx];
                isConverted = true;
            }
            // Weight values are copied before the second load, which replaces profile.sampleValues
            // with the targets; the first target becomes the goal.
            if(idx == 0)
            {
                if(profile.sampleValues != null && values.length != 0)
                {
                    int length = profile.sampleValues.length;
                    values = new float[length];
                    for(short i = 0; i < length; i++)
                        values[i] = profile.sampleValues[i];

                    dataManager.loadValueAt((short)0, typeFilter, isBody);
                    float targets[] = profile.sampleValues;
                    if(targets != null)
                        target = targets[0];
                }
            } else
            if(idx == 8)
            {
                boolean weightLoaded = dataManager.loadValueAt((short)1, typeFilter, isBody);
                float weights[] = profile.sampleValues;
                int weightDates[] = profile.sampleTimes;
                boolean heightLoaded = dataManager.loadValueAt((short)2, typeFilter, isBody);
                float heights[] = profile.sampleValues;
                int heightDates[] = profile.sampleTimes;
                // BMI is computed entry by entry only where the weight and height dates match and
                // height is non-zero; other entries become 0.
                if(weightLoaded && heightLoaded)
                {
                    hasData = true;
                    values = new float[weights.length];
                    for(byte i = 0; i < weights.length; i++)
                        if(weightDates[i] == heightDates[i] && heights[i] != 0.0F)
                            values[i] = weights[i] / (heights[i] * heights[i]);
                        else
                            values[i] = 0.0F;

                }
                // Read after the height load, so BMI rows use the height series' dates.
                dates = profile.sampleTimes;
                unit = 10;
            }
            unitLabel = units.unitLabels[unit];
        } else
        {
            dates = store.seriesDays;
            values = store.seriesValues;
            target = dataManager.getLimit(idx, typeFilter);
            // Metric 2 of the activity metrics is a distance and is shown in the saved or default
            // distance unit.
            if(typeFilter == 3 && idx == 2)
            {
                unit = dataManager.loadUnit(10);
                if(unit == -1)
                    unit = store.distanceUnit;
                unitLabel = units.unitLabels[unit];
                isConverted = true;
            } else
            {
                unitLabel = logUnits[idx];
            }
        }
        if(isChart)
        {
            showChart(title, values, dates, unitLabel, unit, target, hasData, isConverted);
            return;
        }
        form = null;
        form = new Form(title);
        StringBuffer valuesBuff = new StringBuffer();
        valuesBuff.append("Values for \"");
        valuesBuff.append(title);
        valuesBuff.append("\"\n\n");
        if(idx == 8 && isBody)
            valuesBuff.append("Underweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater\n\n");
        if(hasData && values != null && values.length != 0)
        {
            for(short i = 0; i < values.length; i++)
            {
                valuesBuff.append(formatDate(dates[i], true, false));
                valuesBuff.append(" ");
                if(unit != 12 && unit != 11)
                {
                    // Stored values are converted for body measures other than BMI and for the
                    // distance metric; other metrics print as stored.
                    if(isBody && idx != 8 || typeFilter == 3 && idx == 2)
                    {
                        valuesBuff.append(formatNumber(ResourceContext.convertValue(values[i], unit, true), (byte)3));
                        valuesBuff.append(unitLabel);
                    } else
                    {
                        valuesBuff.append(formatNumber(values[i], (byte)3));
                        valuesBuff.append(unitLabel);
                    }
                } else
                {
                    valuesBuff.append(formatFeetInches(units.splitValue(values[i], unit), unit));
                }
                if(isBody && idx == 0)
                {
                    valuesBuff.append("  target: ");
                    if(unit == 12)
                    {
                        valuesBuff.append(formatFeetInches(units.splitValue(target, unit), unit));
                    } else
                    {
                        valuesBuff.append(formatNumber(ResourceContext.convertValue(target, unit, true), (byte)3));
                        valuesBuff.append(unitLabel);
                    }
                }
                valuesBuff.append("\n");
            }

        } else
        {
            valuesBuff.append("No values have been saved");
        }
        form.append(valuesBuff.toString());
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * The row order here must match the cases in onConnectOption; state 51 is also where
     * showConnectResult returns.
     */
    private void showConnectMenu()
    {
        String groupLabels[] = {
            "Help", "Username", "Upload Diaries", "Download Plans/Limits"
        };
        String iconNames[] = {
            "help_s.png", "myitem.png", "up.png", "down.png"
        };
        Command commands[] = {
            selectCommand, backCommand
        };
        list = buildList("CareLink Connect", groupLabels, iconNames, commands, false, false);
        screenState = 51;
        display.setCurrent(list);
    }

    private void onConnectOption(byte idx)
    {
        pushScreen(list);
        switch(idx)
        {
        case 0:
            showConnectHelp();
            break;

        case 1:
            showLoginForm();
            break;

        case 2:
            onUploadRequested();
            break;

        case 3:
            onDownloadRequested();
            break;
        }
    }

    private void showConnectHelp()
    {
        form = new Form("Connect Help");
        form.append("Go to www.carelink.example to get your username/web account and to save your data for more detailed analysis.");
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Items are the intro at 0, username at 1 and password at 2, where 0x10000 is
     * TextField.PASSWORD; the saved username is prefilled and the password starts empty.
     */
    private void showLoginForm()
    {
        form = new Form("Username/Password");
        String cred[] = dataManager.loadClinic();
        String userName = "";
        if(cred != null)
            userName = cred[0];
        form.append("Please enter your CareLink username and password below\n");
        form.append(new TextField("Username:", userName, 30, 0));
        form.append(new TextField("Password:", "", 30, 0x10000));
        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 52;
        display.setCurrent(form);
    }

    /**
     * After storing the credentials, the connect menu row that led here decides what follows: row
     * 1 returns with a message, row 2 starts an upload and row 3 a download. The list field still
     * refers to that menu because the login form is not a List.
     */
    private void saveLogin(Form form)
    {
        String user = ((TextField)form.get(1)).getString();
        String pass = ((TextField)form.get(2)).getString();
        if(!user.equals("") && !pass.equals(""))
        {
            dataManager.saveClinic(user, pass);
            byte idx = (byte)list.getSelectedIndex();
            if(idx == 1)
            {
                Displayable nextScreen = goBack((byte)-1);
                showAlert("Username/Password", "Username & Password saved", AlertType.INFO, false, nextScreen, true);
                return;
            }
            if(idx == 2)
            {
                startSync((byte)0);
                return;
            }
            if(idx == 3)
                startSync((byte)1);
            return;
        }
        showAlert("Username/Password", "Please enter both username and password", AlertType.INFO, false, null, true);
    }

    /**
     * Without saved credentials the login form comes first, and saveLogin then starts the upload.
     */
    private void onUploadRequested()
    {
        String credentials[] = dataManager.loadClinic();
        if(credentials == null)
        {
            showLoginForm();
            return;
        }
        startSync((byte)0);
    }

    private void onDownloadRequested()
    {
        String credentials[] = dataManager.loadClinic();
        if(credentials == null)
        {
            showLoginForm();
            return;
        }
        startSync((byte)1);
    }

    /**
     * Starts a sync on its own thread behind a screen with Cancel; mode 0 is used for upload and 1
     * for download. State 69 routes Cancel to cancelSync.
     */
    private void startSync(byte inOutMode)
    {
        ConnectScreen screen = new ConnectScreen();
        screen.addCommand(cancelCommand);
        screen.setCommandListener(this);
        syncTask = new UploadTask(this, dataManager, profile, store, screen, inOutMode);
        screenState = 69;
        display.setCurrent(screen);
        syncThread = new Thread(syncTask);
        syncThread.start();
    }

    /**
     * Public so the sync task can report; it pops back to the connect menu and shows the message
     * over it.
     */
    public final void showConnectResult(String msg)
    {
        goBack((byte)51);
        showAlert("Connect Result", msg, AlertType.INFO, false, list, true);
        screenState = 51;
        System.gc();
    }

    /**
     * Asks the task to stop, interrupts its thread and drops both references, then pops the
     * connect menu entry pushed by onConnectOption.
     */
    private void cancelSync()
    {
        if(syncTask != null)
            syncTask.cancel();
        if(syncThread != null)
            syncThread.interrupt();
        syncTask = null;
        syncThread = null;
        System.gc();
        goBack((byte)-1);
    }

    private void showHelpMenu()
    {
        String groupLabels[] = {
            "Abbreviations", "About", "Menu Options"
        };
        Command menuCommands[] = {
            selectCommand, backCommand
        };
        list = buildList("Help", groupLabels, new String[] {
            "help_s.png"
        }, menuCommands, false, false);
        screenState = 87;
        display.setCurrent(list);
    }

    private void onHelpOption(byte idx)
    {
        pushScreen(list);
        switch(idx)
        {
        case 0:
            showAbbreviations();
            break;

        case 1:
            showAbout();
            break;

        case 2:
            showMenuOptions();
            break;
        }
    }

    /**
     * The names and definitions arrays are parallel, with fourteen entries each, as showInfoList
     * indexes both by position.
     */
    private void showAbbreviations()
    {
        String names[] = {
            "Avg", "BMI", "BMR", "cm", "ft", "g", "in", "kg", "m", "Max", "mg", "Min", "Oz", "Tgt"
        };
        String definitions[] = {
            "Average.", "Body Mass Index. \nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater", "Basal Metabolic Rate.", "Centimetre. There are 100 centimetres in a metre.", "Foot. There are 12 inches in a foot.", "Gram or gramme. There are one thousand grammes in a kilogram. Converting ml to g depends on the density of the liquid. Mass = Density x Volume. For example density of Coke=1.040. so for 40ml coke the mass = 40x1.04 = 41.6g", "Inch. There are 12 inches in a foot.", "Kilogram. There are one thousand grammes in a kilogram.", "Metre. There are 100 centimetres in a metre.", "Maximum.", "Milligram. There are one thousand milligrams in a gram.", "Minimum.", "Ounces, 10oz is 283.5g", "Target."
        };
        showInfoList("Abbreviations", names, definitions);
    }

    /**
     * Title, version and support address come from the application descriptor properties.
     */
    private void showAbout()
    {
        form = new Form("About");
        form.append((new StringBuffer()).append(getAppTitle()).append(" version ").append(getAppVersion()).append(" \u00a9 2007 CareLink Solutions. Patents Pending.").toString());
        form.append(new Spacer(form.getWidth(), 10));
        form.append((new StringBuffer()).append("For support go to ").append(getInfoUrl()).toString());
        form.append(new Spacer(form.getWidth(), 10));
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void showMenuOptions()
    {
        String names[] = {
            "Health Summary", "Medication", "Activity", "Analysis", "Chart", "Personal", "Connect"
        };
        String definitions[] = {
            "Provides a quick overview of your current and average nutrition and health data.", "Enables you to input the medications you take throughout the day.", "Enables you to input the activities you do throughout the day, view downloaded plans and set activity limits.", "Lets you analyse your progress over time so you can manage your nutrition and fitness with greater precision.", "Lets you chart your progress over time so you can easily visualise any data trends.", "Allows you to enter body measurement data and set application settings.", (new StringBuffer()).append("Enables you to upload / backup your data to your CareLink account where more sophisticated analysis tools are available. Use the username and password provided to backup your data and also to login online to your account at ").append(getInfoUrl()).append(". Connect also lets you download plans and limits set by your Health Professional.").toString()
        };
        showInfoList("Menu Options", names, definitions);
    }

    /**
     * Builds one StringItem per name and definition pair; definitions needs at least as many
     * entries as names.
     */
    private void showInfoList(String label, String names[], String definitions[])
    {
        form = new Form(label);
        for(byte i = 0; i < names.length; i++)
            form.append(new StringItem((new StringBuffer()).append(names[i]).append(": ").toString(), (new StringBuffer()).append(definitions[i]).append("\n").toString()));

        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Configures the shared alert and shows it. Timeout -2 is Alert.FOREVER, so the user must
     * dismiss it. Confirmations get OK and Cancel routed to commandAction; plain messages get OK
     * only, and the null listener restores the default dismiss. isError false removes Cancel even
     * from a confirmation.
     */
    private void showAlert(String title, String message, AlertType alertType, boolean showOkButton, Displayable nextScreen, boolean isError)
    {
        if(alert == null)
            alert = new Alert(title);
        alert.setTitle(title);
        alert.setType(alertType);
        alert.setString(message);
        alert.setTimeout(-2);
        if(showOkButton)
        {
            alert.addCommand(okCommand);
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);
        } else
        {
            alert.removeCommand(cancelCommand);
            alert.removeCommand(okCommand);
            alert.addCommand(okCommand);
            alert.setCommandListener(null);
        }
        if(!isError)
            alert.removeCommand(cancelCommand);
        // Both go through the display's queue, so a screen change queued just before (as goBack
        // makes) cannot replace the alert; the alert then returns to nextScreen
        if(nextScreen != null)
            display.setCurrent(nextScreen);
        display.setCurrent(alert);
    }

    /**
     * A displayable already on the stack is not pushed again, but a rebuilt list is a new object
     * and is pushed.
     */
    private void pushScreen(Displayable screen)
    {
        if(screenStack.search(screen) == -1)
        {
            screenStack.push(screen);
            stateStack.push(new Byte(screenState));
        }
    }

    /**
     * Builds an IMPLICIT list (type 3). Icons apply only when there is one icon for all rows or
     * one per row; an empty file name leaves that row without an icon, and a load failure drops
     * all icons. Fit policy 1 is TEXT_WRAP_ON.
     */
    private List buildList(String title, String items[], String iconFiles[], Command commands[], boolean fit, boolean isSmallFont)
    {
        Image itemIcons[] = null;
        if(iconFiles != null && iconFiles.length != 0)
            try
            {
                short iconCount = (short)iconFiles.length;
                short itemCount = (short)items.length;
                if(iconCount == itemCount || iconCount == 1)
                {
                    Image defaultIcon = null;
                    if(iconCount == 1)
                        defaultIcon = Image.createImage((new StringBuffer()).append("/images/").append(iconFiles[0]).toString());
                    itemIcons = new Image[itemCount];
                    for(short k = 0; k < itemCount; k++)
                        if(iconCount == 1)
                            itemIcons[k] = defaultIcon;
                        else
                        if(iconFiles[k].equals(""))
                            itemIcons[k] = null;
                        else
                            itemIcons[k] = Image.createImage((new StringBuffer()).append("/images/").append(iconFiles[k]).toString());

                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                itemIcons = null;
            }
        List listScreen = new List(title, 3, items, itemIcons);
        if(fit)
            listScreen.setFitPolicy(1);
        if(isSmallFont)
        {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int size = listScreen.size();
            for(int i = 0; i < size; i++)
                listScreen.setFont(i, font);

        }
        if(commands != null && commands.length > 0)
        {
            for(short i = 0; i < commands.length; i++)
                listScreen.addCommand(commands[i]);

        }
        listScreen.setCommandListener(this);
        return listScreen;
    }

    /**
     * Inserts the row, then reapplies the small font to every row, the new one included.
     */
    private static List insertListItem(List list, int pos, String text, Image icon, boolean isSmallFont)
    {
        list.insert(pos, text, icon);
        if(isSmallFont)
        {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int size = list.size();
            for(int i = 0; i < size; i++)
                list.setFont(i, font);

        }
        return list;
    }

    /**
     * Formats seconds as "dd/mm", or "dd Month" with useName, optionally followed by the year;
     * e.g. day 5 of the third month gives "05/03" or "05 March".
     */
    private static String formatDate(long t, boolean hasYear, boolean useName)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(t * 1000L));
        StringBuffer dateBuffer = new StringBuffer();
        String dayStr = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        if(dayStr.length() == 1)
            dateBuffer.append("0");
        dateBuffer.append(dayStr);
        if(useName)
            dateBuffer.append(" ");
        else
            dateBuffer.append("/");
        int month = cal.get(Calendar.MONTH);
        String monthStr;
        if(useName)
        {
            String monthNames[] = {
                "January", "February", "March", "April", "May", "June", "July", "August", 
                "September", "October", "November", "December"
            };
            monthStr = monthNames[month];
        } else
        {
            monthStr = String.valueOf(month + 1);
            if(monthStr.length() == 1)
                dateBuffer.append("0");
        }
        dateBuffer.append(monthStr);
        if(hasYear)
        {
            if(useName)
                dateBuffer.append(" ");
            else
                dateBuffer.append("/");
            dateBuffer.append(cal.get(Calendar.YEAR));
        }
        return dateBuffer.toString();
    }

    /**
     * Formats seconds as HH:MM. With timeOfDay the value counts seconds since midnight and is
     * added to today's midnight, worked out from the current clock, e.g. 52200 gives 14:30.
     */
    private static String formatTime(long t, boolean timeOfDay)
    {
        Calendar cal = Calendar.getInstance();
        // When set, t is a time of day in seconds and is moved onto today's date
        if(timeOfDay)
        {
            int second = cal.get(Calendar.SECOND);
            int minute = cal.get(Calendar.MINUTE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int secondsSinceMidnight = hour * 3600 + minute * 60 + second;
            int nowSeconds = (int)(cal.getTime().getTime() / 1000L);
            int startOfDay = nowSeconds - secondsSinceMidnight;
            t = startOfDay + t;
        }
        cal.setTime(new Date(t * 1000L));
        StringBuffer dateBuffer = new StringBuffer();
        String hourStr = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        if(hourStr.length() == 1)
            dateBuffer.append("0");
        dateBuffer.append(hourStr);
        dateBuffer.append(":");
        String minuteStr = String.valueOf(cal.get(Calendar.MINUTE));
        if(minuteStr.length() == 1)
            dateBuffer.append("0");
        dateBuffer.append(minuteStr);
        return dateBuffer.toString();
    }

    /**
     * Rounds half up at the given number of decimals, then drops a trailing ".0". E.g. 2.34567 at
     * 3 places gives 2345.67 + 0.5, truncated to 2346, so "2.346"; 4.0 gives "4".
     */
    private String formatNumber(double value, byte decimalPlaces)
    {
        int precisionDivisor = 1;
        for(byte i = 0; i < decimalPlaces; i++)
            precisionDivisor *= 10;

        return trimDecimal((double)(long)(value * (double)precisionDivisor + 0.5D) / (double)precisionDivisor);
    }

    /**
     * String.valueOf prints whole doubles with ".0", e.g. "5.0"; that suffix is cut to "5".
     */
    private static String trimDecimal(double value)
    {
        String valueStr = String.valueOf(value);
        if(valueStr.endsWith(".0"))
            valueStr = valueStr.substring(0, valueStr.length() - 2);
        return valueStr;
    }

    /**
     * The getters read application descriptor properties; getAppProperty returns null when a key
     * is absent.
     */
    public final String getAppVersion()
    {
        return midlet.getAppProperty("MIDlet-Version");
    }

    public final String getAppTitle()
    {
        return midlet.getAppProperty("App-Title");
    }

    public final String getInfoUrl()
    {
        return midlet.getAppProperty("MIDlet-Info-URL");
    }

    public final String getClientId()
    {
        return midlet.getAppProperty("Client-ID");
    }

    public static void logDestroyed()
    {
        System.out.println("**** App destoyed ****");
    }

    /**
     * Remembers the current screen so startApp can restore it on resume.
     */
    public final void onPause()
    {
        System.out.println("**** App paused ****");
        pausedScreen = display.getCurrent();
    }

    /**
     * A resume shows the paused screen and stops. Otherwise the welcome screen comes first when
     * dataManager.isEnabled() is true, else the main menu. On the first start the display is
     * fetched and StartupScreen is given the next screen; later starts show it directly.
     */
    public final void startApp()
    {
        System.out.println("**** App starting ****");
        if(pausedScreen != null)
        {
            display.setCurrent(pausedScreen);
            return;
        }
        Displayable nextScreen;
        if(dataManager.isEnabled())
        {
            nextScreen = buildWelcomeScreen();
        } else
        {
            mainMenu.refresh();
            nextScreen = mainMenu;
        }
        if(display == null)
        {
            display = Display.getDisplay(midlet);
            new StartupScreen(display, nextScreen, this);
            return;
        }
        display.setCurrent(nextScreen);
    }

    /**
     * Clears the display before telling the platform the MIDlet is finished.
     */
    private void exitApp()
    {
        display.setCurrent(null);
        logDestroyed();
        midlet.notifyDestroyed();
    }

    /**
     * Command types follow MIDP: 1 SCREEN, 2 BACK, 4 OK, 6 STOP, 7 EXIT, 8 ITEM; the last argument
     * is the priority. saveCommand and saveEditCommand share label and type but are separate
     * objects, which commandAction tells apart by reference.
     */
    static 
    {
        okCommand = new Command("OK", 4, 1);
        searchCommand = new Command("Search", 1, 1);
        saveCommand = new Command("Save", 1, 1);
        saveEditCommand = new Command("Save", 1, 1);
        addToMyActivitiesCommand = new Command("Add to My Activities", 1, 1);
        addNewActivityCommand = new Command("Add New Activity", 1, 1);
        editCommand = new Command("Edit", 8, 1);
        continueCommand = new Command("Continue", 1, 1);
        new Command("Create", 8, 1);
        deleteCommand = new Command("Delete", 8, 2);
        cancelCommand = new Command("Cancel", 6, 2);
        new Command("Edit Item", 8, 2);
        backCommand = new Command("Back", 2, 3);
        exitCommand = new Command("Exit", 7, 4);
    }
}
