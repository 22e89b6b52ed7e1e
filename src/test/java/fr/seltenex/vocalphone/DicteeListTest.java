package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import fr.seltenex.vocalphone.dao.DicteeDao;
import fr.seltenex.vocalphone.dao.ParametreDao;
import fr.seltenex.vocalphone.models.Dictee;
import fr.seltenex.vocalphone.models.JobStates;
import fr.seltenex.vocalphone.models.Parametre;

@RunWith(RobolectricTestRunner.class)
public class DicteeListTest {
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        DicteeFixture.setUp();
    }

    private static MainActivity main() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /** A row of the list on the given tab (0 outbox, 1 sent). */
    private static View row(MainActivity m, int tab, int position) {
        ViewPager pager = m.findViewById(R.id.dictees_pager);
        RecyclerView list = pager.getChildAt(tab).findViewById(R.id.list_boite_envoi);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theFabAsksForTheMicrophoneThenOpensADefaultDictation() throws Exception {
        pref("jobtitle", "Courrier");
        user(7, "doc");
        Parametre p = new Parametre();
        p.setAuteur("doc");
        p.setWorktype("Lettre");
        new ParametreDao(db()).insert(p);
        stored("D", Dictee.DRAFT, null, null, System.currentTimeMillis());
        MainActivity m = main();
        m.findViewById(R.id.fab_dictee).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        assertEquals(200, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        m.onRequestPermissionsResult(200, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(RecordActivity_.class.getName(), next.getComponent().getClassName());
        Dictee d = (Dictee) next.getSerializableExtra("dictee");
        assertEquals("Courrier 2", d.getTitre());
        assertEquals("Identifiant", d.getIndentValue());
        assertEquals(Integer.valueOf(7), d.getIdUser());
        assertEquals("Lettre", d.getWorktype());

        pref("showSettingsForRecord", true);
        m.findViewById(R.id.fab_dictee).performClick();
        assertEquals(DicteeParamActivity_.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListShowsEachTabsRowsAndOpensThem() throws Exception {
        Dictee draft = new Dictee();
        draft.setTitre("Lettre");
        draft.setIndentValue("A12");
        draft.setWorktype("Std");
        draft.setStatus(JobStates.Finished);
        draft.setPriorite("Haute");
        draft.setEnvoi(Dictee.DRAFT);
        draft.setDureeDictee(65);
        draft.setDateHeure(1e12);
        new DicteeDao(db()).insert(draft);
        stored("Old", Dictee.SENT, null, null, System.currentTimeMillis());
        MainActivity m = main();
        View r = row(m, 0, 0);
        assertEquals("A12 / Lettre", text(r, R.id.dictee_titre));
        assertEquals("Std/" + m.getString(R.string.job_state_finished), text(r, R.id.dictee_model));
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(new java.util.Date(1000000000000L)), text(r, R.id.dictee_date));
        assertEquals("DIC : 01:05 INS : 00:00", text(r, R.id.dictee_temps));
        assertEquals(R.drawable.ic_attention_rouge, icon(r, R.id.dictee_priorite));
        assertEquals(R.drawable.ic_a_traiter_blanc, icon(r, R.id.dictee_statut));

        m.findViewById(R.id.dictees_envoyees_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) m.findViewById(R.id.dictees_pager)).getCurrentItem());
        View sent = row(m, 1, 0);
        assertEquals("Old", text(sent, R.id.dictee_titre));
        assertEquals(R.drawable.ic_doc_blanc, icon(sent, R.id.dictee_statut));

        sent.performClick();
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(RecordActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals("Old", ((Dictee) open.getSerializableExtra("dictee")).getTitre());
    }

    @Test
    public void theStatusIconOpensTheParametersAndTheirReturnIsStored() throws Exception {
        user(7, "doc");
        Dictee d = stored("Lettre", Dictee.DRAFT, 7, null, System.currentTimeMillis());
        MainActivity m = main();
        row(m, 0, 0).findViewById(R.id.dictee_statut).performClick();
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_PARAM, started.requestCode);
        DicteeParamActivity_ p = Robolectric.buildActivity(DicteeParamActivity_.class, started.intent).setup().get();
        p.dicteeParamTitre.setText("Courrier");
        byText(p.getWindow().getDecorView(), p.getString(R.string.continuer)).performClick();
        shadowOf(m).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals("Courrier", new DicteeDao(db()).findById(d.getId()).getTitre());
    }

    @Test
    public void aLongPressOffersSendDeleteAndCancel() throws Exception {
        user(7, "doc");
        Dictee kept = stored("Kept", Dictee.DRAFT, 7, samples(BYTES_PER_SEC, 1), System.currentTimeMillis());
        Dictee gone = stored("Gone", Dictee.DRAFT, 7, samples(BYTES_PER_SEC, 2), System.currentTimeMillis());
        MainActivity m = main();
        row(m, 0, 0).performLongClick();   // newest first
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, choice.getItems().length);
        choice.clickOnItem(1);   // delete
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new DicteeDao(db()).findById(gone.getId()));
        assertFalse(file(gone.getId() + ".wav").exists());
        assertEquals("Kept", text(row(m, 0, 0), R.id.dictee_titre));

        row(m, 0, 0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // send
        assertEquals(Dictee.TO_SEND, (int) new DicteeDao(db()).findById(kept.getId()).getEnvoi());
        awaitBackground();
    }

    @Test
    public void oldSentDictationsAreCleanedAtStartAndWhenTheListResumes() throws Exception {
        pref("cleanNbDay", "5");
        long now = System.currentTimeMillis();
        Dictee old = stored("old", Dictee.SENT, null, samples(100, 1), now - 6 * DAY);
        Dictee recent = stored("recent", Dictee.SENT, null, null, now - 4 * DAY);
        Dictee draft = stored("draft", Dictee.DRAFT, null, null, now - 6 * DAY);
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        DicteeDao dao = new DicteeDao(db());
        assertNull(dao.findById(old.getId()));
        assertFalse(file(old.getId() + ".wav").exists());
        assertNotNull(dao.findById(recent.getId()));
        assertNotNull(dao.findById(draft.getId()));

        Dictee older = stored("older", Dictee.SENT, null, null, now - 9 * DAY);
        main();
        assertNull(dao.findById(older.getId()));
        assertNotNull(dao.findById(recent.getId()));
    }
}
