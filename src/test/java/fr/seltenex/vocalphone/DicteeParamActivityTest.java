package fr.seltenex.vocalphone;

import static fr.seltenex.vocalphone.DicteeFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.seltenex.vocalphone.models.Dictee;

@RunWith(RobolectricTestRunner.class)
public class DicteeParamActivityTest {

    @Before
    public void setUp() {
        DicteeFixture.setUp();
    }

    private static DicteeParamActivity_ open(Intent i) {
        return Robolectric.buildActivity(DicteeParamActivity_.class, i).setup().get();
    }

    private static void continuer(Activity p) {
        byText(p.getWindow().getDecorView(), p.getString(R.string.continuer)).performClick();
    }

    @Test
    public void fromTheWorkflowButtonTheEditedDictationReturnsToRecording() throws Exception {
        user(7, "doc");
        Dictee d = stored("Lettre", Dictee.DRAFT, 7, null, 0);
        RecordActivity_ rec = Robolectric.buildActivity(RecordActivity_.class, new Intent().putExtra("dictee", d)).setup().get();
        rec.btnWorkflow.performClick();
        ShadowActivity.IntentForResult started = shadowOf(rec).getNextStartedActivityForResult();
        DicteeParamActivity_ p = open(started.intent);
        assertEquals("Lettre", p.dicteeParamTitre.getText().toString());
        assertEquals("doc", p.adapter.getItem(0).value);   // author row of the parameter list
        p.dicteeParamTitre.setText("Courrier");
        p.dicteeParamIdentifiant.setText("B7");
        continuer(p);
        assertTrue(p.isFinishing());
        shadowOf(rec).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals("Courrier", rec.dictee.getTitre());
        assertEquals("B7 / Courrier", rec.getTitle().toString());
    }

    @Test
    public void withoutAnAuthorContinuerAsksForOne() {
        DicteeParamActivity_ p = open(new Intent().putExtra("should_launch", true));
        continuer(p);
        assertEquals(p.getString(R.string.selectAUserMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
    }

    @Test
    public void forANewDictationContinuerGoesOnToRecording() {
        user(7, "doc");
        pref("jobtitle", "Courrier");
        DicteeParamActivity_ p = open(new Intent().putExtra("should_launch", true));
        p.listWorkflow.performItemClick(p.listWorkflow.getChildAt(0), 0, 0);   // the author row
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        continuer(p);
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(RecordActivity_.class.getName(), next.getComponent().getClassName());
        Dictee d = (Dictee) next.getSerializableExtra("dictee");
        assertEquals("Courrier 1", d.getTitre());
        assertEquals(Integer.valueOf(7), d.getIdUser());
    }

    @Test
    public void aSentDictationOpensLocked() throws Exception {
        pref("inputMethod", "scanner");
        Dictee d = stored("Lettre", Dictee.SENT, null, null, 0);
        DicteeParamActivity_ p = open(new Intent().putExtra("dictee", d).putExtra("mLock", true));
        assertFalse(p.dicteeParamTitre.isEnabled());
        assertFalse(p.dicteeParamIdentifiant.isEnabled());
        assertEquals(View.GONE, p.btnSaisie.getVisibility());
    }

    @Test
    public void theScannerInputFillsTheIdentifier() throws Exception {
        pref("inputMethod", "scanner");
        DicteeParamActivity_ p = open(new Intent().putExtra("dictee", stored("Lettre", Dictee.DRAFT, null, null, 0)));
        p.btnSaisie.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(p).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C3"));
        assertEquals("C3", p.dicteeParamIdentifiant.getText().toString());
    }
}
