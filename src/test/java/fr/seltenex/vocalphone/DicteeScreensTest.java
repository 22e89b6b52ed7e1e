/*
 * Drives the dictation screens under Robolectric: MainActivity's list tabs, the record button and
 * its permission request, the long-press menu, start-up cleanup, and the parameters screen reached
 * from the list, from RecordActivity_ or for a new dictation. Data comes from DicteeFixture
 * helpers that store users, preferences and dictations. Screens are built with their intents.
 * Results are handed back by copying the child's result code and intent into the parent's
 * receiveResult, as the platform would. The main looper is idled after each step that posts work,
 * so lists are bound before rows are read.
 */
package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.time.Duration;
import java.util.Arrays;

import fr.seltenex.vocalphone.dao.*;
import fr.seltenex.vocalphone.models.*;

@RunWith(RobolectricTestRunner.class)
public class DicteeScreensTest {
    @Before
    public void setUp() {
        DicteeFixture.setUp();
    }

    /**
     * Idling after setup lets work posted during creation, such as binding the lists, finish
     * before rows are looked up.
     */
    private static MainActivity main() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /**
     * Tab 0 is the pager page of unsent dictations and tab 1 the sent ones. Each page holds a
     * RecyclerView, and the row is the item view of the holder at that adapter position.
     */
    private static View row(MainActivity m, int tab, int position) {
        ViewPager pager = m.findViewById(R.id.dictees_pager);
        RecyclerView list = pager.getChildAt(tab).findViewById(R.id.list_boite_envoi);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records the resource id a drawable was created from, so icons compare directly
     * with R.drawable ids.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fabAsksForTheMicThenOpensADefaultDictation() throws Exception {
        pref("jobtitle", "Courrier");
        Parametre p = new Parametre();
        p.setWorktype("Lettre");
        new ParametreDao(db()).insert(p);   // the saved default parameters
        stored("D", Dictee.DRAFT, null, null, 0);
        MainActivity m = main();
        m.findViewById(R.id.fab_dictee).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        // The record button asks with request code 200 for the microphone, then storage, in that
        // order.
        assertEquals("200 " + Manifest.permission.RECORD_AUDIO + Manifest.permission.WRITE_EXTERNAL_STORAGE,
                asked.requestCode + " " + asked.requestedPermissions[0] + asked.requestedPermissions[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Result codes of 0 are PERMISSION_GRANTED for both permissions, so recording may start.
        m.onRequestPermissionsResult(200, asked.requestedPermissions, new int[]{0, 0});   // granted
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(RecordActivity_.class.getName(), next.getComponent().getClassName());
        Dictee d = (Dictee) next.getSerializableExtra("dictee");
        // The title is the jobtitle preference plus 2, one dictation being stored already. The
        // worktype comes from the saved Parametre, and the identifier holds its default.
        assertEquals("Courrier 2 Identifiant Lettre", d.getTitre() + " " + d.getIndentValue() + " " + d.getWorktype());

        // With this preference set, the same button opens the parameters screen instead of
        // recording.
        pref("showSettingsForRecord", true);
        m.findViewById(R.id.fab_dictee).performClick();
        assertEquals(DicteeParamActivity_.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listRowsAndTheirActions() throws Exception {
        user(7, "doc");
        Dictee draft = stored("Lettre", Dictee.DRAFT, 7, null, 1000000000000L);
        draft.setIndentValue("A12");
        draft.setWorktype("Std");
        draft.setStatus(JobStates.Finished);
        draft.setPriorite("Haute");
        draft.setDureeDictee(65);
        new DicteeDao(db()).update(draft);
        stored("Old", Dictee.SENT, null, null, System.currentTimeMillis());
        MainActivity m = main();
        View r = row(m, 0, 0);
        // The title row shows the identifier, then the title.
        assertEquals("A12 / Lettre", text(r, R.id.dictee_titre));
        assertEquals("Std/" + m.getString(R.string.job_state_finished), text(r, R.id.dictee_model));
        // The date uses the default time zone, as the app does. 65 seconds of dictation read
        // 01:05, and no instruction reads 00:00.
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(1000000000000L) + "DIC : 01:05 INS : 00:00",
                text(r, R.id.dictee_date) + text(r, R.id.dictee_temps));
        // Priority "Haute" gives the red warning icon, and an unsent dictation shows the to-do
        // status icon.
        assertEquals(R.drawable.ic_attention_rouge, icon(r, R.id.dictee_priorite));
        assertEquals(R.drawable.ic_a_traiter_blanc, icon(r, R.id.dictee_statut));
        r.findViewById(R.id.dictee_statut).performClick();   // its parameters; MainActivity stores their return
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_PARAM, started.requestCode);
        DicteeParamActivity_ p = open(started.intent);
        p.dicteeParamTitre.setText("Courrier");
        continuer(p);
        shadowOf(m).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // The title typed in the parameters screen reaches the database only after MainActivity
        // gets the result.
        assertEquals("Courrier", new DicteeDao(db()).findById(draft.getId()).getTitre());

        // The sent tab needs an idle pass to bind its rows before row 1 is read.
        m.findViewById(R.id.dictees_envoyees_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sent = row(m, 1, 0);
        assertEquals("Old", text(sent, R.id.dictee_titre));
        assertEquals(R.drawable.ic_doc_blanc, icon(sent, R.id.dictee_statut));
        sent.findViewById(R.id.dictee_statut).performClick();   // a sent dictation opens locked
        p = open(shadowOf(m).getNextStartedActivity());
        // The locked screen is started without a result, so both fields are disabled.
        assertFalse(p.dicteeParamTitre.isEnabled() || p.dicteeParamIdentifiant.isEnabled());

        // Tapping the row itself, not its status icon, opens the dictation passed as an extra.
        sent.performClick();
        assertEquals("Old", ((Dictee) shadowOf(m).getNextStartedActivity().getSerializableExtra("dictee")).getTitre());
    }

    @Test
    public void longPressSendDeleteCancel() throws Exception {
        user(7, "doc");
        // Gone is stored after Kept, so newest-first ordering places it at position 0.
        Dictee kept = stored("Kept", Dictee.DRAFT, 7, samples(BYTES_PER_SEC, 1), 0);
        int gone = stored("Gone", Dictee.DRAFT, 7, samples(BYTES_PER_SEC, 2), 0).getId();
        MainActivity m = main();
        RecordActivityTest.touch(row(m, 0, 0), MotionEvent.ACTION_DOWN);   // newest first, held then lifted
        // Holding the touch for a second of looper time makes it a long press, so the lift opens a
        // menu rather than the dictation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecordActivityTest.touch(row(m, 0, 0), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(m).getNextStartedActivity());
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, choice.getItems().length);
        choice.clickOnItem(1);   // delete
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting removes both the row and its WAV file, and Kept moves up to position 0.
        assertNull(new DicteeDao(db()).findById(gone));
        assertFalse(file(gone + ".wav").exists());
        assertEquals("Kept", text(row(m, 0, 0), R.id.dictee_titre));

        row(m, 0, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // send
        // The first menu item marks the dictation TO_SEND.
        assertEquals(Dictee.TO_SEND, (int) new DicteeDao(db()).findById(kept.getId()).getEnvoi());
        Background.settle();
    }

    @Test
    public void aRowReboundToADictationBeingSentHasNoEditAction() throws Exception {
        stored("Free", Dictee.DRAFT, null, null, 0);
        Dictee busy = stored("Busy", Dictee.DRAFT, null, null, 0);
        busy.setEnvoiEnCours(true);
        new DicteeDao(db()).update(busy);
        MainActivity m = main();
        RecyclerView list = ((ViewPager) m.findViewById(R.id.dictees_pager)).getChildAt(0).findViewById(R.id.list_boite_envoi);
        // Free was stored first, so it sits at position 1 under Busy.
        RecyclerView.ViewHolder free = list.findViewHolderForAdapterPosition(1);   // newest first
        list.getAdapter().bindViewHolder(free, 0);   // the row is recycled for the one being sent
        // The holder now shows Busy, which is flagged as being sent, so its status icon must start
        // no parameters screen.
        free.itemView.findViewById(R.id.dictee_statut).performClick();
        assertNull(shadowOf(m).getNextStartedActivityForResult());
    }

    @Test
    public void cleanupAtStartAndResume() throws Exception {
        // Sent dictations older than 5 days are purged; 86400000 ms is one day.
        pref("cleanNbDay", "5");
        long now = System.currentTimeMillis();
        int old = stored("old", Dictee.SENT, null, samples(100, 1), now - 6 * 86400000L).getId();
        stored("recent", Dictee.SENT, null, null, now - 4 * 86400000L);
        stored("draft", Dictee.DRAFT, null, null, now - 6 * 86400000L);
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();   // the app starts
        DicteeDao dao = new DicteeDao(db());
        // The six-day-old sent dictation and its WAV are gone. The four-day-old sent one and the
        // six-day-old draft stay, since drafts are not purged.
        assertFalse(file(old + ".wav").exists());
        assertEquals("recent draft", dao.getAll().get(0).getTitre() + " " + dao.getAll().get(1).getTitre());
        stored("older", Dictee.SENT, null, null, now - 9 * 86400000L);
        // Opening MainActivity purges again, removing the nine-day-old sent dictation added after
        // start-up.
        main();
        assertEquals(2, dao.getAll().size());
    }

    private static DicteeParamActivity_ open(Intent i) {
        return Robolectric.buildActivity(DicteeParamActivity_.class, i).setup().get();
    }

    @Test
    public void workflowButtonEditsTheDictation() throws Exception {
        user(7, "doc");
        Dictee d = stored("Lettre", Dictee.DRAFT, 7, null, 0);
        RecordActivity_ rec = Robolectric.buildActivity(RecordActivity_.class, new Intent().putExtra("dictee", d)).setup().get();
        rec.btnWorkflow.performClick();
        ShadowActivity.IntentForResult started = shadowOf(rec).getNextStartedActivityForResult();
        DicteeParamActivity_ p = open(started.intent);
        assertEquals("Lettre", p.dicteeParamTitre.getText().toString());
        // Item 0 of the parameter list is the author, here the stored user of the dictation.
        assertEquals("doc", p.adapter.getItem(0).value);   // author row of the parameter list
        p.dicteeParamTitre.setText("Courrier");
        p.dicteeParamIdentifiant.setText("B7");
        continuer(p);
        shadowOf(rec).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // Back in RecordActivity_, the returned dictation retitles the screen as identifier, then
        // title.
        assertEquals("B7 / Courrier", rec.getTitle().toString());
    }

    @Test
    public void newDictationNeedsAnAuthorThenRecords() {
        user(7, "doc");
        pref("jobtitle", "Courrier");
        DicteeParamActivity_ p = open(new Intent().putExtra("should_launch", true));
        // Without a chosen author, continuing shows a toast and starts nothing.
        continuer(p);
        assertEquals(p.getString(R.string.selectAUserMessage), ShadowToast.getTextOfLatestToast());
        p.listWorkflow.performItemClick(p.listWorkflow.getChildAt(0), 0, 0);   // the author row
        // The author dialog lists the single stored user, id 7.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        continuer(p);
        Intent next = shadowOf(p).getNextStartedActivity();
        Dictee d = (Dictee) next.getSerializableExtra("dictee");
        // The new dictation takes the jobtitle preference numbered 1, since none is stored, and
        // the chosen author's id.
        assertEquals(RecordActivity_.class.getName() + " Courrier 1 7", next.getComponent().getClassName() + " " + d.getTitre() + " " + d.getIdUser());
    }

    @Test
    public void anAuthorAbove127IsOfferedBatchAndHisContext() throws Exception {
        user(200, "doc");
        Context c = new Context();
        c.setContext("Cardio");
        c.setId_user(200);
        new ContextDao(db()).insert(c);
        DicteeParamActivity_ p = open(new Intent().putExtra("dictee", stored("Lettre", Dictee.DRAFT, 200, null, 0)));
        p.listWorkflow.performItemClick(p.listWorkflow.getChildAt(1), 1, 1);   // the type row
        ShadowAlertDialog type = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // For this author, the first type offered is the Recovocal one.
        assertEquals(p.getString(R.string.parametreDicteeTypeRecovocal), type.getItems()[0]);
        type.clickOnItem(0);
        p.listWorkflow.performItemClick(p.listWorkflow.getChildAt(2), 2, 2);   // the context row
        ShadowAlertDialog context = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The context dialog lists the contexts stored for the dictation's user.
        assertEquals("Cardio", context.getItems()[0]);
        context.clickOnItem(0);
        p.listWorkflow.performItemClick(p.listWorkflow.getChildAt(1), 1, 1);   // back to digital: no context is kept
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        continuer(p);
        // Leaving that type again drops the context chosen under it.
        assertNull(((Dictee) shadowOf(p).getResultIntent().getSerializableExtra("dictee")).getContexte());
    }

    @Test
    public void scannerInputFillsTheIdentifier() throws Exception {
        pref("inputMethod", "scanner");
        DicteeParamActivity_ p = open(new Intent().putExtra("dictee", stored("Lettre", Dictee.DRAFT, null, null, 0)));
        // With the scanner input method, the input button starts the barcode CaptureActivity for a
        // result.
        p.btnSaisie.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(p).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C3"));
        // The SCAN_RESULT extra of the returned intent is copied into the identifier field.
        assertEquals("C3", p.dicteeParamIdentifiant.getText().toString());
    }
}
