/*
 * Checks the event planner of the admin account: its list and floor plan for a day, creating an
 * event through date, time and table pickers, editing and confirming one, and keeping the edit
 * dialog across recreation. Events are saved and read back through the service from
 * ServiceFactory, so assertions compare what the screens show with what the server stores. The
 * floor helpers find a table's view by its number label and read its label text and shade colour,
 * which carry the guest count and how much the table is used.
 */
package ba.euroexpress.kutak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ba.euroepxress.bizarre.api.model.common.Event;
import ba.euroexpress.kutak.activities.EventPlannerActivity;
import ba.euroexpress.kutak.activities.TablePickerActivity;
import ba.euroexpress.kutak.activities.UserActivity;
import ba.euroexpress.kutak.client.exceptions.BizzareException;
import ba.euroexpress.kutak.client.service.AsyncServiceCallbackAdapter;
import ba.euroexpress.kutak.client.service.ServiceFactory;
import ba.euroexpress.kutak.components.dialogs.v2.EventEditDialogFragment;
import ba.euroexpress.kutak.server.StubServer;
import ba.euroexpress.kutak.utils.TimestampUtils;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test runs on a 1280 by 800 dp landscape screen; newEventPicksDateTimeAndTable switches to a
 * 4:3 one before the table picker.
 */
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
public class EventPlannerTest extends ServerTestCase {

    /** Midnight UTC of today, where the planner starts. */
    private final long today = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toEpochSecond();

    @Before
    public void loginPlanner() throws Exception {
        // Runs before each test so the planner opens for an account that may use it.
        login("admin", "admin123");
    }

    @Test
    public void plannerShowsTheDayOnListAndFloor() throws Exception {
        // Two events today and one the next day at noon; guests are male then female, and only the
        // first is confirmed.
        save(null, "Ana Anić", "2", today + 20 * 3600, 3, 1, true);
        save("061 222 333", "Bero", "3", today + 18 * 3600, 1, 0, false);
        save("062", "Sutra", "5", today + 86400 + 12 * 3600, 2, 2, false);

        UserActivity user = start(UserActivity.class).get();
        View planner = user.findViewById(R.id.component_user_details_planner);
        assertTrue(waitFor(planner::isShown));
        planner.performClick();
        Intent opened = shadowOf(user).getNextStartedActivity();
        assertEquals(EventPlannerActivity.class.getName(), opened.getComponent().getClassName());
        EventPlannerActivity activity = start(EventPlannerActivity.class, opened).get();

        // Only today's two show; the confirmed table reads Stol 2 (P), and a missing phone or note
        // reads -.
        assertTrue(waitFor(() -> rows(activity).size() == 2));
        assertTrue(rows(activity).contains(texts(TimestampUtils.convertToShortTimestamp(today + 20 * 3600), "Stol 2 (P)", "Ana Anić", "-", "3 M / 1 Ž", "-")));
        assertTrue(rows(activity).contains(texts(TimestampUtils.convertToShortTimestamp(today + 18 * 3600), "Stol 3", "Bero", "061 222 333", "1 M / 0 Ž", "-")));

        // A label holds the number, (P) when confirmed, the guest count over a second number, e.g.
        // 3+1=4 for table 2, and the name one word per line.
        assertTrue(waitFor(() -> "2 (P) (4/4)\nAna\nAnić".equals(label(activity, "2"))));
        assertEquals("3 (1/2)\nBero", label(activity, "3"));
        // shaded by use: grey when confirmed, half used differs from unused
        assertTrue(waitFor(() -> grey(shade(activity, "2")) && shade(activity, "5") != 0 && shade(activity, "3") != 0));
        // Table 5 has no event today, so its shade must differ from table 3's.
        assertNotEquals(shade(activity, "3"), shade(activity, "5"));

        // Switching to the next day leaves its one event, and table 5 then counts 2+2=4.
        activity.findViewById(R.id.activity_event_planner_day).performClick();
        pickDate(today + 86400);
        assertTrue(waitFor(() -> rows(activity).size() == 1 && rows(activity).get(0).contains("Sutra")));
        assertTrue(waitFor(() -> "5 (4/6)\nSutra".equals(label(activity, "5"))));
    }

    @Test
    public void newEventPicksDateTimeAndTable() throws Exception {
        save(null, "Prvi", "1", today + 10 * 3600, 2, 1, false);
        EventPlannerActivity activity = start(EventPlannerActivity.class).get();

        // Add opens a date picker, then the dialog without a confirm button since the event is
        // new, then a time picker.
        activity.findViewById(R.id.activity_event_planner_add).performClick();
        pickDate(today);
        EventEditDialogFragment dialog = dialog(activity);
        assertEquals(View.GONE, view(dialog, R.id.event_dialog_confirm).getVisibility());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(TablePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // 19:30 on that day is today + 70200 seconds, the time passed to the table picker.
        long from = today + 19 * 3600 + 30 * 60;
        assertEquals(from, picker.intent.getLongExtra("time", -1));
        // on a 4:3 screen, narrower than the 16:9 plan
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp-land");
        TablePickerActivity tablePicker = start(TablePickerActivity.class, picker.intent).get();
        // shaded by that day's use, as the planner shows it
        assertTrue(waitFor(() -> shade(tablePicker, "4") != 0 && shade(tablePicker, "1") != 0));
        // the plan fits the screen's width
        assertTrue(((View) table(tablePicker, "4").getParent().getParent()).getLayoutParams().width <= tablePicker.findViewById(R.id.activity_table_picker_floor).getWidth());
        // The picker must shade tables exactly as the planner does.
        assertEquals(shade(activity, "1"), shade(tablePicker, "1"));
        assertEquals(shade(activity, "4"), shade(tablePicker, "4"));
        // Tapping table 4 sets the picker's result, which is handed back to the planner's pending
        // request.
        table(tablePicker, "4").findViewById(R.id.component_floor_element_image).performClick();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(tablePicker).getResultIntent());
        settle();

        // The dialog header shows the full date and time and the chosen table.
        assertEquals(TimestampUtils.convertTimestamp(from) + " - Stol 4", ((TextView) view(dialog, R.id.form_dialog_item_stats)).getText() + "");
        type(dialog, "Novi Gost", "062 111", "5", "2", "Rođendan");
        // A second pass types text into the female field; the stored count below stays 2.
        type(dialog, null, null, null, "dva");
        view(dialog, R.id.event_dialog_save).performClick();

        // The new event is the day's second; it gets an id and keeps the picked time and table 4.
        assertTrue(waitFor(() -> eventsOn(today).size() == 2));
        Event saved = eventsOn(today).get(1);
        assertNotNull(saved.getId());
        assertEquals(from, saved.getFrom());
        assertEquals(texts("Novi Gost", "062 111", "5", "2", "Rođendan", "4", "false"), texts(saved));
        assertTrue(waitFor(() -> rows(activity).size() == 2 && rows(activity).stream().anyMatch(row -> row.contains("Novi Gost"))));
        // Table 4's label counts 5+2=7 guests.
        assertTrue(waitFor(() -> "4 (7/8)\nNovi\nGost".equals(label(activity, "4"))));
    }

    @Test
    public void tappedEventIsEditedThenConfirmed() throws Exception {
        save("061", "Stari", "2", today + 20 * 3600, 2, 2, false);
        EventPlannerActivity activity = start(EventPlannerActivity.class).get();
        EventEditDialogFragment dialog = tapFirst(activity);
        // Fields come in order name, phone, male, female, note, filled from the saved event; the
        // unset note shows empty.
        assertEquals(texts("Stari", "061", "2", "2", ""), texts(field(dialog, 0) + "", field(dialog, 1) + "", field(dialog, 2) + "", field(dialog, 3) + "", field(dialog, 4) + ""));
        // Nulls leave the phone and female count as they were.
        type(dialog, "Novi Ime", null, "1", null, "Bez luka");
        view(dialog, R.id.event_dialog_save).performClick();

        // Saving an edit replaces the event rather than adding one, keeping table 2 and
        // unconfirmed.
        assertTrue(waitFor(() -> "Novi Ime".equals(eventsOn(today).get(0).getName())));
        assertEquals(1, eventsOn(today).size());
        assertEquals(texts("Novi Ime", "061", "1", "2", "Bez luka", "2", "false"), texts(eventsOn(today).get(0)));
        assertTrue(waitFor(() -> rows(activity).size() == 1 && rows(activity).get(0).containsAll(texts("Novi Ime", "1 M / 2 Ž", "Bez luka"))));

        // saved and unconfirmed: confirm closes the dialog and reloads the day
        View confirm = view(tapFirst(activity), R.id.event_dialog_confirm);
        // Confirm then marks the event confirmed on the server; the row and label gain (P), the
        // label counts 1+2=3, and the shade turns grey.
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        assertTrue(waitFor(() -> dialog(activity) == null));
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        assertTrue(eventsOn(today).get(0).isConfirmed());
        assertTrue(waitFor(() -> rows(activity).size() == 1 && rows(activity).get(0).contains("Stol 2 (P)")));
        assertTrue(waitFor(() -> "2 (P) (3/4)\nNovi\nIme".equals(label(activity, "2")) && grey(shade(activity, "2"))));
        // Once confirmed, the button is hidden.
        assertEquals(View.GONE, view(tapFirst(activity), R.id.event_dialog_confirm).getVisibility());
    }

    @Test
    public void openEditDialogKeepsItsEventWhenTheScreenIsRecreated() throws Exception {
        save("061", "Stari", "2", today + 20 * 3600, 2, 2, false);
        ActivityController<EventPlannerActivity> controller = start(EventPlannerActivity.class);
        // Only the name is changed before recreation, so the phone still shows the saved value.
        type(tapFirst(controller.get()), "Novi Ime");
        EventPlannerActivity restored = restore(controller).get();
        assertEquals(texts("Novi Ime", "061"), texts(field(dialog(restored), 0) + "", field(dialog(restored), 1) + ""));
    }

    @Test
    public void dayPickerOpensOnThePlannersDayInAZoneBehindUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for this test only and restored in finally so later tests
        // keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            EventPlannerActivity activity = start(EventPlannerActivity.class).get();
            activity.findViewById(R.id.activity_event_planner_day).performClick();
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
            DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
            // The picker must open on today's day of month in that zone.
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void statsFailureClosesTheDialog() throws Exception {
        EventPlannerActivity activity = start(EventPlannerActivity.class).get();
        // the first loads land before the server goes, so their errors can't follow the stats error
        assertTrue(waitFor(() -> activity.findViewById(R.id.activity_event_planner_next_floor).isEnabled()));
        // With the server stopped, the stats request that add makes fails.
        StubServer.stop();
        activity.findViewById(R.id.activity_event_planner_add).performClick();

        assertTrue(waitFor(() -> activity.getString(R.string.error_getting_stats).equals(ShadowToast.getTextOfLatestToast())));
        // After that failure neither the edit dialog nor the date picker is shown.
        assertNull(dialog(activity));
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    /**
     * Saves through the service and ignores the answer; tests read events back with eventsOn.
     */
    private static void save(String phone, String name, String table, long from, long male, long female, boolean confirmed) throws Exception {
        Event event = new Event();
        event.setPhone(phone);
        event.setName(name);
        event.setTableNumber(table);
        event.setFrom(from);
        event.setGuestsMale(male);
        event.setGuestsFemale(female);
        event.setConfirmed(confirmed);
        ServiceFactory.create().saveEvent(event, new AsyncServiceCallbackAdapter<Void>() {
            @Override
            public void onResolve(Void result) {
            }
        });
    }

    private static List<Event> eventsOn(long day) {
        // Returns what onResolve added before getEventsForDay returned; a BizzareException becomes
        // an AssertionError that fails the test.
        List<Event> events = new ArrayList<>();
        try {
            ServiceFactory.create().getEventsForDay(day, new AsyncServiceCallbackAdapter<List<Event>>() {
                @Override
                public void onResolve(List<Event> result) {
                    events.addAll(result);
                }
            });
        } catch (BizzareException e) {
            throw new AssertionError(e);
        }
        return events;
    }

    private static void pickDate(long day) {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing()));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Whole days since the epoch, so today + 86400 gives the next date; updateDate takes a
        // 0-based month, hence the minus 1.
        LocalDate date = LocalDate.ofEpochDay(day / 86400);
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View view(EventEditDialogFragment dialog, int id) {
        return dialog.getView().findViewById(id);
    }

    private static EventEditDialogFragment dialog(EventPlannerActivity activity) {
        return (EventEditDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EVENT_DIALOG");
    }

    private static Editable field(EventEditDialogFragment dialog, int index) {
        // Row index of the form list, whose second child is its EditText: 0 name, 1 phone, 2 male,
        // 3 female, 4 note.
        return ((EditText) ((ViewGroup) ((ViewGroup) view(dialog, R.id.form_dialog_item_list)).getChildAt(index)).getChildAt(1)).getText();
    }

    private static EventEditDialogFragment tapFirst(EventPlannerActivity activity) {
        // Waits for a drawn row, clicks the first, settles and returns the edit dialog, or null if
        // none opened.
        ListView list = activity.findViewById(R.id.activity_event_planner_list);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        settle();
        return dialog(activity);
    }

    private static List<List<String>> rows(EventPlannerActivity activity) {
        // Only drawn rows are read, so rows out of view are not counted.
        ListView list = activity.findViewById(R.id.activity_event_planner_list);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static void type(EventEditDialogFragment dialog, String... texts) {
        // Replaces the whole text of field i; a null leaves that field alone, and later fields
        // past the given texts are untouched.
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                field(dialog, i).replace(0, field(dialog, i).length(), texts[i]);
            }
        }
    }

    /** The event as the server holds it: the dialog's fields, table, confirmed. */
    private static List<String> texts(Event e) {
        return texts(e.getName(), e.getPhone(), "" + e.getGuestsMale(), "" + e.getGuestsFemale(), e.getNote(), e.getTableNumber(), "" + e.isConfirmed());
    }

    private static List<String> texts(String... texts) {
        return Arrays.asList(texts);
    }

    /** The floor plan's image, shade and label of the table, or null before it is drawn. */
    private static View table(Activity activity, String table) {
        // findViewsWithText matches any view containing the number, so only number labels starting
        // with it and then a line break or space are kept, and "1" skips "10 ...".
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, table, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            String text = ((TextView) view).getText() + "";
            if (view.getId() == R.id.component_floor_element_number && (text.startsWith(table + "\n") || text.startsWith(table + " "))) {
                return (View) view.getParent();
            }
        }
        return null;
    }

    private static String label(Activity activity, String table) {
        View view = table(activity, table);
        // Null until the table has been drawn.
        return view == null ? null : ((TextView) view.findViewById(R.id.component_floor_element_number)).getText() + "";
    }

    /** The shade's colour, 0 until the table's image has come and it is shaded. */
    private static int shade(Activity activity, String table) {
        View view = table(activity, table);
        return view == null ? 0 : ((ColorDrawable) view.findViewById(R.id.component_floor_element_shade).getBackground()).getColor();
    }

    private static boolean grey(int color) {
        // True for a mid grey: equal red, green and blue strictly between 0x40 and 0xC0, e.g.
        // 0x808080; black, white and colours fail.
        return Color.red(color) == Color.green(color) && Color.red(color) == Color.blue(color) && Color.red(color) > 0x40 && Color.red(color) < 0xC0;
    }
}
